/*
 * Turns a ServerEndpoint into a two-element structure, a URI at index 0 and a string-to-string map
 * at index 1, and reads it back. Its serial name and element names are not literals: init decrypts
 * six packed chunks into strings, then decryptString decrypts a slot's text a second time with a
 * key derived from seed and caches it in decoded. serialize and deserialize only choose a key and
 * hand off to encodeValue and decodeValue, which XOR it with seed again. _descriptor is assigned
 * last in init, so descriptor can be read only once the object has finished initializing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import java.net.URI
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import org.args.ConstantTable

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object ServerEndpointSerializer : GeneratedSerializer<ServerEndpoint> {

    private val seed: Long = ConstantTable.combine(-3269772539942152161L, 6442719144048565635L, null).advance(55561246902625L)

    /**
     * Keyed by thread id; each entry holds a Cipher, a SecretKeyFactory and an IvParameterSpec in
     * that order, because decryptString reads them by position.
     */
    private val ciphers = HashMap<Long, Array<Any>>(0xd)
    private var strings: Array<String?> = arrayOfNulls(0)
    private var decoded: Array<String?> = arrayOfNulls(0)

    override val descriptor: SerialDescriptor get() = _descriptor
    private lateinit var _descriptor: SerialDescriptor

    init {
        val keyFactory = SecretKeyFactory.getInstance("DES")
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val keyVal = seed xor 0x131fc69767f2L
        // Big-endian: index 0 takes shift 56, so keyBytes[0] is the top byte of keyVal and
        // keyBytes[7] the lowest.
        val keyBytes = ByteArray(8).also { for ((i, k) in (56 downTo 0 step 8).withIndex()) it[i] = (keyVal shr k).toByte() }
        val iv = IvParameterSpec(ByteArray(8))
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(DESKeySpec(keyBytes)), iv)
        val arr = arrayOfNulls<String>(6)
        var count = 0
        // Two packed segments; each entry after the first of a segment is preceded by its length character
        var packed = ""
        var span = 0x10
        var position = -1
        var cycle = -1
        while (true) {
            // The increment steps over the length character. With span 16, the first chunk is 0
            // until 16, position becomes 16, span is read from packed[16], and the next chunk
            // starts at 17.
            position++
            val chunk = packed.substring(position, position + span)
            val raw = cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))
            val rawUnsigned = raw.map { it.toInt() and 0xFF }
            arr[count++] = decryptModifiedUtf8(rawUnsigned).intern()
            position += span
            if (position < packed.length) {
                span = packed[position].code
                continue
            }
            // cycle is -1 for the first segment and 0 for the second, so the loop stops after the
            // second segment's last chunk; the second segment's first chunk is 0x20 long.
            if (cycle == 0) break
            packed = ""
            span = 0x20
            position = -1
            cycle = 0
        }
        strings = arr
        decoded = arrayOfNulls(6)
        // decryptString turns each index and key pair into a slot of strings, and that slot must
        // fall in 0 to 5 or the array access throws.
        _descriptor = PluginGeneratedSerialDescriptor(decryptString(11287, 0x577ff0d7b6d15071L xor keyVal), this, 2).apply {
            addElement(decryptString(21253, 0x2077497f731daf64L xor keyVal), false)
            addElement(decryptString(22935, 0x714d8e92d99925f0L xor keyVal), false)
        }
    }

    /**
     * The order must match the element indices: 0 is the URI, 1 the header map.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            UriSerializer,
            MapSerializer(String.serializer(), String.serializer()),
        )
    }

    fun encodeValue(encoder: Encoder, value: ServerEndpoint, key: Long) {
        val localSeed = seed xor key
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        ServerEndpoint.write(value, localSeed xor 0x71f881d5cdc4L, output, desc)
        output.endStructure(desc)
    }

    override fun serialize(encoder: Encoder, value: ServerEndpoint) {
        // encodeValue XORs seed back in, so its localSeed is 0x5a1603da9e85 xor 0x6e63564f77e9 and
        // does not depend on seed.
        val localSeed = (seed xor 0x5a1603da9e85L) xor 0x6e63564f77e9L
        encodeValue(encoder, value, localSeed)
    }

    /**
     * seen records which elements were read, 0x1 for the URI and 0x2 for the map, and goes to the
     * ServerEndpoint constructor along with endpointKey.
     */
    fun decodeValue(decoder: Decoder, key: Long): ServerEndpoint {
        val localSeed = seed xor key
        val endpointKey = localSeed xor 0x1bd73c488d92L
        val session: String? = SessionIds.current()
        val desc = descriptor
        var seen = 0
        var uri: URI? = null
        var headers: Map<String, String>? = null

        val input = decoder.beginStructure(desc)
        var decoding: Boolean
        // SessionIds.current() returns null, so this branch runs only when the decoder's
        // decodeSequentially() is true.
        if (session != null || input.decodeSequentially()) {
            uri = input.decodeSerializableElement(desc, 0, UriSerializer, uri)
            headers = input.decodeSerializableElement(
                desc, 1, MapSerializer(String.serializer(), String.serializer()), headers
            )
            seen = Int.MAX_VALUE
            // Keys that are not positive return without ending the structure
            if (localSeed <= 0L) {
                return ServerEndpoint(seen, uri, headers, null, endpointKey)
            }
            decoding = false
        } else {
            decoding = true
        }
        // When decoding is true, the loop reads element indices; when it is false, it ends the
        // structure and breaks if localSeed is positive, otherwise reading starts again. Through
        // deserialize, localSeed is 0xe5a05fcef93 xor 0xbdf23b26b9e, which is positive because
        // both fit in 44 bits, so the loop breaks after endStructure.
        while (true) {
            if (!decoding) {
                input.endStructure(desc)
                if (localSeed > 0L) break
                decoding = true
            } else {
                when (val elementIndex = input.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> {
                        decoding = false
                    }
                    0 -> {
                        uri = input.decodeSerializableElement(desc, 0, UriSerializer, uri)
                        seen = seen or 0x1
                    }
                    1 -> {
                        headers = input.decodeSerializableElement(
                            desc, 1, MapSerializer(String.serializer(), String.serializer()), headers
                        )
                        seen = seen or 0x2
                    }
                    else -> throw UnknownFieldException(elementIndex)
                }
            }
        }
        return ServerEndpoint(seen, uri, headers, null, endpointKey)
    }

    override fun deserialize(decoder: Decoder): ServerEndpoint {
        return decodeValue(decoder, (seed xor 0xe5a05fcef93L) xor 0xbdf23b26b9eL)
    }

    /**
     * Bytes below 0xC0 map to one char, 0xC0 to 0xDF start a two-byte sequence, and higher bytes
     * start a three-byte one. For C3 A9: (0x03 shl 6) or 0x29 gives 0xE9, é. A high lead byte with
     * fewer than two bytes after it adds no char, and j counts only the chars written.
     */
    private fun decryptModifiedUtf8(data: List<Int>): String {
        val len = data.size
        val a = CharArray(len)
        var i = 0
        var j = 0
        while (i < len) {
            val c1 = data[i]
            when {
                c1 < 0xc0 -> {
                    a[j++] = c1.toChar()
                }
                c1 < 0xe0 -> {
                    val c2 = data[++i]
                    a[j++] = ((c1 and 0x1f shl 6) or (c2 and 0x3f)).toChar()
                }
                i < len - 2 -> {
                    val c2 = data[++i]
                    val c3 = data[++i]
                    a[j++] = ((c1 and 0xf shl 12) or ((c2 and 0x3f shl 6) or (c3 and 0x3f))).toChar()
                }
            }
            i++
        }
        return String(a, 0, j)
    }

    /**
     * On a slot's first use, this builds the thread's cipher set if needed, keys it with the bytes
     * of key (top byte first), decrypts strings[pos] and stores the text in decoded.
     */
    private fun decryptString(index: Int, key: Long): String {
        val pos = index xor (key and 0x7fff).toInt() xor 0x44c3
        if (decoded[pos] == null) {
            val threadCiphers = try {
                ciphers.getOrPut(Thread.currentThread().id) {
                    arrayOf(
                        Cipher.getInstance("DES/CBC/PKCS5Padding"),
                        SecretKeyFactory.getInstance("DES"),
                        IvParameterSpec(ByteArray(8))
                    )
                }
            } catch (e: Exception) {
                throw RuntimeException("", e)
            }
            val keyBytes = ByteArray(8) { i -> (key shr (56 - 8 * i)).toByte() }
            val secretKey = (threadCiphers[1] as SecretKeyFactory).generateSecret(DESKeySpec(keyBytes))
            (threadCiphers[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, threadCiphers[2] as IvParameterSpec)
            val bytes = strings[pos]!!.toByteArray(Charsets.ISO_8859_1)
            val ubytes = (threadCiphers[0] as Cipher).doFinal(bytes).map { it.toInt() and 0xFF }
            decoded[pos] = decryptModifiedUtf8(ubytes)
        }
        return decoded[pos]!!
    }
}
