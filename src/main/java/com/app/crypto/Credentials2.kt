/*
 * Credentials2 pairs an Account2 with a label, with getters, equality, hashing and kotlinx
 * serialization over those two fields. The fixed text in toString is stored as DES ciphertext.
 * When the companion is initialized, cipherTable runs a first decryption pass over packed chunks.
 * decryptString then picks a table slot from an index and a 64-bit key, runs a second DES pass,
 * decodes the result and caches it per slot. Companion properties initialize in declaration order,
 * so seed is set before cipherTable reads it.
 */
package com.app.crypto

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import org.args.ConstantTable

@Serializable
class Credentials2(
    private val account: Account2,
    private var label: String
)  {
    fun getAccount(): Account2 = account

    fun getLabel(): String = label

    override fun toString(): String {
        // Each decryptString call below xors its own constant with this key, so every derived key
        // depends on seed.
        val key = seed xor 0x29a572b944f0L
        return decryptString(23601, 0xa3c40ba6e003fa1L xor key) + this.account + decryptString(
            20197, 0x5558a9fa70e5ad77L xor key
        ) + this.label + ""
    }

    /**
     * Equal objects still get equal hashes because equals compares both fields; the label term is
     * simply left out while a session is current.
     */
    override fun hashCode(): Int =
        this.account.hashCode() * 31 + if (SessionIds.current() != null) 0 else this.label.hashCode()

    override fun equals(other: Any?): Boolean {
        if (SessionIds.current() != null && this === other) {
            return true
        } else if (this === other) {
            return true
        } else if (other !is Credentials2) {
            return false
        } else {
            return this.account == other.account && this.label == other.label
        }
    }

    companion object {
        private val seed = ConstantTable.combine(-7682608978869561225L, -7052759698675725275L, null)
            .advance(16230237187522L)
        private val decryptCache = arrayOfNulls<String>(7)
        private val threadCiphers = HashMap<Long, Array<Any>>(13)

        private fun decryptString(index: Int, key: Long): String {
            // Only the low 15 bits of key count, and the result must land in 0..6 to fit
            // cipherTable and decryptCache.
            val idx = (key and 32767L).toInt() xor index xor 11774

            // Only the first call for a slot decrypts; later calls return the cached string.
            if (decryptCache[idx] == null) {
                val threadId = Thread.currentThread().id
                // A cipher, key factory and zero IV are built once per thread id and reused;
                // lookup or creation failures are rethrown as RuntimeException.
                val ciphers = try {
                    (threadCiphers[threadId] ?: arrayOf<Any>(
                        Cipher.getInstance("DES/CBC/PKCS5Padding"),
                        SecretKeyFactory.getInstance("DES"),
                        IvParameterSpec(ByteArray(8))
                    ).also { threadCiphers[threadId] = it })
                } catch (ex: Exception) {
                    throw RuntimeException("", ex)
                }

                val keyBytes = ByteArray(8)
                // The key is split big-endian: byte i is bits 63-8i down to 56-8i, so
                // 0x0102030405060708 gives bytes 01 through 08.
                keyBytes[0] = (key ushr 56).toByte()
                for (i in 1..7) {
                    keyBytes[i] = (key shl i * 8 ushr 56).toByte()
                }
                val keySpec = DESKeySpec(keyBytes)
                val secretKey: SecretKey = (ciphers[1] as SecretKeyFactory).generateSecret(keySpec)
                (ciphers[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, ciphers[2] as IvParameterSpec)
                // ISO-8859-1 maps each char 0-255 to exactly one byte, so the stored chars come
                // back as the original ciphertext bytes.
                val encrypted = cipherTable[idx].toByteArray(Charsets.ISO_8859_1)
                decryptCache[idx] = decodeBytes((ciphers[0] as Cipher).doFinal(encrypted))
            }

            return decryptCache[idx]!!
        }

        // Turns decrypted bytes into chars, reading one-, two- and three-byte sequences.
        private fun decodeBytes(bytes: ByteArray): String {
            var count = 0
            val length = bytes.size
            // No char takes less than one byte, so byte count bounds the char count.
            val chars = CharArray(length)
            var i = 0
            while (i < length) {
                val b = 0xff and bytes[i].toInt()
                if (b < 192) {
                    chars[count++] = b.toChar()
                } else if (b < 224) {
                    i++
                    chars[count++] = (((b and 0x1f) shl 6) or (bytes[i].toInt() and 0x3f)).toChar()
                } else if (i < length - 2) {
                    i++
                    val c = ((b and 0xf) shl 12) or ((bytes[i].toInt() and 0x3f) shl 6)
                    i++
                    chars[count++] = (c or (bytes[i].toInt() and 0x3f)).toChar()
                }
                // This advances past the single byte, or past the last continuation byte read.
                i++
            }
            return String(chars, 0, count)
        }

        @JvmStatic
        fun writeSelf(self: Credentials2, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.apply {
                // Element indices 0 and 1 must match the order of fields in the serial descriptor.
                encodeSerializableElement(serialDesc, 0, Account2Serializer(), self.account)
                encodeStringElement(serialDesc, 1, self.label)
            }
        }

        private val cipherTable: Array<String> = run {
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val factory = SecretKeyFactory.getInstance("DES")
            val tableKey = seed xor 0x6b9f56efa2cdL
            cipher.init(
                Cipher.DECRYPT_MODE,
                factory.generateSecret(DESKeySpec(ByteArray(8).also { b ->
                    b[0] = (tableKey ushr 56).toByte()
                    for (j in 1..7) {
                        b[j] = (tableKey shl (j * 8) ushr 56).toByte()
                    }
                })),
                IvParameterSpec(ByteArray(8))
            )
            // Encrypted entries, each a chunk preceded by its length char (the first is 16 long).
            val segments = arrayOf("", "")
            val result = arrayOfNulls<String>(7)
            var i = 0
            // In a segment of 16 chars, then a char with code 8, then 8 chars, the chunks are
            // 0..15 and 17..24. The loop ends when pos reaches the end at 25.
            for (v in segments) {
                var sz = 16
                var pos = -1
                while (true) {
                    // This skips the length char, or moves from -1 to 0 for the first chunk.
                    pos++
                    val chunk = v.substring(pos, pos + sz)
                    result[i++] = decodeBytes(cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))).intern()
                    pos += sz
                    if (pos < v.length) {
                        sz = v[pos].code
                    } else {
                        break
                    }
                }
            }
            // The cast relies on the loop having filled all seven slots.
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }
    }
}
