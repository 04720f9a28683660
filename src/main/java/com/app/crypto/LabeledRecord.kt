/*
 * Holds a required label plus optional detail and suffix, with value equality and a
 * kotlinx.serialization writer. writeSelf always writes the label, and writes each nullable field
 * only when it is non-null or the encoder asks for defaults. The companion initializer
 * DES-decrypts packed entries into decodedStrings, using key material derived from key.
 * decryptString later decrypts one of those entries again with a key built from its mask, and
 * memoizes the result in cache. toString joins three such decrypted pieces with the field values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import java.util.HashMap

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import kotlin.jvm.JvmStatic

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.StringSerializer

import org.args.ConstantTable

@Serializable
class LabeledRecord(
    val label: String,
    val detail: String?,
    val suffix: String?,
) {
    /**
     * Ignores seen, key and marker; a null label makes label!! throw NullPointerException.
     */
    constructor(seen: Int, label: String?, key: Long, detail: String?, suffix: String?, marker: Any?) :
        this(label!!, detail, suffix)

    companion object {
        @JvmStatic
        fun writeSelf(
            self: LabeledRecord,
            output: CompositeEncoder,
            descriptor: SerialDescriptor,
            phase: Long,
        ) {
            output.encodeStringElement(descriptor, 0, self.label)

            // Under default encoder settings a null detail is omitted, and decoding then falls
            // back to the property default.
            if (self.detail != null || output.shouldEncodeElementDefault(descriptor, 1)) {
                val serializer = StringSerializer
                output.encodeNullableSerializableElement(descriptor, 1, serializer, self.detail)
            }

            if (self.suffix != null || output.shouldEncodeElementDefault(descriptor, 2)) {
                val serializer = StringSerializer
                output.encodeNullableSerializableElement(descriptor, 2, serializer, self.suffix)
            }
        }

        // Base value from which the string decryption keys are derived.
        private val key = ConstantTable.combine(-4792017020985617038L, 4120449079072807091L, null)
            .advance(15334680379542L)
        private val decodedStrings: Array<String?>
        private val cache = arrayOfNulls<String>(8)
        // Cipher, key factory and IV kept per thread id for decryptString.
        private val threadCache = HashMap<Long, Array<Any>>(13)

        init {
            // The eight key bytes are mask in big-endian order, so 0x0102030405060708 gives bytes
            // 01 through 08.
            val mask = key xor 0x591874c9cacL
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val keyBytes = ByteArray(8)
            keyBytes[0] = (mask ushr 56).toByte()
            for (i in 1..7) {
                // Shifting left by i*8 moves byte i to the top and ushr 56 isolates it; for i=1
                // and the example above this yields 0x02.
                keyBytes[i] = (mask shl (i * 8) ushr 56).toByte()
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(DESKeySpec(keyBytes)), IvParameterSpec(ByteArray(8)))
            val table = arrayOfNulls<String>(8)
            var count = 0
            // Two packed blobs; each entry is preceded by a character holding its length.
            var blob = ""
            var blobLength = blob.length
            var chunkLength = '('.code
            var pos = -1
            var lastBlob = false
            while (true) {
                pos++
                val chunk = blob.substring(pos, pos + chunkLength)
                // Each chunk is decrypted with an all-zero IV; count is bounded by the table
                // capacity of 8.
                table[count++] = decodeBytes(cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))).intern()
                pos += chunkLength
                // The character at pos is the next chunk's length and is skipped by the pos++ at
                // the top of the loop.
                if (pos < blobLength) {
                    chunkLength = blob[pos].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                blobLength = blob.length
                chunkLength = ' '.code
                pos = -1
                lastBlob = true
            }
            decodedStrings = table
        }

        // Decodes a UTF-8-like byte form into chars. For example, 0xC3 0xA9 gives (3 shl 6) or
        // 0x29 = 0xE9.
        private fun decodeBytes(byteArray: ByteArray): String {
            var pos = 0
            val d = CharArray(byteArray.size)
            var i = 0
            val len = byteArray.size
            while (i < len) {
                val k = byteArray[i].toInt() and 0xff
                // Bytes below 192 map directly to chars. A three-byte lead is dropped when fewer
                // than two bytes follow it.
                if (k < 192) {
                    d[pos++] = k.toChar()
                } else if (k < 224) {
                    d[pos++] = ((k and 31 shl 6) or (byteArray[++i].toInt() and 63)).toChar()
                } else if (i < len - 2) {
                    d[pos++] = ((k and 15 shl 12) or (byteArray[++i].toInt() and 63 shl 6) or (byteArray[++i].toInt() and 63)).toChar()
                }
                i++
            }
            return String(d, 0, pos)
        }

        // Decrypts the table entry selected by index and mask, caching the result.
        private fun decryptString(index: Int, mask: Long): String {
            // The slot is index xor the low 15 bits of mask xor 0x3c83, and it must fall in 0..7
            // to index cache.
            val decoded = index xor ((mask and 0x7fffL).toInt() xor 0x3c83)
            if (cache[decoded] == null) {
                val info = try {
                    val currentThreadId = Thread.currentThread().id
                    // Cipher, key factory and IV are created once per thread id and reused on
                    // later calls.
                    threadCache[currentThreadId] ?: arrayOf<Any>(
                        Cipher.getInstance("DES/CBC/PKCS5Padding"),
                        SecretKeyFactory.getInstance("DES"),
                        IvParameterSpec(ByteArray(8))
                    ).also { threadCache[currentThreadId] = it }
                } catch (e: Exception) {
                    throw RuntimeException("", e)
                }
                val keyBytes = ByteArray(8)
                keyBytes[0] = (mask ushr 56).toByte()
                for (i in 1..7) {
                    // Masking with 63 keeps the shift in range; the bytes are extracted the same
                    // way as in the initializer.
                    keyBytes[i] = (mask shl ((i * 8) and 63) ushr 56).toByte()
                }
                val keySpec = DESKeySpec(keyBytes)
                val secretKey = (info[1] as SecretKeyFactory).generateSecret(keySpec)
                val cipher = info[0] as Cipher
                cipher.init(Cipher.DECRYPT_MODE, secretKey, info[2] as IvParameterSpec)
                val b = decodedStrings[decoded]!!.toByteArray(Charsets.ISO_8859_1)
                // Each slot is decrypted only once, so later calls return the cached string
                // whatever mask they pass.
                cache[decoded] = decodeBytes(cipher.doFinal(b))
            }
            return cache[decoded]!!
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LabeledRecord) return false
        // Compares all three fields; hashCode combines the same fields, so equal records hash
        // alike.
        return label == other.label && detail == other.detail && suffix == other.suffix
    }

    override fun hashCode(): Int {
        var hash = label.hashCode()
        // A null field contributes 0 before the next multiplication by 31.
        hash = hash * 31 + (detail?.hashCode() ?: 0)
        hash = hash * 31 + (suffix?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String {
        // Each decryptString argument pair is combined with this mask to pick a slot and build its
        // key.
        val mask = key xor 0x23d27635b6beL
        return decryptString(16052, 0x23bd1adb8279ed68L xor mask) + label +
            decryptString(2973, 0x42afb70a04acd842L xor mask) + detail +
            decryptString(2903, 0x4980221b95fc588aL xor mask) + suffix + ""
    }
}
