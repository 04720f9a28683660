/*
 * Serializes Identity as a required string followed by a nullable string. Init decrypts a
 * six-entry string table with a DES key from seed. decryptString then decrypts single entries
 * again to name the descriptor and its two elements; the second element is marked optional.
 * encodeValue and decodeValue XOR their call key with seed, and the results feed
 * Identity.writeSelf and the Identity constructor. decodeValue reads elements in order or by index
 * and records what it read in bitField.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

import org.args.ConstantTable

@OptIn(InternalSerializationApi::class)
object IdentitySerializer : GeneratedSerializer<Identity> {
    // Base key that every long key parameter of this serializer is mixed with.
    private val seed: Long = ConstantTable.combine(3926958966667106367L, -3145967360511225520L, null).advance(156809892096923L)

    // Per-thread cipher, key factory and IV used by decryptString.
    private val cipherCache: MutableMap<Long, Array<Any>>
    /**
     * Output of init's first pass, still ciphertext for decryptString, indexed by slot.
     */
    private val sealedStrings: Array<String?>
    /**
     * Plaintext per slot, filled the first time that slot is asked for.
     */
    private val stringCache: Array<String?>

    override val descriptor: SerialDescriptor

    init {
        val key = seed xor 0x53ba08c93a10L
        cipherCache = HashMap(13)
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val keyFactory = SecretKeyFactory.getInstance("DES")
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(DESKeySpec(desKey(key))), IvParameterSpec(ByteArray(8)))
        // Two blobs of length-prefixed chunks; each chunk is decrypted into the string table.
        val strings = arrayOfNulls<String>(6)
        var count = 0
        var blob = ""
        var length = blob.length
        // First chunk lengths are fixed: 16 for the first blob and 24 for the second.
        var chunkLength = 16
        var pos = -1
        var secondBlob = false
        while (true) {
            // The pre-increment skips the length char that comes before every later chunk.
            pos++
            val chunk = blob.substring(pos, pos + chunkLength)
            strings[count++] = decodeUtf8(cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))).intern()
            pos += chunkLength
            // Inside the blob, the char at pos is the next chunk length; at its end, the second
            // blob is loaded, and after that one the loop stops.
            if (pos < length) {
                chunkLength = blob[pos].code
                continue
            }
            if (secondBlob) {
                break
            }
            secondBlob = true
            blob = ""
            length = blob.length
            chunkLength = 24
            pos = -1
        }
        sealedStrings = strings
        stringCache = arrayOfNulls(6)
        // Must run after sealedStrings and stringCache are assigned, since decryptString reads
        // both.
        descriptor = PluginGeneratedSerialDescriptor(decryptString(14648, 0x53b7624d224444c8L xor key), this, 2).apply {
            addElement(decryptString(1411, 0x24dd9f0d28a6f876L xor key), false)
            addElement(decryptString(3693, 0x643381f2fc14f39cL xor key), true)
        }
    }

    /**
     * Element 1 is nullable, which matches its optional flag and the use of
     * decodeNullableSerializableElement.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer().nullable)

    /**
     * Both calls pass seed xor two constants, so the seed cancels inside encodeValue and
     * decodeValue.
     */
    override fun serialize(encoder: Encoder, value: Identity) = encodeValue(seed xor 0x2ffa7ed6e8d2L xor 0x22b3e6c4c332L, encoder, value)

    override fun deserialize(decoder: Decoder): Identity = decodeValue(seed xor 0x7bb678f099c4L xor 0x50589ef339d3L, decoder)

    fun encodeValue(callKey: Long, encoder: Encoder, value: Identity) {
        val key = seed xor callKey xor 0x46c7b48f3371L
        val output = encoder.beginStructure(descriptor)
        Identity.writeSelf(value, output, descriptor, key)
        output.endStructure(descriptor)
    }

    fun decodeValue(callKey: Long, decoder: Decoder): Identity {
        val mixedKey = seed xor callKey
        // Called from deserialize, mixedKey is the XOR of two constants below 2^47 whose top
        // digits differ, so it is positive; key is what the Identity constructor receives.
        val key = mixedKey xor 0x22fa07a524e8L
        val marker = SessionIds.current()
        var index: Int
        var secondValue: String? = null
        var firstValue: String? = null
        // Bit 1 marks element 0 and bit 2 marks element 1; the value is Int.MAX_VALUE after an
        // in-order read.
        var bitField: Int = 0
        val compositeDecoder: CompositeDecoder = decoder.beginStructure(descriptor)
        // index 0 means fetch the next element index; 1 means close the structure and return.
        if (marker == null && !compositeDecoder.decodeSequentially()) {
            index = 0
        } else {
            firstValue = compositeDecoder.decodeStringElement(descriptor, 0)
            secondValue = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), secondValue)
            bitField = Int.MAX_VALUE
            if (mixedKey < 0L) return Identity(key, bitField, firstValue, secondValue, null)
            // Without a session marker, the in-order read is complete and goes straight to
            // closing; with one, the loop also asks for further element indexes.
            index = if (marker != null) 0 else 1
        }
        while (true) {
            if (index == 0) {
                val elementIndex = compositeDecoder.decodeElementIndex(descriptor)
                when (elementIndex) {
                    -1 -> {
                        index = 1
                        continue
                    }
                    0 -> {
                        firstValue = compositeDecoder.decodeStringElement(descriptor, 0)
                        bitField = bitField or 1
                        // With a positive mixedKey and a session marker, reading element 0 pulls
                        // element 1 in right after it.
                        if (mixedKey > 0L && marker != null) {
                            secondValue = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), secondValue)
                            bitField = bitField or 2
                        }
                    }
                    1 -> {
                        secondValue = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), secondValue)
                        bitField = bitField or 2
                    }
                    else -> throw UnknownFieldException(elementIndex)
                }
                // A session marker ends reading after the first element handled; otherwise the
                // next index is fetched.
                index = if (marker != null) 1 else 0
                continue
            }
            compositeDecoder.endStructure(descriptor)
            if (mixedKey >= 0L) {
                return Identity(key, bitField, firstValue, secondValue, null)
            }
            index = 0
        }
    }

    // Big-endian bytes of the key, used as the DES key material.
    private fun desKey(key: Long): ByteArray {
        // Example: 0x0102030405060708 yields the bytes 01 02 03 04 05 06 07 08.
        val bytes = ByteArray(8)
        bytes[0] = (key ushr 56).toByte()
        for (i in 1 until 8) {
            bytes[i] = (key shl i * 8 ushr 56).toByte()
        }
        return bytes
    }

    /**
     * Decodes the one-, two- and three-byte modified UTF-8 forms; bytes 0x80 to 0xBF met as leads
     * become chars of the same value, and a three-byte lead within the last two bytes is skipped.
     */
    private fun decodeUtf8(bytes: ByteArray): String {
        var count = 0
        val length = bytes.size
        val chars = CharArray(length)
        var pos = 0
        while (pos < length) {
            val lead = 0xff and bytes[pos].toInt()
            if (lead < 192) {
                chars[count++] = lead.toChar()
            } else if (lead < 224) {
                pos++
                chars[count++] = (((lead and 0x1f) shl 6) or (bytes[pos].toInt() and 0x3f)).toChar()
            } else if (pos < length - 2) {
                pos++
                val middle = bytes[pos].toInt() and 0x3f
                pos++
                chars[count++] = (((lead and 0xf) shl 12) or (middle shl 6) or (bytes[pos].toInt() and 0x3f)).toChar()
            }
            pos++
        }
        return String(chars, 0, count)
    }

    private fun decryptString(id: Int, key: Long): String {
        // The slot is id xor the low 15 bits of key xor 0x6ee0; it must fall within 0..5, the size
        // of sealedStrings.
        val index = id xor (key and 0x7fffL).toInt() xor 0x6ee0
        if (stringCache[index] == null) {
            // Gets the thread's cached cipher objects, creating them on first use; a failure while
            // creating them is rethrown as a RuntimeException with an empty message.
            val parts = try {
                val threadId = Thread.currentThread().id
                var cached = cipherCache[threadId]
                if (cached == null) {
                    cached = arrayOf<Any>(
                        Cipher.getInstance("DES/CBC/PKCS5Padding"),
                        SecretKeyFactory.getInstance("DES"),
                        IvParameterSpec(ByteArray(8))
                    )
                    cipherCache[threadId] = cached
                }
                cached
            } catch (e: Exception) {
                throw RuntimeException("", e)
            }
            // The full 64-bit key becomes the DES key, and the thread's cipher is re-initialized
            // with it before each decryption.
            val secretKey: SecretKey = (parts[1] as SecretKeyFactory).generateSecret(DESKeySpec(desKey(key)))
            (parts[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, parts[2] as IvParameterSpec)
            val bytes = sealedStrings[index]!!.toByteArray(Charsets.ISO_8859_1)
            stringCache[index] = decodeUtf8((parts[0] as Cipher).doFinal(bytes))
        }
        return stringCache[index]!!
    }
}
