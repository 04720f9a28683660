/*
 * Serializes Settings with kotlinx serialization as a structure with two elements: a string at
 * index 0 and a Tier at index 1. The init block decrypts a table of DES-encrypted strings once.
 * decryptString then decrypts a chosen entry on demand and caches it, and the descriptor's names
 * come from it. serialize and deserialize mix fixed constants into a seed and pass it to write and
 * read, which split the derived key into values handed on to Settings.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto.data

import com.app.crypto.SessionIds
import com.app.crypto.Tier
import com.app.crypto.TierSerializer
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

import org.args.ConstantTable

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object SettingsSerializer : GeneratedSerializer<Settings> {
    /**
     * serialize and deserialize xor this value into the seed, and write and read xor it out again,
     * so the internal seed they use depends only on the constants.
     */
    private val seedKey: Long =
        ConstantTable.combine(5449670512902930578L, -6842484296846929020L, null)
            .advance(263039216544193L)

    private lateinit var strings: Array<String?>

    private lateinit var decodedStrings: Array<String?>

    /**
     * Holds a cipher, key factory and IV spec per thread id, created on first use by decryptString
     * and reused after that.
     */
    private val threadCiphers = HashMap<Long, Array<Any>>(13)

    override val descriptor: SerialDescriptor
        get() = SettingsSerializer.state

    private lateinit var state: SerialDescriptor

    init {
        val seed = seedKey xor 0x62e46481ecb1L
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val factory = SecretKeyFactory.getInstance("DES")

        // Byte i is the i-th most significant byte of seed, so seed 0x0102030405060708 yields key
        // bytes 01 02 03 04 05 06 07 08.
        val bytes = ByteArray(8) { i ->
            if (i == 0) (seed ushr 56).toByte()
            else ((seed shl (i * 8)) ushr 56).toByte()
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(DESKeySpec(bytes)), IvParameterSpec(ByteArray(8)))

        // Each encrypted chunk is prefixed by a char holding the length of the next chunk
        val accum = arrayOfNulls<String>(6)
        var count = 0
        var value = ""
        var chunkLen = 16
        var pos = -1
        var lastBlob = false
        while (true) {
            // pos starts at -1, so the first chunk begins at index 0; on later passes this step
            // moves past the length char.
            pos++
            val chunk = value.substring(pos, pos + chunkLen).toByteArray(Charsets.ISO_8859_1)
            accum[count++] = decodeUtf8(cipher.doFinal(chunk)).intern()
            pos += chunkLen
            if (pos < value.length) {
                chunkLen = value[pos].code
                continue
            }
            if (lastBlob) break
            // The second blob starts with its own first chunk length
            value = ""
            chunkLen = 40
            pos = -1
            lastBlob = true
        }
        strings = accum
        decodedStrings = arrayOfNulls(6)
        val desc = PluginGeneratedSerialDescriptor(
            decryptString(16759, 0x56d0df839972344fL xor seed),
            this,
            2
        )
        // Both elements are non-optional, and their order fixes indices 0 and 1 used by read and
        // childSerializers.
        desc.addElement(decryptString(28978, 0x67646e7d6dbd040bL xor seed), false)
        desc.addElement(decryptString(969, 0x438460d34d24f6f6L xor seed), false)
        state = desc
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 forms by hand; each char consumes at least one byte,
     * so data.size chars are always enough. Example: C3 A9 gives ((0xC3 and 0x1F) shl 6) or (0xA9
     * and 0x3F) = 0xE9.
     */
    private fun decodeUtf8(data: ByteArray): String {
        var idx = 0
        val len = data.size
        val chars = CharArray(len)

        var i = 0
        while (i < len) {
            val b1 = data[i].toInt() and 0xFF
            if (b1 < 0xC0) {
                chars[idx++] = b1.toChar()
            } else if (b1 < 0xE0) {
                val c = (((b1 and 0x1F) shl 6) or (data[i + 1].toInt() and 0x3F)).toChar()
                i++
                chars[idx++] = c
            } else if (i < len - 2) {
                val c = (((b1 and 0x0F) shl 12)
                        or ((data[i + 1].toInt() and 0x3F) shl 6)
                        or (data[i + 2].toInt() and 0x3F)).toChar()
                i += 2
                chars[idx++] = c
            }
            i++
        }

        return String(chars, 0, idx)
    }

    private fun decryptString(encIdx: Int, seed: Long): String {
        // The table index comes from encIdx and the low 15 bits of seed; for example, encIdx
        // 0x68B6 with those bits equal to 1 gives 0x68B6 xor 1 xor 0x68B7 = 0.
        val idx = (encIdx xor (seed and 0x7FFF).toInt()) xor 0x68B7
        // Each index is decrypted at most once, and later calls return the cached string.
        if (decodedStrings[idx] == null) {
            val state = try {
                val tid: Long = Thread.currentThread().id
                threadCiphers.getOrPut(tid) {
                    arrayOf(
                        Cipher.getInstance("DES/CBC/PKCS5Padding"),
                        SecretKeyFactory.getInstance("DES"),
                        IvParameterSpec(ByteArray(8))
                    )
                }
            } catch (e: Exception) {
                throw RuntimeException("", e)
            }

            val bytes = ByteArray(8) { i ->
                if (i == 0) (seed ushr 56).toByte()
                else ((seed shl (i * 8)) ushr 56).toByte()
            }
            val key = (state[1] as SecretKeyFactory).generateSecret(DESKeySpec(bytes))
            (state[0] as Cipher).init(Cipher.DECRYPT_MODE, key, state[2] as IvParameterSpec)
            val data = strings[idx]!!.toByteArray(Charsets.ISO_8859_1)
            decodedStrings[idx] = decodeUtf8((state[0] as Cipher).doFinal(data))
        }
        return decodedStrings[idx]!!
    }

    /**
     * Passes writeKey without its low byte, and that byte separately; writeKey 0x1234 gives 0x12
     * and 0x34.
     */
    fun write(encoder: Encoder, seed: Long, value: Settings) {
        val internalSeed = seed xor seedKey
        val writeKey = internalSeed xor 0x5366f99a0901L
        val desc = descriptor

        encoder.beginStructure(desc).let { output ->
            Settings.writeSelf(
                value, output, writeKey ushr 8,
                (writeKey shl 56 ushr 56).toByte(), desc
            )
            output.endStructure(desc)
        }
    }

    override fun serialize(encoder: Encoder, value: Settings) =
        write(encoder, seedKey xor 0x702d27bc30edL xor 0x5a786da8eaf9L, value)

    override fun deserialize(decoder: Decoder) =
        read(decoder, seedKey xor 0x2461219a41fbL xor 0x4c8fadf7314L)

    fun read(decoder: Decoder, seed: Long): Settings {
        val internalSeed = seed xor seedKey
        // The derived key is split into the parts handed on to the Settings constructor
        val partsKey = internalSeed xor 0x13966fd316feL
        val keyPart = (partsKey ushr 32).toInt()
        val middle = (partsKey shl 32 ushr 48).toInt().toChar()
        val low = (partsKey shl 48 ushr 48).toInt().toShort()
        var name: String? = null
        var tier: Tier? = null
        // Bit 0x1 records that the name was read and 0x2 that the tier was; the mask is passed as
        // the first Settings argument.
        var seen = 0

        val session = SessionIds.current()
        val desc = descriptor

        val input = decoder.beginStructure(desc)
        var doDecode: Boolean
        // With a current session, or when the decoder reads elements in order, both elements are
        // read directly and seen becomes Int.MAX_VALUE. A negative internal seed then returns at
        // once, without ending the structure.
        if (session != null || input.decodeSequentially()) {
            name = input.decodeStringElement(desc, 0)
            tier = input.decodeSerializableElement(desc, 1, TierSerializer(), tier)
            seen = Int.MAX_VALUE
            if (internalSeed < 0L) {
                return Settings(seen, keyPart, name, tier, middle, low, null)
            }
            doDecode = session != null
        } else {
            doDecode = true
        }

        while (true) {
            // Ending the structure stops the loop only for a positive internal seed; otherwise
            // decoding resumes.
            if (!doDecode) {
                input.endStructure(desc)
                if (internalSeed > 0L) break
                doDecode = true
            } else {
                val index = input.decodeElementIndex(desc)
                when (index) {
                    -1 -> {
                        doDecode = false
                    }

                    0 -> {
                        name = input.decodeStringElement(desc, 0)
                        seen = seen or 0x1
                        // With a session and a non-negative internal seed, the tier is read
                        // straight after the name.
                        if (internalSeed >= 0L && session != null) {
                            tier = input.decodeSerializableElement(desc, 1, TierSerializer(), tier)
                            seen = seen or 0x2
                        }
                        // With a session, a single element ends decoding; without one, the loop
                        // keeps asking for indices until -1.
                        doDecode = session == null
                    }

                    1 -> {
                        tier = input.decodeSerializableElement(
                            desc,
                            1, TierSerializer(), tier
                        )
                        seen = seen or 0x2
                        doDecode = session == null
                    }

                    else -> {
                        throw UnknownFieldException(index)
                    }
                }
            }
        }
        return Settings(seen, keyPart, name, tier, middle, low, null)
    }

    /**
     * The order matches the element indices: the string serializer for 0 and the Tier serializer
     * for 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, TierSerializer())
}
