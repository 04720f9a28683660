/*
 * Serializes Revision as a structure with one required Int element. Property initializers run top
 * to bottom: seed, the per-thread cipher map, the five-entry string table from decodeStrings, its
 * plaintext cache and, last, the descriptor. The descriptor's serial name and element name come
 * from decryptString, which needs everything initialized before it. serialize and deserialize pass
 * seed xor two constants, so the seed cancels in encodeRecord and decodeRecord. decodeRecord reads
 * the Int in order or through an index loop and passes a mask, a key and the value to the Revision
 * constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import kotlin.DeprecationLevel
import kotlin.ReplaceWith

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

import org.args.ConstantTable

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(""))
object RevisionSerializer : GeneratedSerializer<Revision> {
    /**
     * Mixed into every key of this object, and taken from ConstantTable.
     */
    private val seed = ConstantTable.combine(-6136608388458374286, -372317344657301929, null).advance(80054048193011L)
    /**
     * Maps a thread id to the cipher, key factory and IV that decryptString reuses.
     */
    private val cipherByThread = HashMap<Long, Array<Any>>(13)
    /**
     * Reads seed, so it must stay declared below it.
     */
    private val encryptedStrings = decodeStrings()
    private val stringCache = arrayOfNulls<String>(5)

    /**
     * Built last because decryptString reads encryptedStrings, stringCache and cipherByThread.
     */
    override val descriptor: SerialDescriptor = buildDescriptor()

    // Decrypts the packed string table: each chunk's length is stored in the character preceding it.
    private fun decodeStrings(): Array<String?> {
        val strings = arrayOfNulls<String>(5)
        // The same key that buildDescriptor derives, so both start from one base.
        val key = seed xor 0x7c8446a34694L
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val keyFactory = SecretKeyFactory.getInstance("DES")

        // Eight big-endian bytes of key: byte n is key shifted left by 8n, then its top byte.
        val keySpec = DESKeySpec(
            byteArrayOf(
                ((key ushr 56).toByte()),
                ((key shl 8) ushr 56).toByte(),
                ((key shl 16) ushr 56).toByte(),
                ((key shl 24) ushr 56).toByte(),
                ((key shl 32) ushr 56).toByte(),
                ((key shl 40) ushr 56).toByte(),
                ((key shl 48) ushr 56).toByte(),
                ((key shl 56) ushr 56).toByte()
            )
        )
        val secretKey: SecretKey = keyFactory.generateSecret(keySpec)
        val ivParameterSpec = IvParameterSpec(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0))
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)

        var count = 0
        var data = ""
        var dataLength = data.length
        // The first chunk of the first part is 16 chars; the second part starts with 32.
        var counter = 16
        var offset = -1
        var lastPart = false
        while (true) {
            ++offset
            val params = data.substring(offset, offset + counter).toByteArray(charset("ISO-8859-1"))
            strings[count++] = cipher.doFinal(params).decodeBytes().intern()
            offset += counter
            // Inside the part, the char at offset gives the next chunk length, and the
            // pre-increment then skips it.
            if (offset < dataLength) {
                counter = data[offset].code
                continue
            }
            if (lastPart) {
                break
            }
            data = ""
            dataLength = data.length
            counter = ' '.code
            offset = -1
            lastPart = true
        }
        return strings
    }

    private fun buildDescriptor(): SerialDescriptor {
        val key = seed xor 0x7c8446a34694L
        // The serial name and one required element name are both decrypted with keys built on the
        // same base key as decodeStrings.
        return PluginGeneratedSerialDescriptor(decryptString(23457, 0x5ff5b9db7a8475c6L xor key), this, 1).apply {
            addElement(decryptString(3593, 0x75338e66888ea06fL xor key), false)
        }
    }

    fun encodeRecord(encoder: Encoder, key: Long, value: Revision) {
        val derived = seed xor key
        // The write keys are packed into one long: a byte, an int and a 24-bit value.
        val argKey = derived xor 0x3bcada26669dL
        // Example: argKey 0x0000123456789ABC gives byteKey 0, intKey 0x00123456 and lowKey
        // 0x789ABC. When called from serialize, argKey is below 2^48, so byteKey is 0.
        val byteKey = (argKey ushr 56).toInt()
        val intKey = (argKey shl 8 ushr 32).toInt()
        val lowKey = (argKey shl 40 ushr 40).toInt()
        val composite = encoder.beginStructure(descriptor)
        Revision.writeSelf(value, byteKey.toByte(), intKey, composite, descriptor, lowKey)
        composite.endStructure(descriptor)
    }

    override fun serialize(encoder: Encoder, value: Revision) {
        encodeRecord(encoder, seed xor 0xa805a599c77L xor 0x64c38b24ab66L, value)
    }

    fun decodeRecord(key: Long, decoder: Decoder): Revision {
        val derived = seed xor key
        // Called from deserialize, derived is the XOR of two distinct constants below 2^47, so it
        // is positive; argKey goes to the Revision constructor.
        val argKey = derived xor 0x5443149fde2bL
        val token = SessionIds.current()
        // mask gets bit 1 when the Int is read by index, or Int.MAX_VALUE after an in-order read.
        var mask = 0
        var field = 0
        val composite = decoder.beginStructure(descriptor)
        // index starts as 1 for an in-order decoder and 0 otherwise, and is later reused for
        // element indexes.
        var index = if (composite.decodeSequentially()) 1 else 0
        var hasIndex: Boolean
        // A session token sends control into the index loop with the current index, even when the
        // decoder reads in order.
        if (token != null) {
            hasIndex = true
        } else if (index == 0) {
            hasIndex = false
        } else {
            field = composite.decodeIntElement(descriptor, 0)
            mask = Int.MAX_VALUE
            // A negative key returns without closing the structure.
            if (derived < 0L) {
                return Revision(mask, argKey, field, null)
            }
            composite.endStructure(descriptor)
            return Revision(mask, argKey, field, null)
        }
        // hasIndex false fetches the next element index. With a positive derived key, true handles
        // it: -1 ends the loop, 0 reads the Int, and any other index throws UnknownFieldException.
        while (true) {
            if (hasIndex) {
                var next = index
                if (derived > 0L) {
                    when (index) {
                        -1 -> break
                        0 -> {
                            field = composite.decodeIntElement(descriptor, 0)
                            next = mask or 1
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
                mask = next
                // A session token stops the loop after one handled index.
                if (token != null) {
                    break
                }
                hasIndex = false
            } else {
                index = composite.decodeElementIndex(descriptor)
                hasIndex = true
            }
        }
        composite.endStructure(descriptor)
        return Revision(mask, argKey, field, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(IntSerializer)
    }

    override fun deserialize(decoder: Decoder): Revision {
        return decodeRecord(seed xor 0x5ecc5c7fed61L xor 0x5e941732f6f8L, decoder)
    }

    // Decodes the bytes as a modified UTF-8 sequence of at most three bytes per character.
    private fun ByteArray.decodeBytes(): String {
        var count = 0
        val length = size
        val chars = CharArray(length)
        var index = 0
        // 0xE2 0x82 0xAC yields 0x20AC; bytes 0x80 to 0xBF met as leads pass through as one char
        // each.
        while (index < length) {
            val current = 0xff and this[index].toInt()
            if (current < 192) {
                chars[count++] = current.toChar()
            } else if (current < 224) {
                val high = (current and 0x1f) shl 6
                index++
                chars[count++] = (high or (this[index].toInt() and 0x3f)).toChar()
            } else if (index < length - 2) {
                val high = (current and 0xf) shl 12
                index++
                val middle = high or ((this[index].toInt() and 0x3f) shl 6)
                index++
                chars[count++] = (middle or (this[index].toInt() and 0x3f)).toChar()
            }
            index++
        }
        return String(chars, 0, count)
    }

    private fun decryptString(index: Int, key: Long): String {
        // The slot must fall within 0..4, the size of encryptedStrings and stringCache.
        val slot = (index xor (key and 0x7FFF).toInt()) xor 0x3551
        if (stringCache[slot] == null) {
            val array: Array<Any>
            // Only the creation of the cipher objects is wrapped; a failure there becomes a
            // RuntimeException with an empty message.
            try {
                val threadId = Thread.currentThread().id
                val cipherArray = cipherByThread[threadId]
                if (cipherArray == null) {
                    val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
                    val secretKeyFactory = SecretKeyFactory.getInstance("DES")
                    val ivParam = IvParameterSpec(ByteArray(8))
                    array = arrayOf(cipher, secretKeyFactory, ivParam)
                    cipherByThread[threadId] = array
                } else {
                    array = cipherArray
                }
            } catch (e: java.lang.Exception) {
                throw RuntimeException("", e)
            }
            val keySpec = DESKeySpec(
                byteArrayOf(
                    (key ushr 56).toByte(),
                    ((key shl 8) ushr 56).toByte(),
                    ((key shl 16) ushr 56).toByte(),
                    ((key shl 24) ushr 56).toByte(),
                    ((key shl 32) ushr 56).toByte(),
                    ((key shl 40) ushr 56).toByte(),
                    ((key shl 48) ushr 56).toByte(),
                    ((key shl 56) ushr 56).toByte()
                )
            )
            // The cached cipher is re-initialized on each miss, since key is a parameter and may
            // differ from call to call.
            val secretKey = (array[1] as SecretKeyFactory).generateSecret(keySpec)
            (array[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, array[2] as IvParameterSpec)
            val bytes = encryptedStrings[slot]!!.toByteArray(charset("ISO-8859-1"))
            stringCache[slot] = (array[0] as Cipher).doFinal(bytes).decodeBytes()
        }
        return stringCache[slot]!!
    }
}
