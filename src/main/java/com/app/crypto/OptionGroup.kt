/*
 * Holds an optional label, tag list and note, serialized through kotlinx.serialization, with
 * equality and hashing over those three values. toString assembles its text from fixed pieces that
 * decryptString supplies, each requested with a long derived from the companion's key. At class
 * load the companion builds a six-entry table by DES/CBC-decrypting chunks of packed data.
 * decryptString then decrypts an entry a second time with a key taken from its argument, and
 * caches the result per slot.
 */
package com.app.crypto

import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import org.args.ConstantTable

@Serializable
class OptionGroup(
    private val label: String? = null,
    private val tags: List<String>? = null,
    private val note: String? = null
) {
    /**
     * Forwards only label, tags and note to the primary constructor; seen, key and marker are not
     * stored.
     */
    constructor(seen: Int, label: String?, key: Long, tags: List<String>?, note: String?, marker: Any?) :
        this(label, tags, note)

    override fun toString(): String {
        // Each piece's argument is a constant XORed with this value, so every lookup depends on
        // the companion key computed when the class loads.
        val localKey = key xor 0x5010C2495395L
        return (decryptString(26992, 0x7819217EA3A35894L xor localKey)
                + label + decryptString(19054, 0x4D7A1A5033C5FB89L xor localKey) + tags
                + decryptString(6468, 0x40206BF1569E28A2L xor localKey) + note + "")
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier combination where a null field counts as 0; for example, label
        // "a" (hash 97) with both other fields null gives 97*31*31 = 93217.
        var result = if ((label != null)) label.hashCode() else 0
        result = 31 * result + (if ((tags != null)) tags.hashCode() else 0)
        result = 31 * result + if ((note != null)) note.hashCode() else 0
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so an instance of a subclass never equals an
        // OptionGroup.
        if (other == null || javaClass != other.javaClass) return false

        val that = other as OptionGroup

        if (if ((label != null)) label != that.label else (that.label != null)) return false
        if (if ((tags != null)) tags != that.tags else (that.tags != null)) return false
        return if ((note != null)) note == that.note else (that.note == null)
    }

    companion object {
        private val key: Long =
            ConstantTable.combine(-983101046867305011L, -1256384534199398844L, null).advance(
                214719310758371L
            )

        /**
         * Writes the fields of [self] to [out], skipping `null` fields unless the
         * format asks for default values to be encoded.
         * @param out The object used to write to the format.
         * @param serialDesc The metadata describing the format.
         */
        @JvmStatic
        fun writeSelf(self: OptionGroup, out: CompositeEncoder, serialDesc: SerialDescriptor, key: Long): Unit {
            // Element indices 0, 1 and 2 follow the declaration order label, tags, note, and the
            // descriptor must list the fields in that order.
            if ((self.label != null) || out.shouldEncodeElementDefault(serialDesc, 0)) {
                out.encodeNullableSerializableElement(serialDesc, 0, String.serializer(), self.label)
            }
            if ((self.tags != null) || out.shouldEncodeElementDefault(serialDesc, 1)) {
                out.encodeNullableSerializableElement(
                    serialDesc,
                    1,
                    ListSerializer(String.serializer()),
                    self.tags
                )
            }
            if ((self.note != null) || out.shouldEncodeElementDefault(serialDesc, 2)) {
                out.encodeNullableSerializableElement(serialDesc, 2, String.serializer(), self.note)
            }
        }

        /**
         * Decodes UTF-8-style bytes into chars. Bytes below 0xC0 map straight to a char, lead
         * bytes below 0xE0 take one continuation byte, and higher lead bytes take two.
         */
        private fun decodeBytes(bytes: ByteArray): String {
            val sb = CharArray(bytes.size)
            var i = 0
            var si = 0
            while (i < bytes.size) {
                val n = bytes[i].toInt() and 0xFF
                if (n < 0xC0) {
                    sb[si++] = n.toChar()
                } else if (n < 0xE0) {
                    // Example: 0xC3 0xA9 gives (3 shl 6) or 0x29 = 0xE9.
                    sb[si++] = ((n and 0x1F shl 6) or ((bytes[++i].toInt() and 0x3F))).toChar()
                } else if (i < bytes.size - 2) {
                    sb[si++] =
                        ((n and 0x0F shl 12) or (((bytes[++i].toInt() and 0x3F) shl 6) or ((bytes[++i].toInt() and 0x3F)))).toChar()
                }
                i++
            }
            return String(sb, 0, si)
        }

        /**
         * Keyed by thread id, so each thread gets its own Cipher, which keeps state between init
         * and doFinal.
         */
        private val threadCache: MutableMap<Long, Array<Any?>> = HashMap(13)
        private fun decryptString(index: Int, s: Long): String {
            val short = (s and 32767)
            // The slot is 0xEB2 XOR index XOR the low 15 bits of s. For example, index 1 with low
            // bits 2 gives 0xEB1. The result must fall between 0 and 5, or the array access
            // throws.
            val checksum = (0xEB2 xor (index xor short.toInt()))
            // Each slot is decrypted at most once; later calls return the cached string.
            if (decryptedStrings[checksum] == null) {
                val handle: Array<Any?> = try {
                    val threadId = Thread.currentThread().id
                    var cached = threadCache[threadId]
                    if (cached == null) {
                        cached = arrayOf(
                            Cipher.getInstance("DES/CBC/PKCS5Padding"),
                            SecretKeyFactory.getInstance("DES"),
                            IvParameterSpec(ByteArray(
                                /* size = */
                                8
                            ))
                        )
                        threadCache[threadId] = cached
                    }
                    cached
                } catch (e: Exception) {
                    // A failure to obtain the cipher or key factory surfaces as an unchecked
                    // exception with an empty message.
                    throw RuntimeException("", e)
                }
                // Takes the eight bytes of s in big-endian order, so 0x0102030405060708 yields 01,
                // 02, through 08.
                val keyBytes = ByteArray(8)
                keyBytes[0] = (s ushr 56).toByte()
                for (j in 1..<8) {
                    keyBytes[j] =
                        ((s shl (8 * j)) ushr 56).toByte()
                }
                val spec = DESKeySpec(keyBytes)
                val key = (handle[1] as SecretKeyFactory).generateSecret(spec)
                (handle[0] as Cipher).init(Cipher.DECRYPT_MODE, key, handle[2] as IvParameterSpec?)
                // ISO-8859-1 maps each char below 256 to one byte, turning the stored string back
                // into ciphertext bytes.
                val bytes = encryptedStrings[checksum]!!.toByteArray(StandardCharsets.ISO_8859_1)
                decryptedStrings[checksum] = decodeBytes((handle[0] as Cipher).doFinal(bytes))
            }
            return decryptedStrings[checksum]!!
        }

        /**
         * Runs during companion initialization, using a key derived from the companion key and an
         * all-zero IV, and fills the six slots in order.
         */
        private val encryptedStrings: Array<String?> = run {
            val key = OptionGroup.key xor 0x7DDE93E6B7EBL
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val factory = SecretKeyFactory.getInstance("DES")
            val keyBytes = ByteArray(8)
            keyBytes[0] = (key ushr 56).toByte()
            for (i in 1..<8) {
                keyBytes[i] =
                    ((key shl (8 * i)) ushr 56).toByte()
            }
            cipher.init(
                Cipher.DECRYPT_MODE,
                factory.generateSecret(DESKeySpec(keyBytes)),
                IvParameterSpec(ByteArray(
                    /* size = */
                    8
                ))
            )
            val encoded = arrayOfNulls<String>(6)
            var index = 0
            // The table is two runs of chunks; each following chunk's length
            // is stored in the character right after the previous chunk.
            var data = ""
            var len = "".length
            // The first chunk is 80 chars long. After each chunk, the next char gives the
            // following chunk's length, and i is advanced past it before the next substring.
            var charCount = 'P'.code
            var i = -1
            var secondRun = false
            while (true) {
                i++
                val chars = data.substring(i, i + charCount)
                val decodedBytes = cipher.doFinal(chars.toByteArray(StandardCharsets.ISO_8859_1))
                val decoded = decodeBytes(decodedBytes).intern()
                encoded[index++] = decoded
                i += charCount
                if (i < len) {
                    charCount = data[i].code
                    continue
                }
                if (secondRun) break
                // The second run restarts at position 0 with an initial chunk length of 24.
                secondRun = true
                data = ""
                len = "".length
                charCount = 0x18
                i = -1
            }
            encoded
        }
        /**
         * Parallel to encryptedStrings; a null slot means that entry has not been decrypted yet.
         */
        private val decryptedStrings = arrayOfNulls<String>(6)
    }
}
