/*
 * Serializes and deserializes Endpoint through kotlinx.serialization as a structure with one
 * element, a list of LabeledRecord. The init block runs first: it DES-decrypts length-prefixed
 * chunks into decodedStrings, then builds the descriptor from names that get derives from those
 * entries. get decrypts an entry a second time with a key taken from its Long argument and caches
 * the result per slot. serialize and deserialize each pass a seed that, xored with key, yields a
 * per-call key that is forwarded to Endpoint.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto.model

import com.app.crypto.LabeledRecordSerializer
import com.app.crypto.LabeledRecord
import com.app.crypto.SessionIds
import java.util.HashMap
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import org.args.ConstantTable

@OptIn(InternalSerializationApi::class)
@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), level = DeprecationLevel.HIDDEN)
object EndpointSerializer : GeneratedSerializer<Endpoint> {
  /**
   * Base value for every seed and derived key in this object.
   */
  private val key: Long = ConstantTable.combine(7918412172271175500L, 574204850110236775L, null).advance(
      127539725175690L
      )

  // Per-thread cipher, key factory and IV used to decrypt the cached strings
  private val threadCiphers: MutableMap<Long, Array<Any?>> = HashMap(13)

  /**
   * Entries produced by the init loop, indexed by slot; get decrypts them again.
   */
  private val decodedStrings: Array<String?> = arrayOfNulls(5)

  /**
   * Plaintext per slot, filled lazily by get and reused on later calls.
   */
  private val stringCache: Array<String?> = arrayOfNulls(5)

  override val descriptor: SerialDescriptor

  /**
   * Decodes one-, two- and three-byte sequences into chars; for example 0xC3 0xA9 gives (3 shl 6)
   * or 41 = 233. Bytes below 192 map directly, and a three-byte lead with fewer than two following
   * bytes is dropped.
   */
  private fun decodeModifiedUtf8(bytes: ByteArray): String {
    var j = 0;
    var i = 0;
    val n = bytes.size;
    val chars = CharArray(n);
    while (i < n) {
      val c = bytes[i].toInt() and 255
      if (c < 192) {
        chars[j++] = c.toChar();
      } else if (c < 224) {
        chars[j++] = ((c and 31 shl 6) or (bytes[++i].toInt() and 63)).toChar();
      } else if (i < n - 2) {
        chars[j++] = ((c and 15 shl 12) or
            (bytes[++i].toInt() and 63 shl 6) or (bytes[++i].toInt() and 63)).toChar()
      }
      i++;
    }
    return String(chars, 0, j);
  }

  /**
   * One serializer, matching element 0 of the descriptor.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(ArrayListSerializer(
      LabeledRecordSerializer))

  /**
   * encodeValue xors the seed with key again, so key cancels and the local key depends only on the
   * two constants here.
   */
  override fun serialize(encoder: Encoder, value: Endpoint) =
      encodeValue(key xor 0x28a0f0a190faL xor
      0x207b2146753aL, encoder, value)

  /**
   * As in serialize, key cancels inside decodeValue.
   */
  override fun deserialize(decoder: Decoder): Endpoint = decodeValue(key xor 0x7cecf687e1ecL xor
      0x79c6cff56fceL, decoder)

  private fun encodeValue(
    seed: Long,
    encoder: Encoder,
    value: Endpoint,
  ) {
    val localKey = key xor seed
    // Forwarded to Endpoint.writeSelf between beginStructure and endStructure.
    val writeKey = localKey xor 0x3674d9a30ea9L

    val output = encoder.beginStructure(descriptor)
    Endpoint.writeSelf(value, output, writeKey, descriptor)
    output.endStructure(descriptor)
  }

  @Suppress("UNCHECKED_CAST")
  private fun decodeValue(seed: Long, decoder: Decoder): Endpoint {
    val localKey = key xor seed
    val createKey = localKey xor 0x4b245a5cdab8L
    // Splits createKey: top 32 bits, bits 16 to 31, low 16 bits; 0x0000000100020003 gives 1, 2 and
    // 3.
    val keyHigh = (createKey ushr 32).toInt()
    val keyMiddle = (createKey shl 32 ushr 48).toInt()
    val keyLow = (createKey shl 48 ushr 48).toInt()
    val marker = SessionIds.current()
    // Bit mask of elements read; bit 0 stands for items.
    var bitIndex = 0
    var items: List<LabeledRecord>? = null

    val input = decoder.beginStructure(descriptor)
    var sequential = false
    if (marker != null) {
      // Only reached when the marker is set: the list is read in order
      items = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(LabeledRecordSerializer), items)
      sequential = true
    } else if (input.decodeSequentially()) {
      try {
        items = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(
            LabeledRecordSerializer), items)
      } catch (e: UnknownFieldException) {
        throw e
      }
      sequential = true
    }
    var loop = !sequential
    var finish = true
    if (sequential) {
      // The sequential path marks every element as present.
      bitIndex = Int.MAX_VALUE
      if (localKey <= 0L) {
        // A non-positive key leaves the structure open
        finish = false
      } else if (marker != null) {
        loop = true
      }
    }
    if (loop) {
      read@ while (true) {
        // Reads indices until -1; any other index throws, and with a marker set the loop stops
        // after the first list.
        when (val index = input.decodeElementIndex(descriptor)) {
          0 -> {
            items = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(
                LabeledRecordSerializer), items)
            bitIndex = bitIndex or 1
            if (marker != null) break@read
          }
          -1 -> break@read
          else -> throw UnknownFieldException(index)
        }
      }
    }
    if (finish) {
      input.endStructure(descriptor)
    }

    // items stays null when element 0 never appears.
    return Endpoint(bitIndex, items, null, keyHigh, keyMiddle,
        keyLow.toShort());
  }

  init {
    // Seed for the DES key used to decrypt the stored chunks.
    val seed = key xor 0x1e15974db2a7L
    val cipher = Cipher.getInstance(
        "DES/CBC/PKCS5Padding")
    val factory = SecretKeyFactory.getInstance(
        "DES")
    // Big-endian bytes of seed: 0x0102030405060708 gives 01, 02 … 08.
    val keyBytes = ByteArray(8) { n ->
      (seed shl (n * 8) ushr 56).toByte()
    }
    val spec = DESKeySpec(keyBytes)
    val secretKey = factory.generateSecret(spec)
    // All-zero IV for CBC.
    cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(
        ByteArray(8)))
    val strings = decodedStrings
    var strIndex = 0
    var source = ""
    var len = source.length
    var chunkLen = 16
    var i = -1
    // Two encrypted segments are read one after the other; each chunk is prefixed by its length
    var secondSegment = false
    while (true) {
      // ++i skips the length character; starting at -1, the first chunk covers indices 0 to 15.
      val chunk = source.substring(++i, i + chunkLen)
      val decrypted = cipher.doFinal(
          chunk.toByteArray(
              Charsets.ISO_8859_1))
      val raw = decodeModifiedUtf8(decrypted).intern()
      strings[strIndex++] = raw
      i += chunkLen
      if (i < len) {
        // The character after a chunk holds the length of the next chunk.
        chunkLen = source[i].code
      } else if (!secondSegment) {
        // Resets position and chunk length for the second segment.
        source = ""
        len = source.length
        chunkLen = 16
        i = -1
        secondSegment = true
      } else {
        break
      }
    }
    // Serial name and the single element name come from get; the element is not optional.
    val descriptor0 = PluginGeneratedSerialDescriptor(get(5918,
        0x399911b9deb260c7L xor seed), this,
        1)
    descriptor0.addElement(get(28476,
        0x106c4439177618e3L xor seed), false)
    descriptor = descriptor0
  }

  // Decrypts and caches the string whose slot is derived from i and l
  private fun get(i: Int, l: Long): String {
    // Slot is i xored with the low 15 bits of l and a constant.
    val index = i xor (l and 0x7fffL).toInt() xor
        0x1456
    val existingValue = stringCache
    val currentElement = existingValue[index]

    if (currentElement == null) {
      val cachedEntry = try {
        // One cipher, factory and IV per thread id, created on first use.
        val threadId = Thread.currentThread().id
        val cached = threadCiphers[threadId]

        if (cached != null) {
          cached
        } else {
          val newArray = arrayOf<Any?>(
              Cipher.getInstance(
              "DES/CBC/PKCS5Padding"),
              SecretKeyFactory.getInstance("DES"),
              IvParameterSpec(
              ByteArray(8)))
          threadCiphers[threadId] = newArray
          newArray
        }
      } catch (e: Exception) {
        // Any lookup failure surfaces as a RuntimeException with an empty message.
        throw RuntimeException("", e)
      }
      // Same big-endian byte layout as in init, here taken from l.
      val keyBytes = ByteArray(8) { n ->
        (l shl (n * 8) ushr 56).toByte()
      }
      val spec = DESKeySpec(keyBytes)
      val secretKey = (cachedEntry[1] as SecretKeyFactory).generateSecret(spec)
      (cachedEntry[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, cachedEntry[2] as IvParameterSpec)
      val stringBytes = decodedStrings[index]!!.toByteArray(Charsets.ISO_8859_1)
      val finalBytes = (cachedEntry[0] as Cipher).doFinal(stringBytes)
      stringCache[index] = decodeModifiedUtf8(finalBytes)
    }

    return stringCache[index]!!
  }
}
