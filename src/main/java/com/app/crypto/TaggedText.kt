/*
 * TaggedText is a serializable value that pairs a text with an optional tag; equality and hashing
 * cover both fields. toString builds its output by inserting two entries from an encrypted string
 * table around the fields. At class initialisation the companion decrypts packed segments with
 * DES/CBC using a key built from ConstantTable and stores the results as a second layer of
 * ciphertext. decryptEntry later decrypts a single entry with a caller-derived key and caches the
 * plain string, so each slot is decrypted at most once after it succeeds.
 */
package com.app.crypto

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

import org.args.ConstantTable

@Serializable
class TaggedText(
    override val text: String,
    override val tag: String? = null
) : Named {
    /**
     * The seen, key and marker arguments are dropped; a null text fails at text!! before the
     * primary constructor runs.
     */
    constructor(seen: Int, text: String?, tag: String?, key: Long, marker: Any?) : this(text!!, tag)

    override fun toString(): String {
        // Both decryptEntry arguments are derived from this k, so the slot that is read depends on
        // the low 15 bits of the XORed constants.
        val k = key xor 0x17a894d0dc26L
        return "${decryptEntry(16532, 0x7380b2b88883675L xor k)}$text${decryptEntry(10141, 0x46320ef3bdedd17eL xor k)}$tag"
    }
    override fun hashCode(): Int = text.hashCode() * 31 + (tag?.hashCode() ?: 0)
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TaggedText) return false
        return text == other.text && tag == other.tag
    }
    companion object {
        @JvmStatic
        fun writeSelf(self: TaggedText, output: CompositeEncoder, descriptor: SerialDescriptor, high: Int, low: Int) {
            output.encodeStringElement(descriptor, 0, self.text)
            if (self.tag != null || output.shouldEncodeElementDefault(descriptor, 1)) {
                output.encodeNullableSerializableElement(descriptor, 1, String.serializer(), self.tag)
            }
        }

        private val key = ConstantTable.combine(-7530207298308584008L, -1981956743401975908L, null).advance(11024435175651L)

        // DES/CBC/PKCS5Padding string table, decrypted lazily with per-thread cipher objects
        private val encoded: Array<String?>
        private val decoded: Array<String?>
        private val threadCache = java.util.HashMap<Long, Array<Any>>(13)

        init {
            val initKey = key xor 0x5727a8e7b83bL
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val keyBytes = ByteArray(8)
            keyBytes[0] = (initKey ushr 56).toByte()
            // Key bytes are taken big-endian: for example, 0x0102030405060708 gives the bytes 01
            // through 08.
            for (k in 1 until 8) keyBytes[k] = (initKey shl (k * 8) ushr 56).toByte()
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(DESKeySpec(keyBytes)), IvParameterSpec(ByteArray(8)))

            val unpacked = arrayOfNulls<String>(6)
            var count = 0
            // Each packed segment holds chunks prefixed by a length char; the first chunk's length is given here
            for ((packed, firstLength) in arrayOf("" to 40, "" to 32)) {
                var start = 0
                var length = firstLength
                while (true) {
                    // Each decrypted chunk fills the next slot, in order across both segments.
                    val chunk = packed.substring(start, start + length)
                    unpacked[count++] = decodeChars(cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))).intern()
                    val next = start + length
                    if (next >= packed.length) break
                    // The character after a chunk gives the next chunk's length by its code. For
                    // example, after a 40-char chunk at 0..39, the char at 40 sets the length and
                    // the next chunk starts at 41.
                    length = packed[next].code
                    start = next + 1
                }
            }
            encoded = unpacked
            decoded = arrayOfNulls(6)
        }

        // Decodes a modified UTF-8 style byte sequence (1 to 3 bytes per char)
        private fun decodeChars(bytes: ByteArray): String {
            var count = 0
            val length = bytes.size
            val chars = CharArray(length)
            var pos = 0
            while (pos < length) {
                val b = 0xff and bytes[pos].toInt()
                // Bytes below 0xC0, including bare continuation bytes, map straight to one char.
                if (b < 192) {
                    chars[count++] = b.toChar()
                } else if (b < 224) {
                    pos++
                    chars[count++] = (((b and 0x1f) shl 6) or (bytes[pos].toInt() and 0x3f)).toChar()
                } else if (pos < length - 2) {
                    pos++
                    val high = ((b and 0xf) shl 12) or ((bytes[pos].toInt() and 0x3f) shl 6)
                    pos++
                    chars[count++] = (high or (bytes[pos].toInt() and 0x3f)).toChar()
                }
                pos++
            }
            return String(chars, 0, count)
        }

        private fun decryptEntry(index: Int, key: Long): String {
            val realIdx = index xor (key and 0x7fff).toInt() xor 0x18d4
            // A slot that is already decoded is returned without touching the cipher.
            decoded[realIdx]?.let { return@decryptEntry it }
            val ciphers: Array<Any> = try {
                // Each thread id gets its own Cipher, factory and zero IV. The cipher is
                // re-initialised with the new key on every miss.
                threadCache.getOrPut(Thread.currentThread().id) {
                    arrayOf<Any>(javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding"), javax.crypto.SecretKeyFactory.getInstance("DES"), javax.crypto.spec.IvParameterSpec(ByteArray(8)))
                }
            } catch (e: Exception) {
                throw RuntimeException("", e)
            }
            val keyBytes = ByteArray(8)
            keyBytes[0] = (key ushr 56).toByte()
            for (k in 1 until 8) keyBytes[k] = (key shl (k * 8) ushr 56).toByte()

            val secretKey = (ciphers[1] as javax.crypto.SecretKeyFactory).generateSecret(javax.crypto.spec.DESKeySpec(keyBytes))
            (ciphers[0] as javax.crypto.Cipher).init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ciphers[2] as javax.crypto.spec.IvParameterSpec)
            // Each stored char is turned back into one byte by ISO_8859_1 before the second
            // decryption.
            val ciphertext = encoded[realIdx]!!.toByteArray(Charsets.ISO_8859_1)
            decoded[realIdx] = decodeChars((ciphers[0] as javax.crypto.Cipher).doFinal(ciphertext))
            return decoded[realIdx]!!
        }
    }
}
