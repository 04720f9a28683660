/*
 * Serializes and deserializes OptionGroup values with kotlinx.serialization as a three-element
 * structure: a nullable string, a nullable list of strings and a nullable string. When the object
 * initializes, a DES/CBC cipher with a zero IV fills the strings table from length-prefixed
 * segments. The descriptor's serial name and element names then come from lookupString, which
 * decrypts a table entry under a caller-given key and caches the result. deserialize and serialize
 * derive keys from the shared key field and pass them to decodeWithKey and encodeWithKey, which
 * hand off to OptionGroup's constructor and writeSelf.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import org.args.ConstantTable

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    level = DeprecationLevel.HIDDEN
)
object OptionGroupSerializer : GeneratedSerializer<OptionGroup> {
    /**
     * Computed once; every other key in this object is this value xored with constants.
     */
    private val key: Long = ConstantTable.combine(1917281596753282500L, 251948236659788630L, null).advance(1524229219618L)
    /**
     * Maps a thread id to its own Cipher, SecretKeyFactory and IvParameterSpec, so a thread reuses
     * its objects across calls; entries are never removed.
     */
    private val threadCiphers = hashMapOf<Long, Array<Any>>()
    private val strings: Array<String?>
    /**
     * Seven slots, one per strings entry; a filled slot is returned without decrypting.
     */
    private val cache = arrayOfNulls<String>(7)
    override val descriptor: SerialDescriptor

    private fun lookupString(idx: Int, key: Long): String {
        // The slot is valid only in 0..6, the size of cache and strings.
        val actualIdx = idx xor ((key and 0x7fff).toInt()) xor 0x2526
        cache[actualIdx]?.let { return it }
        // One cipher set per thread, created on first use
        val ciphers = try {
            val threadId = Thread.currentThread().id
            threadCiphers.getOrPut(threadId) {
                arrayOf(
                    Cipher.getInstance("DES/CBC/PKCS5Padding"),
                    SecretKeyFactory.getInstance("DES"),
                    IvParameterSpec(ByteArray(8))
                )
            }
        } catch (e: Exception) {
            throw RuntimeException("", e)
        }
        // Big-endian layout: shl n then ushr 56 isolates one byte, so key 0x0102030405060708
        // yields bytes 01 through 08.
        val keyBytes = ByteArray(8).also { k ->
            k[0] = (key ushr 56).toByte()
            k[1] = (key shl 8 ushr 56).toByte()
            k[2] = (key shl 16 ushr 56).toByte()
            k[3] = (key shl 24 ushr 56).toByte()
            k[4] = (key shl 32 ushr 56).toByte()
            k[5] = (key shl 40 ushr 56).toByte()
            k[6] = (key shl 48 ushr 56).toByte()
            k[7] = (key shl 56 ushr 56).toByte()
        }
        (ciphers[0] as Cipher).init(Cipher.DECRYPT_MODE, (ciphers[1] as SecretKeyFactory).generateSecret(DESKeySpec(keyBytes)), ciphers[2] as IvParameterSpec)

        // ISO-8859-1 maps each char to exactly one byte, giving back the raw ciphertext.
        return bytesToString(
            (ciphers[0] as Cipher).doFinal ((strings[actualIdx]!!).toByteArray(charset("ISO-8859-1")))
        ).also { cache[actualIdx] = it }
    }
    init {
        // Decrypts the table below and is also xored into every key passed to lookupString in this
        // block.
        val initKey = key xor 0x142b34b9758L
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val keyFactory = SecretKeyFactory.getInstance("DES")
        val keyBytes = ByteArray(8)
        keyBytes[0] = (initKey ushr 56).toByte()
        for (i in 1 until 8)
            // Same byte layout as in lookupString; i = 1 takes bits 55 to 48.
            keyBytes[i] = (initKey shl i * 8 ushr 56).toByte()
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(DESKeySpec(keyBytes)), IvParameterSpec(ByteArray(8)))
        // Each encrypted block holds length-prefixed segments; the first segment length is given separately
        val s = arrayOfNulls<String>(7)
        var count = 0
        // Each pair is ciphertext and the length of its first segment. With 40, chars 0..39 form
        // one segment, char 40's code L gives the next length, and chars 41..40+L follow; count
        // carries across pairs.
        for ((data, firstLength) in arrayOf("" to '('.code, "" to ' '.code)) {
            var pos = 0
            var segmentLength = firstLength
            while (true) {
                val segment = data.substring(pos, pos + segmentLength)
                s[count++] = bytesToString(cipher.doFinal(segment.toByteArray(charset("ISO-8859-1")))).intern()
                pos += segmentLength
                if (pos >= data.length)
                    break
                segmentLength = data[pos].code
                pos++
            }
        }
        strings = s
        // Each addElement passes true, marking the element optional so decoding does not require
        // it.
        descriptor = PluginGeneratedSerialDescriptor(lookupString(8366, initKey xor 0x717b896f5969299f), this, 3).also {
            it.addElement(lookupString(21674, initKey xor 0x3785785e166b5d9c), true)
            it.addElement(lookupString(10387, initKey xor 0x6685da441370a1a6), true)
            it.addElement(lookupString(11178, initKey xor 0x7626fb42ca5aa29e), true)
        }
    }
    /**
     * Decodes UTF-8-style bytes: below 0xC0 is one char, 0xC0 to 0xDF leads two bytes, higher
     * leads three. For 0xC3 0xA9, (0x03 shl 6) or 0x29 gives 0xE9.
     */
    private fun bytesToString(bytes: ByteArray): String {
        var off = 0
        val chars = CharArray (bytes.size)
        var i = 0
        while (i < bytes.size) {
            val b1 = bytes[i].toInt() and 0xFF
            // @f:off
            when {
                b1 < 0xC0 -> chars [off++] = b1.toChar()
                b1 < 0xE0  -> chars [off++] = (((b1 and 0x1f) shl 6) or (bytes[++i].toInt() and 0x3f)).toChar()
                // When a lead byte of 0xE0 or above has fewer than two bytes after it, no char is
                // written for it.
                i < bytes.size - 2 ->
                    chars [off++] = (((b1 and 0xf) shl 12) or ((bytes[++i].toInt() and 0x3f) shl 6) or (bytes[++i].toInt() and 0x3f)).toChar()
            }
            // @f:on
            i++
        }
        // off counts the chars written, which can be fewer than bytes.size.
        return String(chars, 0, off)
    }
    override fun deserialize(decoder: Decoder): OptionGroup {
        val key = key xor 0x52fa407a8b8a xor 0x66f33ee0575
        return decodeWithKey(key, decoder)
    }
    fun decodeWithKey(seed: Long, decoder: Decoder): OptionGroup {
        val constructorKey = key xor seed xor 0x6cee5b629597
        val inputClass: SerialDescriptor = this.descriptor
        var seen = 0
        var label: String? = null
        var tags: List<String>? = null
        var note: String? = null
        val input: CompositeDecoder = decoder.beginStructure(inputClass)
        // Sequential mode reads all three elements in order, and Int.MAX_VALUE sets every presence
        // bit.
        if (input.decodeSequentially()) {
            label = input.decodeNullableSerializableElement(inputClass, 0, StringSerializer, label)
            tags = input.decodeNullableSerializableElement(inputClass, 1, (ArrayListSerializer(StringSerializer)), tags)
            note = input.decodeNullableSerializableElement(inputClass, 2, StringSerializer, note)
            seen = Int.MAX_VALUE
        } else {
            var readAll: Boolean = true
            while (readAll) {
                // seen is a presence mask: bit 0 label, bit 1 tags, bit 2 note; reading only label
                // and note gives 5.
                val index: Int = input.decodeElementIndex(inputClass)
                when (index) {
                    -1 -> readAll = false
                    0 -> {
                        label = input.decodeNullableSerializableElement(inputClass, 0, StringSerializer, label)
                        seen = seen or 1
                    }
                    1 -> {
                        tags = input.decodeNullableSerializableElement(inputClass, 1, (ArrayListSerializer(StringSerializer)), tags)
                        seen = seen or 2
                    }
                    2 -> {
                        note = input.decodeNullableSerializableElement(inputClass, 2, StringSerializer, note)
                        seen = seen or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Must follow the last element read.
        input.endStructure(inputClass)
        // Passes the presence mask and the derived constructorKey, with null as the final
        // argument.
        return OptionGroup(seen, label, constructorKey, tags, note, null)
    }
    override fun serialize(encoder: Encoder, value: OptionGroup) {
        val key = key xor 0x6b6465cfa9c xor 0x6349770caf05
        encodeWithKey(encoder, value, key)
    }
    fun encodeWithKey(encoder: Encoder, value: OptionGroup, seed: Long) {
        val writeKey = key xor seed xor 0x48aa5053dafc
        val outputClass: SerialDescriptor = this.descriptor
        val output = encoder.beginStructure(outputClass)
        // writeSelf writes the fields between beginStructure and endStructure, using the key
        // derived above.
        OptionGroup.writeSelf(value, output, outputClass, writeKey)
        output.endStructure(outputClass)
    }
    /**
     * Order matches element indexes 0, 1 and 2 in the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer.nullable, ArrayListSerializer(StringSerializer).nullable, StringSerializer.nullable)
}
