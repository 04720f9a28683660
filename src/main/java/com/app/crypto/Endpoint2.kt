/*
 * Holds an endpoint's settings as a serializable data class whose toString joins the field values
 * with labels decrypted at run time. The companion's init block decrypts the chunk data into
 * encryptedTable once, using a key derived from baseKey. decryptString maps its arguments to a
 * slot, decrypts that entry a second time and caches the text in decryptedTable. Both tables are
 * filled in init, which runs before any decryptString call.
 */
package com.app.crypto

import java.net.URI
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.Serializable
import org.args.ConstantTable

/**
 * The primary constructor is private, so outside code builds instances through the public
 * secondary constructor. Both URI fields are written and read through UriSerializer.
 */
@Serializable
data class Endpoint2 private constructor(
    private val name: String,
    private val label: String? = null,
    @Serializable(with = UriSerializer::class)
    private val uri: URI,
    @Serializable(with = UriSerializer::class)
    private val baseUri: URI,
    private val auth: EndpointConfig? = null,
    private val headers: Set<DeviceType>,
    private val version: String? = null,
    private val params: List<LabeledRecord>,
    private val timeoutSeconds: Int? = null
)

{
    // The key argument is accepted but not used by this class.
    @Suppress("UNUSED_PARAMETER")
    constructor(
        name: String,
        label: String?,
        uri: URI,
        baseUri: URI,
        auth: EndpointConfig?,
        headers: Set<DeviceType>,
        version: String?,
        params: List<LabeledRecord>,
        key: Long,
        timeoutSeconds: Int?
    ) : this(name, label, uri, baseUri, auth, headers, version, params, timeoutSeconds)

    override fun toString(): String {
        // Every label key below is its constant xored with this seed, so all of them change
        // together with baseKey.
        val seed = baseKey xor 0x602a57aa6c2dL
        // Each call resolves to a slot from its index and the low 15 bits of its key. A later call
        // for the same slot returns the cached text.
        return decryptString(11826, 0x28e37ae30ed21789L xor seed) + name +
            decryptString(27252, 0x6a59f547a528d3cbL xor seed) + label +
            decryptString(17357, 0x7c6d2612a16d7a60L xor seed) + uri +
            decryptString(6874, 0x44bd9b936440a37bL xor seed) + baseUri +
            decryptString(11814, 0x2ecc55211807178dL xor seed) + auth +
            decryptString(5898, 0x14c39365c3dd2eacL xor seed) + headers +
            decryptString(26153, 0x3abd71698ea6df8bL xor seed) + version +
            decryptString(29945, 0x45f2d2cfadefcd5aL xor seed) + params +
            decryptString(32340, 0x57683f51895147fcL xor seed) + timeoutSeconds + ""
    }

    companion object{
        /**
         * Computed once from ConstantTable when the companion loads. toString and the init block
         * both derive their keys from it.
         */
        private val baseKey: Long = ConstantTable.combine(-1902097890179610148, -6606062816726590757, null).advance(207055538385345)
        /**
         * Keyed by thread id, so each thread reuses its own Cipher, factory and IV instead of
         * creating them on every call.
         */
        private val cipherCache: MutableMap<Long, Array<Any>> = HashMap(13)
        private val encryptedTable: Array<String?>
        private val decryptedTable: Array<String?>

        init {
            // Uses a different constant than toString's seed, so the table key differs from the
            // label keys.
            val tableKey = baseKey xor 0x28a0deea0eb4L
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val keyBytes = ByteArray(8)
            // Splits the long into eight big-endian bytes. Byte i is shifted to the top and back
            // down, so 0x0102030405060708 gives 01 through 08.
            keyBytes[0] = (tableKey ushr 56).toByte()
            for (i in 1..7) {
                keyBytes[i] = (tableKey shl (8 * i) ushr 56).toByte()
            }
            // The IV is eight zero bytes, and each doFinal call decrypts one block on its own.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(DESKeySpec(keyBytes)), IvParameterSpec(ByteArray(8)))
            val table = arrayOfNulls<String>(22)
            var count = 0
            // Two chunks of encrypted blocks; every block after the first one is preceded by its length
            for ((chunk, firstLength) in arrayOf("" to 32, "" to 40)) {
                var position = 0
                var length = firstLength
                while (true) {
                    val block = chunk.substring(position, position + length).toByteArray(Charsets.ISO_8859_1)
                    // Each decrypted block fills the next slot in order, so slot numbers follow
                    // block order across both chunks.
                    table[count++] = bytesToString(cipher.doFinal(block)).intern()
                    position += length
                    if (position >= chunk.length) {
                        break
                    }
                    // The char right after a block is read as the next block's length, then
                    // skipped.
                    length = chunk[position].code
                    position++
                }
            }
            encryptedTable = table
            // Starts empty; decryptString fills its slots lazily.
            decryptedTable = arrayOfNulls(22)
        }

        /**
         * Decodes bytes in a UTF-8-like way. Lead bytes below 192 map straight to one char, bytes
         * below 224 combine with one following byte, and higher bytes combine with two.
         */
        private fun bytesToString(bytes: ByteArray): String{
            val length = bytes.size
            var i = 0
            var j = 0
            val chars = CharArray(length)
            while (i<length){
                val b = bytes[i].toInt() and 255
                if (b < 192) {
                    chars[j++] = b.toChar()
                }
                else if (b < 224) {
                    chars[j++] =
                        ((b and 31 shl 6) or (bytes[++i].toInt() and 63)).toChar()
                }
                else {
                    // A three-byte lead with fewer than two bytes after it is dropped.
                    if (i >= length - 2) {
                        i++
                        continue
                    }
                    // For example, bytes E2 82 AC give (2 shl 12) or (2 shl 6) or 0x2C, which is
                    // 0x20AC.
                    chars[j++] =
                        ((b and 15 shl 12) or (bytes[++i].toInt() and 63 shl 6)
                                or (bytes[++i].toInt() and 63)).toChar()

                }
                i++
            }
            return String(chars, 0, j)
        }

        private fun decryptString(index: Int, key: Long): String {
            // For example, a key whose low 15 bits are 0, with index 1721, gives slot 0.
            val id = ((key and 32767).toInt() xor index xor 1721)
            if ((decryptedTable[id] == null)) {
                val ciphers = try {
                    val threadId = Thread.currentThread().id
                    var cached = cipherCache[threadId]
                    if ((cached == null)){
                        cached = arrayOf<Any>(
                            Cipher.getInstance("DES/CBC/PKCS5Padding"),
                            SecretKeyFactory.getInstance("DES"),
                            IvParameterSpec(ByteArray(8))

                        )
                        cipherCache[threadId] = cached
                    }
                    cached
                } catch (e: Exception) {
                    // Failures from getInstance are rethrown as unchecked exceptions with an empty
                    // message.
                    throw RuntimeException("", e)
                }
                val keyBytes = ByteArray(8)
                keyBytes[0] = (key ushr 56).toByte()
                for (i in 1..7) {
                    keyBytes[i] = (key shl (8 * i) ushr 56).toByte()
                }
                val keyFactory = ciphers[1] as SecretKeyFactory
                val secretKey: SecretKey = keyFactory.generateSecret(DESKeySpec(keyBytes))
                (ciphers[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, ciphers[2] as IvParameterSpec)
                // Entries from init are turned back into bytes as ISO-8859-1, one byte per char,
                // before the second decryption.
                val encrypted = encryptedTable[id]!!.toByteArray(Charsets.ISO_8859_1)
                decryptedTable[id] = bytesToString((ciphers[0] as Cipher).doFinal(encrypted))
            }
            return decryptedTable[id]!!
        }

    }

}
