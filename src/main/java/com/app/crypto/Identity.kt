/*
 * Identity is a serializable value holding a required name and an optional nickname, compared and
 * hashed by both fields. The companion writes these fields to a kotlinx CompositeEncoder. It also
 * keeps a small table of DES-encrypted strings. The table is built once when the class
 * initialises, and each entry is decrypted again on first lookup with a key from the caller, then
 * cached. toString places two of these strings around the name and nickname.
 */
package com.app.crypto

import java.util.HashMap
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
data class Identity(
    override val name: String,
    override val nickname: String? = null
) : Named {
    /**
     * The key, seen and marker arguments are ignored, and a null name throws NullPointerException
     * through the !! operator.
     */
    constructor(key: Long, seen: Int, name: String?, nickname: String?, marker: Any?) : this(name!!, nickname)

    companion object {
        @JvmStatic
        fun writeSelf(self: Identity, output: CompositeEncoder, descriptor: SerialDescriptor, key: Long) {
            output.encodeStringElement(descriptor, 0, self.name)
            if (self.nickname != null || output.shouldEncodeElementDefault(descriptor, 1)) {
                output.encodeNullableSerializableElement(descriptor, 1, String.serializer(), self.nickname)
            }
        }

        // Every DES key in this companion is this value XORed with a constant, so changing it
        // changes every decrypted string.
        private val obfuscationSeed = ConstantTable.combine(-6313272781936278468L, -7761450127242195136L, null).advance(279495728650975L)
        private val obfuscatedStrings: Array<String?>

        // Decrypts the packed string blobs once; each blob holds length-prefixed chunks after a first chunk of fixed length
        init {
            val keySeed = obfuscationSeed xor 0xd92b71f0d9bL
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val rawKey = ByteArray(8)
            // Packs keySeed into eight bytes, most significant first: byte j takes bits 63-8j down
            // to 56-8j.
            rawKey[0] = (keySeed ushr 56).toByte()
            for (j in 1 until 8) {
                rawKey[j] = (keySeed shl (j * 8) ushr 56).toByte()
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(DESKeySpec(rawKey)), IvParameterSpec(ByteArray(8)))
            // Chunks from both blobs share these six slots, so more than six chunks in total
            // overflow the array.
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            for ((blob, firstLength) in listOf("" to 40, "" to 16)) {
                var chunkLength = firstLength
                var pos = 0
                while (true) {
                    val chunk = blob.substring(pos, pos + chunkLength)
                    decoded[count++] = bytesToString(cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))).intern()
                    pos += chunkLength
                    if (pos >= blob.length) break
                    // After each chunk, one character gives the next chunk's length, so every
                    // length after the first is 0 to 255.
                    chunkLength = blob[pos].code
                    pos++
                }
            }
            // This must run before decryptedCache below, because companion initialisers run in
            // textual order and that array takes its size from here.
            obfuscatedStrings = decoded
        }

        private val decryptedCache = arrayOfNulls<String>(obfuscatedStrings.size)
        private val cipherCache: MutableMap<Long, Array<Any>> = HashMap(13)

        // Decrypts the string at the slot derived from idx and seed, using seed as the DES key
        private fun getDecryptedString(idx: Int, seed: Long): String {
            // The slot is idx XOR the low 15 bits of seed XOR 0x7999. It must land inside the
            // six-slot table.
            val i = idx xor (seed and 0x7FFF).toInt() xor 0x7999
            if (decryptedCache[i] == null) {
                // Keeps one cipher, key factory and zero IV per thread id and reuses them on later
                // calls from that thread.
                val threadId = Thread.currentThread().id
                val threadCipher = try {
                    cipherCache.getOrPut(threadId) {
                        arrayOf(
                            Cipher.getInstance("DES/CBC/PKCS5Padding"),
                            SecretKeyFactory.getInstance("DES"),
                            IvParameterSpec(ByteArray(8))
                        )
                    }
                } catch (e: Exception) {
                    throw RuntimeException("", e)
                }
                val rawKey = ByteArray(8)
                rawKey[0] = (seed ushr 56).toByte()
                for (j in 1 until 8) {
                    rawKey[j] = (seed shl (j * 8) ushr 56).toByte()
                }
                val deobfuscatedKey = (threadCipher[1] as SecretKeyFactory).generateSecret(DESKeySpec(rawKey))
                (threadCipher[0] as Cipher).init(Cipher.DECRYPT_MODE, deobfuscatedKey, threadCipher[2] as IvParameterSpec)
                val obfText = obfuscatedStrings[i]!!.toByteArray(Charsets.ISO_8859_1)
                // A slot is decrypted only once. Later calls for the same slot return the cached
                // text whatever seed they pass.
                decryptedCache[i] = bytesToString((threadCipher[0] as Cipher).doFinal(obfText))
            }
            return decryptedCache[i]!!
        }

        // Decodes one- to three-byte UTF-8 style sequences into chars, and bytes below 0xC0 pass
        // through unchanged. For example, 0xC3 0xA9 gives (0x03 shl 6) or 0x29, which is 0xE9.
        private fun bytesToString(byteSeq: ByteArray): String {
            val byteSeqLen = byteSeq.size
            val charArr = CharArray(byteSeqLen)
            var byteInd = 0
            var charInd = 0
            while (byteInd < byteSeqLen) {
                val byteVal = byteSeq[byteInd].toInt() and 0xFF
                if (byteVal < 0xC0) {
                    charArr[charInd++] = byteVal.toChar()
                } else if (byteVal < 0xE0) {
                    charArr[charInd++] = (
                        (byteVal and 0x1F shl 6) or
                        (byteSeq[++byteInd].toInt() and 0x3F)
                    ).toChar()
                } else if (byteInd < byteSeqLen - 2) {
                    charArr[charInd++] = (
                        (byteVal and 0xF shl 12) or
                        (byteSeq[++byteInd].toInt() and 0x3F shl 6) or
                        (byteSeq[++byteInd].toInt() and 0x3F)
                    ).toChar()
                }
                byteInd++
            }
            return String(charArr, 0, charInd)
        }
    }

    override fun toString(): String {
        val key = obfuscationSeed xor 0x186c5a97b589L
        // A null nickname is printed as the text null.
        return "${getDecryptedString(3946, 0x371120af2af3092cL xor key)}$name${getDecryptedString(11565, 0x507257faadd3ab69L xor key)}$nickname"
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier combination over the same two fields that equals compares,
        // so equal identities hash alike.
        var result = name.hashCode()
        result = 31 * result + (nickname?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Identity) return false
        if (name != other.name) return false
        if (nickname != other.nickname) return false
        return true
    }
}
