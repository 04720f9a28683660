/*
 * Serializes LabeledRecord as one required string followed by two nullable strings. decryptString,
 * ciphers and decoded are set up before the init block runs. Init first decrypts the seven-entry
 * string table with a key from baseKey, then uses decryptString to name the descriptor and its
 * three elements. serialize and deserialize derive their keys from baseKey and fixed constants.
 * deserialize reads elements in order or by index and gathers a presence mask for the
 * LabeledRecord constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import java.util.HashMap

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

import org.args.ConstantTable

object LabeledRecordSerializer : GeneratedSerializer<LabeledRecord> {
    override val descriptor: SerialDescriptor

    /**
     * Base of the init key; in serialize and deserialize it cancels out, which leaves keys made
     * only of constants.
     */
    private val baseKey: Long = ConstantTable.combine(8452860246471366380L, -6144488605511590696L, null).advance(67063379869068L)

    /**
     * Output of init's first pass, still ciphertext that decryptString decrypts again.
     */
    private val strings: Array<String>
    /**
     * Maps a thread id to its Cipher, SecretKeyFactory and IV, which decryptString reuses on that
     * thread.
     */
    private val ciphers = HashMap<Long, Array<Any?>>(13)
    /**
     * Initialized above the init block, so it is ready when init calls decryptString.
     */
    private val decoded: Array<String?> = arrayOfNulls(7)

    // Lazily decrypts and caches a string table entry; cipher objects are kept per thread
    private fun decryptString(index: Int, key: Long): String {
        // The slot is index xor the low 15 bits of key xor 0x1703, and it must land in 0..6.
        val idx = index xor ((key and 0x7fffL)).toInt() xor 0x1703
        if (decoded[idx] == null) {
            var threadCiphers: Array<Any?>? = null
            try {
                threadCiphers = ciphers[Thread.currentThread().id]
                    ?: arrayOfNulls<Any?>(3).also { ctx ->
                        ctx[0] = Cipher.getInstance("DES/CBC/PKCS5Padding")
                        ctx[1] = SecretKeyFactory.getInstance("DES")
                        ctx[2] = IvParameterSpec(ByteArray(8))
                        ciphers[Thread.currentThread().id] = ctx
                    }
            } catch (exception: Exception) {
                throw RuntimeException("", exception)
            }
            // Big-endian bytes of key; 0x0102030405060708 gives the bytes 01 through 08.
            val keyBytes = ByteArray(8)
            keyBytes[0] = (key ushr 56).toByte()
            for (i in 1..7) {
                keyBytes[i] = (key shl i * 8 ushr 56).toByte()
            }
            val keySpec = DESKeySpec(keyBytes)
            val secretKey = (threadCiphers!![1] as SecretKeyFactory).generateSecret(keySpec)
            (threadCiphers[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, threadCiphers[2] as IvParameterSpec)
            // ISO-8859-1 turns each char back into exactly one ciphertext byte.
            val raw = strings[idx].toByteArray(Charsets.ISO_8859_1)
            decoded[idx] = decodeBytes((threadCiphers[0] as Cipher).doFinal(raw))
        }
        return decoded[idx]!!
    }

    init {
        // seed becomes baseKey xor this constant, the key of the first pass over the string table.
        var seed: Long = 0x2a349f74e212L
        seed = baseKey xor seed
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val factory = SecretKeyFactory.getInstance("DES")
        val keyBytes = ByteArray(8)
        keyBytes[0] = (seed ushr 56).toByte()
        for (i in 1..7) {
            keyBytes[i] = (seed shl i * 8 ushr 56).toByte()
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(DESKeySpec(keyBytes)), IvParameterSpec(ByteArray(8)))
        val decrypted = arrayOfNulls<String>(7)
        // Decrypts the string table chunk by chunk; after the first chunk of a block,
        // each chunk's length is stored in the character before it
        var encoded = ""
        var encodedLength = encoded.length
        var decryptedIdx = 0
        var chunkLength = '\u0010'
        var pos = -1
        outer@ while (true) {
            pos++
            var chunk = encoded.substring(pos, pos + chunkLength.code)
            // -1 while in the first blob, whose chunks are handled by the outer loop; 0 once the
            // second blob starts, whose chunks stay in the inner loop until its end finishes
            // decoding.
            var flag = -1
            while (true) {
                val plainBytes = cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))
                val plainStr = decodeBytes(plainBytes).intern()
                decrypted[decryptedIdx++] = plainStr
                pos += chunkLength.code
                if (flag == 0) {
                    if (pos >= encodedLength) break@outer
                    chunkLength = encoded[pos]
                } else {
                    if (pos < encodedLength) {
                        chunkLength = encoded[pos]
                        continue@outer
                    }
                    // The first blob is used up, so decoding switches to the second one, whose
                    // first chunk is 32 chars long.
                    encoded = ""
                    encodedLength = encoded.length
                    chunkLength = ' '
                    pos = -1
                }
                pos++
                chunk = encoded.substring(pos, pos + chunkLength.code)
                flag = 0
            }
        }
        strings = decrypted as Array<String>
        // decryptString can only look up entries once strings is assigned; element 0 is required,
        // while 1 and 2 are optional.
        val pluginDescriptor = PluginGeneratedSerialDescriptor(decryptString(0x4e49, 0x193cb71cb48fd815L xor seed), this, 3)
        pluginDescriptor.addElement(decryptString(0x561c, 0x282b7803969dc043L xor seed), false)
        pluginDescriptor.addElement(decryptString(0x6969, 0x3213fbc18f19ff34L xor seed), true)
        pluginDescriptor.addElement(decryptString(0xb84, 0x10dc4a41b33d9ddeL xor seed), true)
        descriptor = pluginDescriptor
    }

    /**
     * Reads modified UTF-8: one byte below 192, two bytes from 192 to 223, and three bytes from
     * 224 when two more follow; for example, 0xC3 0xA9 yields char 0xE9.
     */
    private fun decodeBytes(data: ByteArray): String {
        val len = data.size
        val chars = CharArray(len)
        var i = 0
        var pos = 0
        while (pos < len) {
            val byteVal = data[pos].toInt() and 255
            if (byteVal < 192) {
                chars[i++] = byteVal.toChar()
            } else if (byteVal < 224) {
                var combined = byteVal and 31 shl 6
                combined = combined or (data[++pos].toInt() and 63)
                chars[i++] = combined.toChar()
            } else if (pos < len - 2) {
                var combined2 = byteVal and 15 shl 12
                combined2 = combined2 or (data[++pos].toInt() and 63 shl 6)
                combined2 = combined2 or (data[++pos].toInt() and 63)
                chars[i++] = combined2.toChar()
            }
            pos++
        }
        return String(chars, 0, i)
    }

    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(StringSerializer, StringSerializer.nullable, StringSerializer.nullable)


    override fun serialize(encoder: Encoder, value: LabeledRecord) {
        // localSeed is baseKey xor both constants, so mixedKey is 0x7ae327a3a298 xor
        // 0x1aa080434068, and decryptionKey depends only on constants.
        val cipherKey = baseKey xor 0x7ae327a3a298L
        val localSeed = cipherKey xor 0x1aa080434068L

        val mixedKey = baseKey xor localSeed
        val composed = mixedKey xor 0x2aff01e89838L
        val decryptionKey = composed

        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        // writeSelf receives the composite encoder and the derived key between beginStructure and
        // endStructure.
        LabeledRecord.writeSelf(value, composite, descriptor, decryptionKey)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): LabeledRecord {
        var seen = 0

        val cipherKey = baseKey xor 0x2eaf2185d38eL
        val localSeed2 = cipherKey xor 0x2956c17259e0L

        // Here too baseKey cancels: mixedKey is the XOR of two constants below 2^47 whose top
        // digits differ, so it is positive.
        val mixedKey = baseKey xor localSeed2
        val composed = mixedKey xor 0x550b408cd049L
        val decryptionKey = composed

        var name: String? = null
        var detail: String? = null
        // A non-null session marker forces in-order reading and changes how many elements each
        // index pulls in.
        val marker = SessionIds.current()
        var suffix: String? = null

        val desc = descriptor
        val composite = decoder.beginStructure(desc)

        // Reads all elements in order when sequential decoding is allowed, otherwise by index
        var presentLoops: Int
        if (marker != null || composite.decodeSequentially()) {
            name = composite.decodeStringElement(desc, 0)
            detail = composite.decodeNullableSerializableElement(desc, 1, StringSerializer, detail)
            suffix = composite.decodeNullableSerializableElement(desc, 2, StringSerializer, suffix)
            seen = Int.MAX_VALUE
            if (mixedKey < 0L) {
                return LabeledRecord(seen, name, decryptionKey, detail, suffix, null)
            }
            // presentLoops != 0 means close the structure next; with a marker, the in-order read
            // still carries on into the index loop.
            presentLoops = if (marker != null) 0 else 1
        } else {
            presentLoops = 0
        }

        while (true) {
            if (presentLoops != 0) {
                composite.endStructure(desc)
                // With the positive mixedKey from deserialize, the loop ends after one close.
                if (mixedKey > 0L) {
                    break
                }
                presentLoops = 0
            } else {
                val index = composite.decodeElementIndex(desc)
                var current: String? = null
                when (index) {
                    -1 -> {
                        presentLoops = 1
                        continue
                    }
                    // Element 0 reads name; with a marker it also reads detail straight after, and
                    // without one it returns to decodeElementIndex.
                    0 -> {
                        name = composite.decodeStringElement(desc, 0)
                        seen = seen or 1
                        current = marker
                        if (mixedKey >= 0L) {
                            if (current == null) {
                                presentLoops = 0
                                continue
                            }
                            detail = composite.decodeNullableSerializableElement(desc, 1, StringSerializer, detail)
                            seen = seen or 2
                            current = marker
                        }
                    }
                    1 -> {
                        detail = composite.decodeNullableSerializableElement(desc, 1, StringSerializer, detail)
                        seen = seen or 2
                        current = marker
                    }
                    // Index 2 reads nothing here and falls through to the suffix read below.
                    2 -> {
                    }
                    else -> throw UnknownFieldException(index)
                }
                // For indexes 0 and 1 with a positive key, suffix is read only when a marker is
                // present; index 2 always reads it.
                var readExtra = true
                if (index != 2) {
                    if (mixedKey <= 0L) {
                        readExtra = false
                    } else if (current == null) {
                        presentLoops = 0
                        continue
                    }
                }
                if (readExtra) {
                    suffix = composite.decodeNullableSerializableElement(desc, 2, StringSerializer, suffix)
                    seen = seen or 4
                    current = marker
                }
                // After a marker-driven read the structure is closed next; without a marker, the
                // loop fetches another index.
                presentLoops = if (current != null) 1 else 0
            }
        }
        // seen holds bits 1, 2 and 4 for name, detail and suffix, or Int.MAX_VALUE after an
        // in-order read.
        return LabeledRecord(seen, name, decryptionKey, detail, suffix, null)
    }
}
