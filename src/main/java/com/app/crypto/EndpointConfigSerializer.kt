/*
 * Serializes EndpointConfig as a three-element structure of two URIs and a string map. The init
 * block first decrypts a seven-entry table of ciphertext strings with a DES key derived from seed.
 * decryptString then decrypts single entries a second time to get the descriptor's serial name and
 * element names, so strings and stringCache must be set before the descriptor is built. serialize
 * and deserialize pass fixed keys into encode and decode, which XOR them with seed again. decode
 * fills the fields either in order or by element index, then hands them with a presence mask to
 * the EndpointConfig secondary constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import java.net.URI
import java.util.HashMap
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import org.args.ConstantTable

@OptIn(InternalSerializationApi::class)
public object EndpointConfigSerializer : GeneratedSerializer<EndpointConfig> {
    /**
     * Every key in this object is XOR-ed with this value; serialize and deserialize XOR it in once
     * more, so their effective keys cancel it out.
     */
    private val seed: Long =
        ConstantTable.combine(-344963770712750017L, -5647767239143681484L, null).advance(126172517156929L)

    /**
     * Maps a thread id to an array of Cipher, SecretKeyFactory and zero IV that decryptString
     * reuses; an entry is created on that thread's first cache miss.
     */
    private val threadCache: MutableMap<Long, Array<Any>> = HashMap(13)

    /**
     * Output of the first decryption pass in init; each entry is still ciphertext for
     * decryptString, which turns it back into bytes with ISO-8859-1.
     */
    private val strings: Array<String?>

    /**
     * Plaintext per slot, filled lazily; once an entry is non-null, that slot is not decrypted
     * again.
     */
    private val stringCache: Array<String?>

    override val descriptor: SerialDescriptor

    init {
        val key = seed xor 0x7ca8b57a77a1L
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val factory = SecretKeyFactory.getInstance("DES")
        val bytes = ByteArray(8)
        // Big-endian split: bytes[0] is the top byte, and the loop shifts byte i to the top before
        // taking it, so 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
        bytes[0] = (key ushr 56).toByte()
        for (i in 1..7) {
            bytes[i] = (key shl i * 8 ushr 56).toByte()
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(DESKeySpec(bytes)), IvParameterSpec(ByteArray(8)))
        val table = arrayOfNulls<String>(7)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        // Length of the first chunk is 48; the second blob starts with 32, the code of a space.
        var chunkLength = '0'.code
        var offset = -1
        var lastBlob = false
        // Each chunk is prefixed by its length; two blobs are read one after the other.
        while (true) {
            // Steps over the length character; starting from -1, the first chunk begins at 0.
            offset++
            val chunk = blob.substring(offset, offset + chunkLength)
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string carries
            // the raw ciphertext bytes unchanged.
            table[count++] = decodeModifiedUtf8(cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))).intern()
            offset += chunkLength
            // While offset lies inside the blob, the char there is the next chunk's length; at the
            // end, the second blob is loaded, and after that one the loop stops.
            if (offset < blobLength) {
                chunkLength = blob[offset].code
            } else if (lastBlob) {
                break
            } else {
                lastBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = ' '.code
                offset = -1
            }
        }
        strings = table
        stringCache = arrayOfNulls(7)
        // decryptString turns the index and the low 15 bits of the mixed key into a slot that must
        // land in 0..6; the false argument marks each element as required.
        val serialDescriptor =
            PluginGeneratedSerialDescriptor(
                decryptString(8668, 0x125e2a13afb4bbfbL xor key),
                this, 3,
            ).apply {
            addElement(
                decryptString(2172, 0x518481409ad8125eL xor key),
                false
            )
            addElement(
                decryptString(12682, 0x7d7f87f1fcd12ba9L xor key),
                false
            )
            addElement(
                decryptString(21354, 0x29e61b00faa3c94cL xor key),
                false
            )
        }
        descriptor = serialDescriptor
    }

    @OptIn(InternalSerializationApi::class)
    public fun encode(encoder: Encoder, value: EndpointConfig, seed: Long) {
        // key = this.seed xor seed; called from serialize, it is simply the XOR of the two
        // constants there, independent of seed.
        val key = this.seed xor seed
        val seedWith = key xor 0x5b975cf3bafdL
        val output = encoder.beginStructure(descriptor)
        EndpointConfig.writeSelf(value, seedWith, output, descriptor)
        output.endStructure(descriptor)
    }

    override public fun serialize(encoder: Encoder, value: EndpointConfig) {
        return encode(encoder, value, seed xor 0x14b235db7666L xor 0xaa258f2dc24L)
    }

    @OptIn(InternalSerializationApi::class)
    public fun decode(seed: Long, decoder: Decoder): EndpointConfig {
        val key = this.seed xor seed
        val seedWith = key xor 0x619ed10a2a2L
        // Bit mask of elements read by index: 0x01 uri, 0x02 baseUri, 0x04 headers; Int.MAX_VALUE
        // when all were read in order.
        var seen = 0
        val sessionId = SessionIds.current()
        var firstUri: URI? = null
        var secondUri: URI? = null
        var entries: Map<String, String>? = null
        val input = decoder.beginStructure(descriptor)
        // A non-null session id from SessionIds.current() forces in-order reading even when the
        // decoder does not ask for it.
        if (sessionId != null || input.decodeSequentially()) {
            firstUri =
                input.decodeSerializableElement(descriptor, 0, UriSerializer, firstUri)
            secondUri = input.decodeSerializableElement(descriptor, 1, UriSerializer, secondUri)
            entries =
                input.decodeSerializableElement(
                    descriptor,
                    2,
                    MapSerializer(String.serializer(), String.serializer()),
                    entries
                )
            seen = Int.MAX_VALUE
            // Called from deserialize, the key is the XOR of two constants below 2^47, so it is
            // non-negative and the structure is closed here.
            if (key >= 0L) {
                input.endStructure(descriptor)
            }
        } else {
            var finished = false
            while (true) {
                if (finished) {
                    input.endStructure(descriptor)
                    // A negative key keeps reading elements after the structure was ended.
                    if (key >= 0L) {
                        break
                    }
                    finished = false
                } else {
                    val index =
                        input.decodeElementIndex(descriptor)
                    // -1 from decodeElementIndex means no more elements; any index above 2 throws
                    // UnknownFieldException.
                    when (index) {
                        -1 -> {
                            finished = true
                        }
                        0 -> {
                            firstUri = input.decodeSerializableElement(descriptor, 0, UriSerializer, firstUri)
                            seen = seen or 0x01
                        }
                        1 -> {
                            secondUri = input.decodeSerializableElement(descriptor, 1, UriSerializer, secondUri)
                            seen = seen or 0x02
                        }
                        2 -> {
                            entries =
                                input.decodeSerializableElement(
                                    descriptor,
                                    2,
                                    MapSerializer(String.serializer(), String.serializer()),
                                    entries
                                )
                            seen = seen or 0x04
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }
        // The secondary constructor throws NullPointerException if uri, baseUri or headers was
        // never read.
        return EndpointConfig(seen, seedWith, firstUri, secondUri, entries, null)
    }

    override public fun deserialize(decoder: Decoder): EndpointConfig {
        return decode(seed xor 0x40fe33fd0770L xor 0x7f7da5d05a81L, decoder)
    }

    override public fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            UriSerializer, UriSerializer,
            MapSerializer(String.serializer(), String.serializer())
        )
    }

    /**
     * Decodes modified UTF-8 of up to three bytes: a byte below 0xC0 is one char, 0xC3 0xA9 gives
     * 0xE9, and 0xE2 0x82 0xAC gives 0x20AC; a three-byte lead without two bytes after it is
     * dropped.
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

    /**
     * On a cache miss, the key's eight bytes form a fresh DES key, the thread's cipher is
     * re-initialized with it and strings[slot] is decrypted. Only the cipher lookup is wrapped in
     * RuntimeException, so errors from init or doFinal pass through as thrown.
     */
    private fun decryptString(index: Int, key: Long): String {
        val slot = index xor (key and 0x7FFFL).toInt() xor 0x5a32
        if (stringCache[slot] == null) {
            val threadData: Array<Any>
            try {
                val currentThread = Thread.currentThread().id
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
            val encrypted = strings[slot]!!.toByteArray(Charsets.ISO_8859_1)
            stringCache[slot] = decodeModifiedUtf8(cipher.doFinal(encrypted))
        }
        return stringCache[slot]!!
    }
}
