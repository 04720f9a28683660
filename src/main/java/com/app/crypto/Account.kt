/*
 * Account holds eight descriptive fields, compares and hashes by all of them, and builds its text
 * form from those fields joined by separator strings taken from an encrypted table. The companion
 * derives a seed once, decrypts the table with DES in CBC mode at class initialisation, and
 * decryptString then serves single entries, decrypting each on first request and caching it. The
 * first decryptString call runs the companion initialiser first, so the seed and table are ready
 * before any entry is read.
 */
package com.app.crypto

import java.util.HashMap
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import kotlinx.serialization.Serializable

import org.args.ConstantTable

@Serializable
class Account(
    private val title: String,
    private val author: String,
    private val publisher: String,
    private val language: String,
    private val format: String,
    private val tags: MutableSet<DeviceType>,
    private val chapters: MutableList<LabeledRecord>? = null,
    private val coverUrl: String? = null
) {
    /**
     * Each separator comes from decryptString, whose key mixes the shared seed with a constant, so
     * the text depends on the companion's seed and table.
     */
    override fun toString(): String = "" + decryptString(
        8423,
        0x26cf9902b9960e6cL xor (seed xor 0x12f7c1fc3b7L)
    ) + title +  decryptString(
        8294,
        0x25e0d043663b8ee1L xor (seed xor 0x12f7c1fc3b7L)
    ) + author + decryptString(
        30810,
        0x360d4b58b13f56d7L xor (seed xor 0x12f7c1fc3b7L)
    ) + publisher + decryptString(
        13641,
        0x6745971a56e91bc3L xor (seed xor 0x12f7c1fc3b7L)
    ) + language + decryptString(
        10243,
        0x3c21207b378b8685L xor (seed xor 0x12f7c1fc3b7L)
    ) + format + decryptString(
        23537,
        0x75a19765a30ff566L xor (seed xor 0x12f7c1fc3b7L)
    ) + tags + decryptString(
        8892,
        0x6260e88154ac0c2aL xor (seed xor 0x12f7c1fc3b7L)
    ) + chapters + decryptString(
        13215,
        0x33f2b53089549d1dL xor (seed xor 0x12f7c1fc3b7L)
    ) + coverUrl + ""

    /**
     * Uses the usual multiply-by-31 fold over the same eight fields equals compares, so equal
     * accounts hash alike; a null chapters or coverUrl adds 0.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + author.hashCode()
        result = 31 * result + publisher.hashCode()
        result = 31 * result + language.hashCode()
        result = 31 * result + format.hashCode()
        result = 31 * result + tags.hashCode()
        result = 31 * result + (chapters?.hashCode() ?: 0)
        result = 31 * result + (coverUrl?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any non-Account, including null, is unequal; the collections are compared by their own
        // equals.
        if (other !is Account) return false
        return title == other.title &&
            author == other.author &&
            publisher == other.publisher &&
            language == other.language &&
            format == other.format &&
            tags == other.tags &&
            chapters == other.chapters &&
            coverUrl == other.coverUrl
    }

    companion object {

    /**
     * Every key used below is XORed with this seed, so the table and every lookup depend on it.
     */
    private val seed: Long = ConstantTable.combine(-4769193375147603326L, 8561989833563886987L, null).advance(35034073603757L)
    private val encodedStrings: Array<String?> = run {
        val key = seed xor 0xa9184bba237L
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val factory = SecretKeyFactory.getInstance("DES")
        val keyBytes = ByteArray(8).apply {
            // Takes the key's bytes from most significant down, so 0x0102030405060708 yields bytes
            // 01 through 08.
            for (i in 0 until 8) this[i] = (key shl (i * 8) ushr 56).toByte()
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(DESKeySpec(keyBytes)), IvParameterSpec(ByteArray(8)))
        val strings = arrayOfNulls<String>(23)
        var count = 0
        // Each blob holds encrypted entries: the first has a fixed length, every later one is prefixed by its length
        for ((blob, firstLength) in arrayOf("" to 40, "" to 32)) {
            var pos = 0
            var length = firstLength
            while (true) {
                val chunk = blob.substring(pos, pos + length).toByteArray(Charsets.ISO_8859_1)
                // Entries are stored in blob order, so the first blob's entries come before the
                // second's.
                strings[count++] = decodeBytes(cipher.doFinal(chunk)).intern()
                pos += length
                if (pos >= blob.length) break
                // The length prefix is one character whose code gives the next entry's size, so at
                // most 255.
                length = blob[pos].code
                pos++
            }
        }
        strings
    }
    /**
     * Starts all null and is filled by decryptString as entries are first asked for.
     */
    private val decodedStrings = arrayOfNulls<String>(23)
    /**
     * Keyed by thread id so each thread reuses its own cipher, key factory and zero IV.
     */
    private val threadCiphers = HashMap<Long, Array<Any>>(13)

    // Decrypts the table entry selected by idx and key once and caches the result
    private fun decryptString(idx: Int, key: Long): String {
        // Only the key's low 15 bits reach the index; for example idx 5 with low bits 0x3a5b gives
        // 5 xor 0x3a5b xor 0x3a5e = 0.
        val actualIdx = idx xor (key.toInt() and 0x7fff) xor 0x3a5e
        if (decodedStrings[actualIdx] == null) {
            val tid = Thread.currentThread().id
            val cache = try {
                threadCiphers[tid] ?: run {
                    val c = Cipher.getInstance("DES/CBC/PKCS5Padding")
                    val f = SecretKeyFactory.getInstance("DES")
                    val iv = IvParameterSpec(ByteArray(8))
                    arrayOf(c, f, iv).also { threadCiphers[tid] = it }
                }
            } catch (e: Exception) {
                // Wraps a failure to obtain the DES cipher or key factory as an unchecked
                // exception.
                throw RuntimeException("", e)
            }
            val bytes = ByteArray(8).apply {
                for (i in 0 until 8) this[i] = (key shl (i * 8) ushr 56).toByte()
            }
            val spec = DESKeySpec(bytes)
            val keySpec = (cache[1] as SecretKeyFactory).generateSecret(spec)
            (cache[0] as Cipher).init(Cipher.DECRYPT_MODE, keySpec, cache[2] as IvParameterSpec)
            // The stored entry is turned back into bytes one byte per character, matching how it
            // was built.
            val enc = encodedStrings[actualIdx]!!.toByteArray(Charsets.ISO_8859_1)
            val dec = (cache[0] as Cipher).doFinal(enc)
            decodedStrings[actualIdx] = decodeBytes(dec)
        }
        return decodedStrings[actualIdx]!!
    }

    /**
     * Decodes one-, two- and three-byte UTF-8-style sequences; bytes below 0xC0, continuation
     * bytes included, become one character each.
     */
    private fun decodeBytes(dec: ByteArray): String {
        val sb = StringBuilder(dec.size)
        var i = 0
        val len = dec.size
        while (i < len) {
            val c1 = dec[i++].toInt() and 0xFF
            when {
                c1 < 0xC0 -> sb.append(c1.toChar())
                c1 < 0xE0 -> {
                    val c2 = dec[i++].toInt() and 0xFF
                    // For example 0xC3 0xA9 gives (3 shl 6) or 0x29 = 0xE9.
                    sb.append(((c1 and 0x1F shl 6) or (c2 and 0x3F)).toChar())
                }
                // three-byte form only when both continuation bytes are present
                i + 1 < len -> {
                    // A lead byte at or above 0xE0 without two bytes after it matches no branch
                    // and is dropped.
                    val c2 = dec[i++].toInt() and 0xFF
                    val c3 = dec[i++].toInt() and 0xFF
                    sb.append(
                        ((c1 and 0x0F shl 12) or ((c2 and 0x3F) shl 6) or (c3 and 0x3F)).toChar()
                    )
                }
            }
        }
        return sb.toString()
    }
}
}
