/*
 * Models a server endpoint as a URI plus string headers, serialized with kotlinx.serialization
 * using a custom URI serializer and a map of string pairs. Its text form is built from labels
 * stored in an encrypted table. The table is unpacked and DES/CBC-decrypted once when the file
 * loads, and decryptString decrypts single entries a second time on demand and caches them. Both
 * steps derive their 8-byte keys from keyBase, which is declared first so it is set before either
 * table.
 */
package com.app.crypto

import java.net.URI
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import org.args.ConstantTable

@Serializable
class ServerEndpoint private constructor(
    @Serializable(with = UriSerializer::class)
    private val uri: URI,
    private var headers: Map<String, String>,
) {

    // key is accepted from callers but not needed by this class
    constructor(uri: URI, key: Long, headers: Map<String, String>) : this(uri, headers)

    /**
     * A null uri or headers fails here with NullPointerException; seen, marker and key are not
     * stored.
     */
    constructor(seen: Int, uri: URI?, headers: Map<String, String>?, marker: Any?, key: Long) :
        this(uri!!, headers!!)

    override fun toString(): String {
        val key = keyBase xor 0x39344602ce35L
        return "${decryptString(21206, 0x1a661636459e78aL xor key)}$uri${decryptString(31377, 0x4661486dbc39cfceL xor key)}$headers"
    }

    /**
     * Uses the same two fields that equals compares, so equal endpoints share a hash.
     */
    override fun hashCode(): Int = (uri.hashCode() * 31) + (headers.hashCode())

    companion object {
        @JvmStatic
        fun write(self: ServerEndpoint, key: Long, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeSerializableElement(descriptor, 0, UriSerializer, self.uri)
            output.encodeSerializableElement(descriptor, 1, MapSerializer(String.serializer(), String.serializer()), self.headers)
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else if (other is ServerEndpoint) {
            if (uri != other.uri) false
            else headers == other.headers
        } else false
    }
}

/**
 * Base value for every key in this file; each user XORs it with its own constant first.
 */
private val keyBase: Long =
    ConstantTable.combine(8841158955142731341L, 1775019647474140282L, null).advance(231487586160500L)

// Encrypted string table, unpacked from length-prefixed chunks in two parts
private val encryptedStrings: Array<String?> = run {
    val key = keyBase xor 0x621dc08a8cd7L
    val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
    val keyFactory = SecretKeyFactory.getInstance("DES")
    val keyBytes = ByteArray(8)
    // Splits the long into 8 big-endian bytes, so 0x0102030405060708 gives bytes 01 through 08.
    keyBytes[0] = (key ushr 56).toByte()
    for (i in 1 until 8) {
        // Shifting left by i*8 and then unsigned right by 56 isolates byte i, counted from the
        // most significant byte.
        keyBytes[i] = (key shl i * 8 ushr 56).toByte()
    }
    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(DESKeySpec(keyBytes)), IvParameterSpec(ByteArray(8)))
    val table = arrayOfNulls<String>(9)
    var count = 0
    var data = ""
    var length = data.length
    // The first chunk's length is this initial value; after each chunk, the character at the next
    // position gives the length of the following chunk.
    var chunkLength = '('.code
    var pos = -1
    var secondPart = false
    while (true) {
        // pos starts at -1, so this increment makes the first chunk begin at index 0; on later
        // passes it steps past the length character.
        pos++
        val chunk = data.substring(pos, pos + chunkLength)
        // Decrypts each chunk's ISO-8859-1 bytes into the next of the 9 table slots.
        table[count++] = decodeBytes(cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))).intern()
        pos += chunkLength
        if (pos < length) {
            chunkLength = data[pos].code
            continue
        }
        // When the first part is used up, the loop switches once to the second part, resetting pos
        // and the starting length, and ends when that part is used up too.
        if (secondPart) {
            break
        }
        data = ""
        length = data.length
        chunkLength = 'H'.code
        pos = -1
        secondPart = true
    }
    table
}

/**
 * Cache of plaintext, filled lazily and indexed like encryptedStrings.
 */
private val decryptedStrings = arrayOfNulls<String>(9)

// Cipher, key factory and IV, one set per thread id
private val cipherCache = HashMap<Long, Array<Any>>(13)

/**
 * Decodes 1-, 2- and 3-byte UTF-8-style sequences. Bytes below 192 map straight to chars; for
 * example, C3 A9 gives (3 shl 6) or 0x29 = 0xE9.
 */
private fun decodeBytes(bytes: ByteArray): String {
    var count = 0
    val length = bytes.size
    val chars = CharArray(length)
    var i = 0
    while (i < length) {
        val value = 0xff and bytes[i].toInt()
        if (value < 192) {
            chars[count++] = value.toChar()
        } else if (value < 224) {
            i++
            chars[count++] = (((value and 0x1f) shl 6) or (bytes[i].toInt() and 0x3f)).toChar()
        } else if (i < length - 2) {
            i++
            val high = ((value and 0xf) shl 12) or ((bytes[i].toInt() and 0x3f) shl 6)
            i++
            chars[count++] = (high or (bytes[i].toInt() and 0x3f)).toChar()
        }
        i++
    }
    return String(chars, 0, count)
}

private fun decryptString(id: Int, key: Long): String {
    // The slot is id XORed with the key's low 15 bits and a fixed constant; a result outside 0..8
    // throws ArrayIndexOutOfBoundsException.
    val index = id xor (key and 0x7fffL).toInt() xor 0x6702
    if (decryptedStrings[index] == null) {
        val parts: Array<Any>
        try {
            // Ciphers keep state, so each thread id gets its own Cipher, key factory and zero IV,
            // created on first use.
            val threadId = Thread.currentThread().id
            var cached = cipherCache[threadId]
            if (cached == null) {
                cached = arrayOf(
                    Cipher.getInstance("DES/CBC/PKCS5Padding"),
                    SecretKeyFactory.getInstance("DES"),
                    IvParameterSpec(ByteArray(8)),
                )
                cipherCache[threadId] = cached
            }
            parts = cached
        } catch (ex: Exception) {
            // Lookup failures are rethrown as unchecked exceptions, with the original as the
            // cause.
            throw RuntimeException("", ex)
        }
        val keyBytes = ByteArray(8)
        keyBytes[0] = (key ushr 56).toByte()
        for (i in 1 until 8) {
            keyBytes[i] = (key shl i * 8 ushr 56).toByte()
        }
        val secretKey = (parts[1] as SecretKeyFactory).generateSecret(DESKeySpec(keyBytes))
        (parts[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, parts[2] as IvParameterSpec)
        val bytes = encryptedStrings[index]!!.toByteArray(Charsets.ISO_8859_1)
        // Caches the result, so later calls for the same index skip decryption.
        decryptedStrings[index] = decodeBytes((parts[0] as Cipher).doFinal(bytes))
    }
    return decryptedStrings[index]!!
}
