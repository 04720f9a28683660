/*
 * Holds one Int and supports kotlinx serialization: writeSelf encodes the number as element 0, and
 * the marker constructor rebuilds it. That constructor throws MissingFieldException when bit 0 of
 * the seen mask is clear and no session id is present. The exception text comes from
 * decryptString, which derives a DES key from the companion seed xor the caller's seed, then
 * decrypts one of four stored strings by slot and caches the result. The companion's init block
 * fills that four-entry table by DES-decrypting length-prefixed chunks before any lookup can run.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import java.util.HashMap
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import org.args.ConstantTable

@Serializable
class Revision(private var number: Int) {

    @OptIn(ExperimentalSerializationApi::class)
    constructor(seen: Int, seed: Long, number: Int, marker: SerializationConstructorMarker?) : this(0) {
        // The caller's seed is mixed with the class seed, so each call site produces its own key
        // for decryptString.
        val key = Revision.seed xor seed
        val sessionId = SessionIds.current()
        // Without a session id the field is checked; it is assigned either way.
        if (sessionId == null) {
            if ((seen and 1) == 0) {
                throw MissingFieldException(decryptString(18671, 0x20d55a1d0aac9152L xor key), RevisionSerializer.descriptor.serialName)
            }
        }
        this.number = number
    }

    companion object {
        /**
         * Computed once when the companion is initialized; every key in this class is derived from
         * it by xor.
         */
        private val seed: Long =
            ConstantTable.combine(5234669511775456732L, 5175454364331317793L, null).advance(163495459963619L)

        /**
         * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, in that order, as
         * decryptString reads them.
         */
        private val threadCache: MutableMap<Long, Array<Any>> = HashMap(13)

        /**
         * Ciphertexts filled by init, indexed by the slot that decryptString computes.
         */
        private val strings: Array<String?>

        /**
         * Decrypted texts per slot, filled lazily on the first lookup of each slot.
         */
        private val stringCache: Array<String?>

        init {
            val key = seed xor 0x167c27fa22b7L
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val factory = SecretKeyFactory.getInstance("DES")
            val bytes = ByteArray(8)
            // Key bytes are written most significant first: key 0x0102030405060708 gives bytes 01
            // 02 03 04 05 06 07 08.
            bytes[0] = (key ushr 56).toByte()
            for (i in 1..7) {
                bytes[i] = (key shl i * 8 ushr 56).toByte()
            }
            // One cipher serves every chunk, because doFinal resets it to its initialized state
            // after each call.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(DESKeySpec(bytes)), IvParameterSpec(ByteArray(8)))
            val table = arrayOfNulls<String>(4)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // The first chunk's length is fixed at 16; each later length comes from the character
            // just before its chunk.
            var chunkLength = 16
            var offset = -1
            var lastBlob = false
            // Each chunk is prefixed by its length; two blobs are read one after the other.
            while (true) {
                // Skips the length character, and starting from -1 makes the first chunk begin at
                // 0. Example: after a 16-char first chunk, offset is 16, blob[16] holds the next
                // length, and the next chunk starts at 17.
                offset++
                val chunk = blob.substring(offset, offset + chunkLength)
                // ISO-8859-1 maps each char 0..255 to exactly one byte, so the chunk turns back
                // into raw ciphertext.
                table[count++] = decodeModifiedUtf8(cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))).intern()
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                } else if (lastBlob) {
                    // Ends after the second blob is used up; count then equals the number of
                    // strings read, which must not exceed 4.
                    break
                } else {
                    lastBlob = true
                    blob = ""
                    blobLength = blob.length
                    // The second blob's first chunk has a fixed length of 40, the code of '('.
                    chunkLength = '('.code
                    offset = -1
                }
            }
            strings = table
            stringCache = arrayOfNulls(4)
        }

        @JvmStatic
        fun writeSelf(
            self: Revision,
            seedHigh: Byte,
            seedMid: Int,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
            seedLow: Int,
        ) {
            // Index 0 is the same element whose presence bit 0 of seen records in the
            // deserializing constructor.
            output.encodeIntElement(serialDesc, 0, self.number)
        }

        /**
         * Decodes bytes in one-, two- or three-byte forms: 0xC3 0xA9 gives (0x03 shl 6) or 0x29 =
         * 0xE9. Bytes below 0xC0, continuation bytes included, become one char each.
         */
        private fun decodeModifiedUtf8(bytes: ByteArray): String {
            val chunk = CharArray(bytes.size)
            var count = 0
            var i = 0
            val data = bytes.size
            while (i < data) {
                val char = bytes[i].toInt() and 0xFF
                if (char < 0xC0) {
                    chunk[count++] = char.toChar()
                } else if (char < 0xE0) {
                    chunk[count++] = (((char and 0x1F) shl 6) or (bytes[++i].toInt() and 0x3F)).toChar()
                } else if (i < bytes.size - 2) {
                    chunk[count++] =
                        (((char and 0x0F) shl 12) or ((bytes[++i].toInt() and 0x3F) shl 6) or (bytes[++i].toInt() and 0x3F)).toChar()
                }
                ++i
            }
            return String(chunk, 0, count)
        }

        private fun decryptString(index: Int, key: Long): String {
            // The slot mixes index with the low 15 bits of key; it must land in 0..3, or the array
            // access throws.
            val slot = index xor (key and 0x7FFFL).toInt() xor 0x7be7
            // Once a slot is filled it is returned as is, so later calls for that slot skip
            // decryption whatever key they pass.
            if (stringCache[slot] == null) {
                val threadData: Array<Any>
                try {
                    val currentThread = Thread.currentThread().id
                    // Each thread gets its own cipher objects, since a Cipher keeps state between
                    // init and doFinal.
                    var cached = threadCache[currentThread]
                    if (cached == null) {
                        cached = arrayOf<Any>(
                            Cipher.getInstance("DES/CBC/PKCS5Padding"),
                            SecretKeyFactory.getInstance("DES"),
                            IvParameterSpec(ByteArray(8)),
                        )
                        threadCache[currentThread] = cached
                    }
                    threadData = cached
                } catch (e: Exception) {
                    // A failure to obtain the cipher objects surfaces as an unchecked
                    // RuntimeException that carries the original cause.
                    throw RuntimeException("", e)
                }
                val bytes = ByteArray(8)
                bytes[0] = (key ushr 56).toByte()
                for (i in 1..7) {
                    bytes[i] = (key shl i * 8 ushr 56).toByte()
                }
                val keySpec = DESKeySpec(bytes)
                val secretKey = (threadData[1] as SecretKeyFactory).generateSecret(keySpec)
                val cipher = threadData[0] as Cipher
                cipher.init(Cipher.DECRYPT_MODE, secretKey, threadData[2] as IvParameterSpec)
                // Uses the same ISO-8859-1 round trip as init, followed by the same DES decryption
                // and byte decoding.
                val encrypted = strings[slot]!!.toByteArray(Charsets.ISO_8859_1)
                stringCache[slot] = decodeModifiedUtf8(cipher.doFinal(encrypted))
            }
            return stringCache[slot]!!
        }
    }
}
