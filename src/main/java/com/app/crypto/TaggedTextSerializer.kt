/*
 * Encodes a TaggedText as a structure with a required string at index 0 and a nullable, optional
 * string at index 1, and decodes it back. While the object initializes, six packed chunks are
 * decrypted into strings with a key built from SCRAMBLE_MASK. decryptString later decrypts the
 * descriptor's serial name and element names from those slots a second time and caches them in
 * cache. strings is declared before descriptor, which depends on it through decryptString.
 * serialize and deserialize pass a key to write and read, which XOR it with SCRAMBLE_MASK again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import java.nio.charset.StandardCharsets
import java.util.HashMap
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import org.args.ConstantTable

@Deprecated(
    level = DeprecationLevel.HIDDEN,
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(
        expression = "",
    ),
)
public object TaggedTextSerializer : GeneratedSerializer<TaggedText> {
    private val SCRAMBLE_MASK: Long = ConstantTable.combine(-980193226952783157L, -5882912914291307117L, null).advance(41286510399168L)

    // Cipher, key factory and IV per thread id, reused by decryptString
    private val cipherCache: HashMap<Long, Array<Any>> = HashMap(13)

    /**
     * The bytes are read the same way as modified UTF-8. For E2 82 AC: (2 shl 12) or (2 shl 6) or
     * 0x2C gives 0x20AC, €. A lead byte of 0xE0 or more with fewer than two bytes after it adds
     * nothing.
     */
    private fun utf8ToString(bytes: ByteArray): String {
        var j = 0
        val s = CharArray(bytes.size)
        var i = 0

        while (i < bytes.size) {
            val b: Int = bytes[i].toInt() and 255
            if (b < 192) {
                s[j++] = b.toChar()
            } else if (b < 224) {
                s[j++] = ((b and 31 shl 6) or (bytes[++i].toInt() and 63)).toChar()
            } else if (i < bytes.size - 2) {
                s[j++] = ((b and 15 shl 12) or (bytes[++i].toInt() and 63 shl 6) or (bytes[++i].toInt() and 63)).toChar()
            }

            ++i
        }

        return String(s, 0, j)
    }

    /**
     * Runs once during initialization. The results are interned and stored in the order the chunks
     * are read.
     */
    private val strings: Array<String?> = run {
        val mask: Long = SCRAMBLE_MASK xor 0x7f21cd63d395L
        val cipher: Cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val factory: SecretKeyFactory = SecretKeyFactory.getInstance("DES")
        val keyBytes = ByteArray(8)
        keyBytes[0] = (mask ushr 56).toByte()
        for (i in 1..7) {
            // Shifting left by i*8 drops the higher bytes and ushr 56 keeps the next one, so
            // keyBytes[i] is byte i counting from the top.
            keyBytes[i] = (mask shl (i * 8) ushr 56).toByte()
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(DESKeySpec(keyBytes)), IvParameterSpec(
            ByteArray(8)))
        val result = arrayOfNulls<String>(6)
        var count = 0
        // Each segment holds chunks prefixed by their length; the first chunk's length is given beside it
        val data = arrayOf("" to 16, "" to 24)
        for ((segment, firstLength) in data) {
            var index = 0
            var chunkLength = firstLength
            while (true) {
                val chunk = segment.substring(index, index + chunkLength).toByteArray(StandardCharsets.ISO_8859_1)
                result[count++] = utf8ToString(cipher.doFinal(chunk)).intern()
                index += chunkLength
                // After a chunk, the character at index gives the next chunk's length and index++
                // skips it, so with length 16 the next chunk starts at 17. The second segment
                // continues filling slots from where count stopped.
                if (index >= segment.length) break
                chunkLength = segment[index].code
                index++
            }
        }
        result
    }
    private val cache: Array<String?> = arrayOfNulls(6)

    /**
     * Element 0 is required and element 1 optional, matching the String and nullable String
     * children.
     */
    override val descriptor: SerialDescriptor = run {
        val mask: Long = SCRAMBLE_MASK xor 0x7f21cd63d395L
        PluginGeneratedSerialDescriptor(decryptString(6283, 0x522d63f4b4426210L xor mask), this, 2).apply {
            this.addElement(decryptString(22660, 0x491ab3c63352221aL xor mask), false)
            this.addElement(decryptString(7201, 0xe8cc6a82637e6b9L xor mask), true)
        }
    }

    // Decrypts the stored string selected by key and mask once and caches the result
    private fun decryptString(index: Int, key: Long): String {
        // slot must come out in 0 to 5. The thread's cipher set is created once and rekeyed for
        // each new slot.
        val slot = index xor (key and 0x7fffL).toInt() xor 0xe0b
        if (cache[slot] == null) {
            val ciphers: Array<Any>
            try {
                val threadId: Long = Thread.currentThread().id
                var entry: Array<Any>? = cipherCache[threadId]
                if (entry == null) {
                    entry = arrayOf(
                        Cipher.getInstance("DES/CBC/PKCS5Padding"),
                        SecretKeyFactory.getInstance("DES"),
                        IvParameterSpec(ByteArray(8))
                    )
                    cipherCache[threadId] = entry
                }
                ciphers = entry
            } catch (e: Exception) {
                throw RuntimeException("", e)
            }
            val keyBytes = ByteArray(8)
            keyBytes[0] = (key ushr 56).toByte()
            for (i in 1..7) {
                keyBytes[i] = (key shl (i * 8) ushr 56).toByte()
            }
            (ciphers[0] as Cipher).init(Cipher.DECRYPT_MODE, (ciphers[1] as SecretKeyFactory).generateSecret(DESKeySpec(keyBytes)), ciphers[2] as IvParameterSpec)
            cache[slot] = utf8ToString((ciphers[0] as Cipher).doFinal(strings[slot]!!.toByteArray(StandardCharsets.ISO_8859_1)))
        }

        return cache[slot]!!
    }

    /**
     * Returns the exception unchanged, so it is rethrown as it is.
     */
    private fun checkField(e: UnknownFieldException): Throwable = e

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer().nullable)

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * The top and bottom 32 bits of methodMask go to writeSelf as two ints. Through serialize,
     * mainMask is 0x3539db59e6d2 xor 0x3f563f8caab3, so neither int depends on SCRAMBLE_MASK.
     */
    public fun write(key: Long, encoder: Encoder, value: TaggedText) {
        val mainMask: Long = SCRAMBLE_MASK xor key
        val methodMask: Long = mainMask xor 0x47759b1329b4L
        val methodId: Int = (methodMask ushr 32).toInt()
        val obfuscatedMethodId: Int = methodMask.toInt()

        val compositeOutput: CompositeEncoder = encoder.beginStructure(descriptor)
        TaggedText.writeSelf(value, compositeOutput, descriptor, methodId, obfuscatedMethodId)
        compositeOutput.endStructure(descriptor)
    }

    public override fun serialize(encoder: Encoder, value: TaggedText) {
        write(SCRAMBLE_MASK xor 0x3539db59e6d2L xor 0x3f563f8caab3L, encoder, value)
    }

    /**
     * SessionIds.current() returns null, so decodeSequentially() alone picks the path. Through
     * deserialize, baseMask is 0x6175dd7f97c4 xor 0x13bc67a487c6, which is positive, so the
     * sequential path sets loadFieldFlag and the loop only ends the structure.
     */
    public fun read(key: Long, decoder: Decoder): TaggedText {
        val baseMask: Long = SCRAMBLE_MASK xor key
        val methodMask: Long = baseMask xor 0x313cc32fb962L
        var loadFieldFlag: Boolean = false
        val mode: String? = SessionIds.current()
        var text_decoded: String? = null
        var text: String? = null
        var sentinelBit: Int = 0
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        val sequential: Boolean = if (mode != null) {
            true
        } else {
            try {
                input.decodeSequentially()
            } catch (e: UnknownFieldException) {
                throw checkField(e)
            }
        }
        if (sequential) {
            text_decoded = input.decodeStringElement(descriptor, 0)
            text = input.decodeNullableSerializableElement(descriptor, 1, String.serializer(), text)
            sentinelBit = Int.MAX_VALUE
            if (baseMask < 0L) return TaggedText(sentinelBit, text_decoded, text, methodMask, null)
            loadFieldFlag = mode == null
        }

        // When loadFieldFlag is true, the loop ends the structure and breaks if baseMask is
        // positive; when it is false, it reads the next element index.
        loop@ while (true) {
            if (loadFieldFlag) {
                input.endStructure(descriptor)
                if (baseMask > 0L) break

                loadFieldFlag = false
            } else {
                val fieldIndex: Int = input.decodeElementIndex(descriptor)
                var next: String?

                when (fieldIndex) {
                    -1 -> {
                        // -1 is CompositeDecoder.DECODE_DONE, meaning no elements remain.
                        loadFieldFlag = true
                        continue@loop
                    }
                    0 -> {
                        text_decoded = input.decodeStringElement(descriptor, 0)
                        sentinelBit = sentinelBit or 1
                        // With mode null, next stays null, so after element 0 the loop goes back
                        // to reading indices instead of reading element 1 directly.
                        next = mode
                        if (baseMask >= 0L) {
                            if (next == null) {
                                loadFieldFlag = false
                                continue@loop
                            }
                            text = input.decodeNullableSerializableElement(descriptor, 1, String.serializer(), text)
                            sentinelBit = sentinelBit or 2
                            next = mode
                        }
                    }
                    1 -> {
                        text = input.decodeNullableSerializableElement(descriptor, 1, String.serializer(), text)
                        sentinelBit = sentinelBit or 2
                        next = mode
                    }

                    else -> throw UnknownFieldException(fieldIndex)
                }

                // With mode null this is false, so only DECODE_DONE leads the loop to end the
                // structure.
                loadFieldFlag = next != null
            }
        }

        // sentinelBit has bit 1 for element 0 and bit 2 for element 1, or is Int.MAX_VALUE after a
        // sequential read; fields that were not read stay null.
        return TaggedText(sentinelBit, text_decoded, text, methodMask, null)
    }

    public override fun deserialize(decoder: Decoder): TaggedText {
        return read(SCRAMBLE_MASK xor 0x6175dd7f97c4L xor 0x13bc67a487c6L, decoder)
    }
}
