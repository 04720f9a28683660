/*
 * Holds the parts of an encrypted payload (a numeric id, key, IV, salt and data byte arrays, an
 * optional MAC and an optional size) and converts them to and from a nested sequence structure.
 * Nearly every method takes a seed, XORs it with the class constant key, and derives both its
 * per-call keys and its helper lookups from the result. Each helper comes from
 * ArgBoxer.resolveDirect and is invoked reflectively, and any InvocationTargetException is
 * unwrapped so the helper's own exception reaches the caller. wrap turns an arbitrary object into
 * a Source and hands it to the private parsing constructor, while compile builds the outer and
 * inner Context sequences in the order the parser reads them. SessionFlags.current() is read in
 * parsing, wrapping and building, and a non-null value sends each of them down shortcut branches.
 */
package org.b.secure;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.braretro.common.Constants;
import org.args.ArgBoxer;
import org.braretro.encoding.ByteValue;
import org.args.ConstantTable;
import org.args.Context;
import org.args.FieldValue;
import org.args.Handle;
import org.args.Handler;
import org.args.Message;
import org.args.Option;
import org.args.Source;
import org.braretro.encoding.TaggedValue;

/**
 * Extends Handler; every field is final and set once by one of the three constructors, so an
 * instance does not change after construction.
 */
public class EncryptedBlob extends Handler
{
  /**
   * Set to 0 by the first public constructor and 1 by the second; a parsed blob takes the int
   * value of its version element.
   */
  private final int variant;
  private final long baseId;
  private final byte[] keyBlock;
  private final byte[] ivBlock;
  private final byte[] saltBlock;
  private final byte[] dataBlock;
  private final byte[] macBlock;
  /**
   * -1 marks a blob without a size; the first constructor and the parser's five-element case set
   * it, and compile writes the size only when it is zero or more.
   */
  private final long size;

  /**
   * Computed once from ConstantTable; every method XORs its incoming seed, or the seed assembled
   * from its parts, with this value to form the working seed behind all derived keys and helper
   * lookups.
   */
  private static final long key = ConstantTable.combine(-4892257562171658256L, 2289707402273637930L, null).advance(83425065437070L);
  /**
   * Encrypted entries filled by the static initialiser; decryptString decrypts them one index at a
   * time, on request.
   */
  private static final String[] stringTable;
  /**
   * Parallel to the table; holds each decrypted entry after its first request so later lookups
   * skip DES entirely.
   */
  private static final String[] stringCache;
  /**
   * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV triple, so each thread
   * reuses its own cipher objects in decryptString.
   */
  private static final Map threadParams = new HashMap<>(13);

  // Decrypts the string table with a DES key derived from the class key.
  static
  {
    try {
      // The DES key bytes come from this derived seed, not from key itself.
      long seed = key ^ 0x5aeac60c05abL;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      // Big-endian split: byte i is (seed << 8i) >>> 56, e.g. seed 0x0102030405060708 gives the
      // bytes 01 02 03 04 05 06 07 08.
      keyBytes[0] = (byte) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (seed << i * 8 >>> 56);
      }
      // CBC mode with an IV of eight zero bytes; each chunk is decrypted by its own doFinal call,
      // which also returns the cipher to its initialised state for the next chunk.
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] table = new String[4];
      int count = 0;
      String data = "";
      int length = ""
              .length();
      char chunk = '8';
      int offset = -1;
      // Each pass decrypts chunk characters starting just after the current length character,
      // stores the interned result, then reads the next chunk's length from the character that
      // follows; offset starts at -1 so the first increment lands on 0.
      while (true) {
        offset++;
        // ISO-8859-1 maps each char below 256 to exactly one byte, so the string carries the
        // ciphertext bytes unchanged.
        String value = decodeUtf8(cipher.doFinal(data.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
        table[count++] = value;
        if ((offset += chunk) >= length) {
          break;
        }
        chunk = data.charAt(offset);
      }
      // A second packed run keeps filling the same table from the current count, so together the
      // two runs must not supply more entries than the four-slot table holds.
      String packed = "";
      int packedLength = ""
              .length();
      char chunkLength = '(';
      int position = -1;
      while (true) {
        position++;
        String value = decodeUtf8(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
        table[count++] = value;
        if ((position += chunkLength) >= packedLength) {
          break;
        }
        chunkLength = packed.charAt(position);
      }
      stringTable = table;
      stringCache = new String[4];
    } catch (Throwable thrown) {
      // Any failure, including checked crypto exceptions, leaves the initialiser unwrapped through
      // rethrow, so class initialisation fails.
      throw rethrow(thrown);
    }
  }

  /**
   * Builds a variant 0 blob without a size. The seed is assembled from three parts: seedHigh fills
   * bits 48-63, seedMid bits 32-47 and seedLow bits 0-31, and the result is XORed with key; e.g.
   * 0x0001, 0x0002 and 0x00000003 give 0x0001000200000003 before the XOR. Each array goes through
   * the method resolved for this seed, and the array it returns is stored.
   */
  public EncryptedBlob(short seedHigh, long baseId, char seedMid, byte[] keyBlock, int seedLow, byte[] ivBlock, byte[] saltBlock, byte[] dataBlock, byte[] macBlock) throws Throwable
  {
    // The << 32 >>> 32 on seedLow clears the sign extension of a negative int so it cannot spill
    // into the upper bits; the shifts on seedHigh and seedMid likewise keep only their 16 bits.
    long seed = ((long) seedHigh << 48 | (long) seedMid << 48 >>> 16 | (long) seedLow << 32 >>> 32) ^ key;
    long cloneKey = seed ^ 0x5a42ccbaf4b6L;
    this.variant = 0;
    this.baseId = baseId;
    // The same lookup and key serve all five arrays, handled one at a time in field order.
    Object[] args = ArgBoxer.pack(cloneKey, keyBlock);
    Method method = ArgBoxer.resolveDirect(-1074587276679410435L, seed);
    byte[] copy;
    try {
      copy = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      // Unwrapping here lets the helper's own exception reach the caller instead of a reflective
      // wrapper; the same pattern follows every reflective call in this class.
      throw e.getTargetException();
    }
    this.keyBlock = copy;
    args = ArgBoxer.pack(cloneKey, ivBlock);
    method = ArgBoxer.resolveDirect(-1074587276679410435L, seed);
    try {
      copy = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    this.ivBlock = copy;
    args = ArgBoxer.pack(cloneKey, saltBlock);
    method = ArgBoxer.resolveDirect(-1074587276679410435L, seed);
    try {
      copy = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    this.saltBlock = copy;
    args = ArgBoxer.pack(cloneKey, dataBlock);
    method = ArgBoxer.resolveDirect(-1074587276679410435L, seed);
    try {
      copy = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    this.dataBlock = copy;
    args = ArgBoxer.pack(cloneKey, macBlock);
    method = ArgBoxer.resolveDirect(-1074587276679410435L, seed);
    try {
      copy = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    this.macBlock = copy;
    this.size = -1L;
  }

  /**
   * Builds a variant 1 blob with an explicit size. seedHigh supplies the top byte and seedLow the
   * low 56 bits, e.g. 0x12 and 0xFF00000000000034 give 0x1200000000000034 before the XOR with key;
   * the top byte of seedLow is dropped by << 8 >>> 8.
   */
  public EncryptedBlob(long baseId, byte[] keyBlock, byte[] ivBlock, byte[] saltBlock, byte[] dataBlock, byte[] macBlock, byte seedHigh, long size, long seedLow) throws Throwable
  {
    long seed = ((long) seedHigh << 56 | seedLow << 8 >>> 8) ^ key;
    long cloneKey = seed ^ 0x105d72952ccL;
    this.variant = 1;
    this.baseId = baseId;
    // Uses a different lookup id and XOR constant from the other public constructor, with the same
    // per-array order.
    Object[] args = ArgBoxer.pack(cloneKey, keyBlock);
    Method method = ArgBoxer.resolveDirect(6299436193902570119L, seed);
    byte[] copy;
    try {
      copy = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    this.keyBlock = copy;
    args = ArgBoxer.pack(cloneKey, ivBlock);
    method = ArgBoxer.resolveDirect(6299436193902570119L, seed);
    try {
      copy = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    this.ivBlock = copy;
    args = ArgBoxer.pack(cloneKey, saltBlock);
    method = ArgBoxer.resolveDirect(6299436193902570119L, seed);
    try {
      copy = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    this.saltBlock = copy;
    args = ArgBoxer.pack(cloneKey, dataBlock);
    method = ArgBoxer.resolveDirect(6299436193902570119L, seed);
    try {
      copy = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    this.dataBlock = copy;
    args = ArgBoxer.pack(cloneKey, macBlock);
    method = ArgBoxer.resolveDirect(6299436193902570119L, seed);
    try {
      copy = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    this.macBlock = copy;
    // Stored as given, so a negative argument makes compile treat the blob as sizeless.
    this.size = size;
  }

  /**
   * Parses a Source built by wrap. When the seed is positive and no session flag is set, outer
   * element 0 is a version, element 1 is a nested sequence holding id, key, IV, salt and data,
   * plus a tagged size in the six-element form, and an optional outer element 2 is a tagged MAC.
   * Any other shape raises IllegalArgumentException with a message from decryptString.
   */
  private EncryptedBlob(long seedKey, Source source) throws Throwable
  {
    // Every key below is this working seed XORed with its own constant, so changing seedKey
    // changes all of them at once.
    long seed = key ^ seedKey;
    long hasValueKey = seed ^ 0x294841b90c62L;
    long sequenceKey = seed ^ 0x27582a552768L;
    long sizeKey = seed ^ 0x3294dcdf40e0L;
    long longValueKey = seed ^ 0x37db6ebbc119L;
    long taggedIntegerKey = seed ^ 0x28357f975e11L;
    long taggedOctetsKey = seed ^ 0x1979c76eff2dL;
    long indexKey = seed ^ 0x5c77e7be85d8L;
    long cloneKey = seed ^ 0x5d12435dbedeL;
    long integerKey = seed ^ 0x645bcd4416a0L;
    long intValueKey = seed ^ 0x34d8acb7c9e4L;
    long octetsKey = seed ^ 0x37acb552f0ecL;
    // The octets key is split because that helper takes it as three arguments; e.g.
    // 0x0000AAAABBBBCCCC yields 0x0000AAAA, 0xBBBB and 0xCCCC.
    int octetsKeyHigh = (int) (octetsKey >>> 32);
    int octetsKeyMid = (int) (octetsKey << 32 >>> 48);
    int octetsKeyLow = (int) (octetsKey << 48 >>> 48);
    long taggedKey = seed ^ 0x3dafa8edf892L;
    // Read once and tested at many branches below, so every check within one parse sees the same
    // value.
    String flag = SessionFlags.current();

    // Outer element 0 is converted to a FieldValue and used as the version.
    Object[] args = ArgBoxer.pack(indexKey, 0);
    Method method = ArgBoxer.resolveDirect(-5112149730197140227L, seed);
    Object firstElement;
    try {
      firstElement = method.invoke(source, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack(integerKey, firstElement);
    method = ArgBoxer.resolveDirect(-4686911138788524671L, seed);
    FieldValue version;
    try {
      version = (FieldValue) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    int variantValue = 0;
    Source body;
    // The version decides whether the fields follow directly or sit in a nested sequence.
    header: {
      int count;
      checked: {
        args = ArgBoxer.pack(hasValueKey, Constants.FIRST_VERSION);
        method = ArgBoxer.resolveDirect(-5185728155591283046L, seed);
        try {
          // The version passes if it matches FIRST_VERSION or, failing that, SECOND_VERSION; count
          // holds the match as 1 or 0 before it is reused for the sequence size.
          count = ((Boolean) method.invoke(version, args)).booleanValue() ? 1 : 0;
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (flag != null) {
          break checked;
        }
        if (count == 0) {
          args = ArgBoxer.pack(hasValueKey, Constants.SECOND_VERSION);
          method = ArgBoxer.resolveDirect(-5185728155591283046L, seed);
          try {
            count = ((Boolean) method.invoke(version, args)).booleanValue() ? 1 : 0;
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (flag != null) {
            break checked;
          }
          if (count == 0) {
            throw new IllegalArgumentException(decryptString(27972, 0x52716eac646a3da7L ^ seed));
          }
        }
        args = ArgBoxer.packKey(intValueKey);
        method = ArgBoxer.resolveDirect(-4922593911282223635L, seed);
        try {
          // The version's int value becomes the variant.
          variantValue = (Integer) method.invoke(version, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object sizeObject = source;
        // With a non-negative seed and no flag, count is replaced by the size of the outer
        // sequence.
        if (seed >= 0L) {
          if (flag != null) {
            body = source;
            break header;
          }
          args = ArgBoxer.packKey(sizeKey);
          method = ArgBoxer.resolveDirect(-4730500980311537920L, seed);
          try {
            sizeObject = method.invoke(source, args);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        count = (Integer) sizeObject;
      }
      // Two outer elements mean version plus body and three mean a MAC follows; any other size is
      // rejected.
      if (count != 2) {
        if (flag != null) {
          body = source;
          break header;
        }
        args = ArgBoxer.packKey(sizeKey);
        method = ArgBoxer.resolveDirect(-4730500980311537920L, seed);
        int sourceSize;
        try {
          sourceSize = (Integer) method.invoke(source, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (sourceSize != 3) {
          throw new IllegalArgumentException(decryptString(3299, 0x1d5c0161d665dc03L ^ seed));
        }
      }
      // Outer element 1 becomes a Source of its own, and that body supplies every field read
      // below.
      args = ArgBoxer.pack(indexKey, 1);
      method = ArgBoxer.resolveDirect(-5112149730197140227L, seed);
      Object nested;
      try {
        nested = method.invoke(source, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = ArgBoxer.pack(nested, sequenceKey);
      method = ArgBoxer.resolveDirect(-5165817254481307408L, seed);
      try {
        body = (Source) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }

    long baseIdValue;
    byte[] keyValue;
    byte[] ivValue;
    byte[] saltValue;
    byte[] dataValue;
    // Starts at 0 and is overwritten by either the tagged size or -1 in the checks after the data
    // field.
    long sizeValue = 0L;
    byte[] macValue;

    // Body element 0 is converted to an integer value and read as a long for the id.
    args = ArgBoxer.pack(indexKey, 0);
    method = ArgBoxer.resolveDirect(-5112149730197140227L, seed);
    Object element;
    try {
      element = method.invoke(body, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack(integerKey, element);
    method = ArgBoxer.resolveDirect(-4686911138788524671L, seed);
    Object idValue;
    try {
      idValue = method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.packKey(longValueKey);
    method = ArgBoxer.resolveDirect(-5132510442384365896L, seed);
    try {
      baseIdValue = (Long) method.invoke(idValue, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    Object octets;
    byte[] bytes;

    // Elements 1 to 4 are each converted to an octet value, read as a byte array and passed
    // through the method resolved with cloneKey; the order key, IV, salt, data matches the order
    // compile writes them.
    args = ArgBoxer.pack(indexKey, 1);
    method = ArgBoxer.resolveDirect(-5112149730197140227L, seed);
    try {
      element = method.invoke(body, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    // The three octets key parts come first and the element last.
    args = ArgBoxer.pack(octetsKeyHigh, (short) octetsKeyMid, (short) octetsKeyLow, element);
    method = ArgBoxer.resolveDirect(-5140921664275728556L, seed);
    try {
      octets = method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack();
    method = ArgBoxer.resolveDirect(-4684601449695386774L, seed);
    try {
      bytes = (byte[]) method.invoke(octets, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack(cloneKey, bytes);
    method = ArgBoxer.resolveDirect(-4936424852560427371L, seed);
    try {
      keyValue = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    args = ArgBoxer.pack(indexKey, 2);
    method = ArgBoxer.resolveDirect(-5112149730197140227L, seed);
    try {
      element = method.invoke(body, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack(octetsKeyHigh, (short) octetsKeyMid, (short) octetsKeyLow, element);
    method = ArgBoxer.resolveDirect(-5140921664275728556L, seed);
    try {
      octets = method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack();
    method = ArgBoxer.resolveDirect(-4684601449695386774L, seed);
    try {
      bytes = (byte[]) method.invoke(octets, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack(cloneKey, bytes);
    method = ArgBoxer.resolveDirect(-4936424852560427371L, seed);
    try {
      ivValue = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    args = ArgBoxer.pack(indexKey, 3);
    method = ArgBoxer.resolveDirect(-5112149730197140227L, seed);
    try {
      element = method.invoke(body, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack(octetsKeyHigh, (short) octetsKeyMid, (short) octetsKeyLow, element);
    method = ArgBoxer.resolveDirect(-5140921664275728556L, seed);
    try {
      octets = method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack();
    method = ArgBoxer.resolveDirect(-4684601449695386774L, seed);
    try {
      bytes = (byte[]) method.invoke(octets, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack(cloneKey, bytes);
    method = ArgBoxer.resolveDirect(-4936424852560427371L, seed);
    try {
      saltValue = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    args = ArgBoxer.pack(indexKey, 4);
    method = ArgBoxer.resolveDirect(-5112149730197140227L, seed);
    try {
      element = method.invoke(body, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack(octetsKeyHigh, (short) octetsKeyMid, (short) octetsKeyLow, element);
    method = ArgBoxer.resolveDirect(-5140921664275728556L, seed);
    try {
      octets = method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack();
    method = ArgBoxer.resolveDirect(-4684601449695386774L, seed);
    try {
      bytes = (byte[]) method.invoke(octets, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    args = ArgBoxer.pack(cloneKey, bytes);
    method = ArgBoxer.resolveDirect(-4936424852560427371L, seed);
    try {
      dataValue = (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    Object outcome;
    macSection: {
      outerCount: {
        int count;
        int expected;
        checked: {
          tail: {
            // The body size selects the form: six elements carry a size, five do not, and anything
            // else is rejected.
            args = ArgBoxer.packKey(sizeKey);
            method = ArgBoxer.resolveDirect(-4730500980311537920L, seed);
            try {
              count = (Integer) method.invoke(body, args);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            expected = 6;
            if (seed <= 0L || flag != null) {
              break checked;
            }
            if (count != expected) {
              break tail;
            }
            // the sixth element carries the size as a tagged value
            args = ArgBoxer.pack(indexKey, 5);
            method = ArgBoxer.resolveDirect(-5112149730197140227L, seed);
            Object sixth;
            try {
              sixth = method.invoke(body, args);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            args = ArgBoxer.pack(taggedKey, sixth);
            method = ArgBoxer.resolveDirect(-5167141894747474723L, seed);
            TaggedValue tagged;
            try {
              tagged = (TaggedValue) method.invoke(null, args);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            outcome = flag;
            if (seed > 0L) {
              if (outcome == null) {
                args = ArgBoxer.pack();
                method = ArgBoxer.resolveDirect(-4696268380592622864L, seed);
                int tagNo;
                try {
                  tagNo = (Integer) method.invoke(tagged, args);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                // Only tag number 0 is accepted for the size, the tag compile writes.
                if (tagNo != 0) {
                  throw new IllegalArgumentException(decryptString(10176, 0x56f855adfdccf721L ^ seed));
                }
                // The false here mirrors the false that compile passes as the first Option
                // argument for the size, while the MAC uses true on both sides.
                args = ArgBoxer.pack(tagged, taggedIntegerKey, false);
                method = ArgBoxer.resolveDirect(-5143589003702391246L, seed);
                Object sizeHolder;
                try {
                  sizeHolder = method.invoke(null, args);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                args = ArgBoxer.packKey(longValueKey);
                method = ArgBoxer.resolveDirect(-5132510442384365896L, seed);
                try {
                  sizeValue = (Long) method.invoke(sizeHolder, args);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
              }
              outcome = flag;
            }
            if (seed <= 0L) {
              break macSection;
            }
            if (outcome == null) {
              break outerCount;
            }
          }
          // Reached when the body did not have six elements; the size is read again and compared
          // against five.
          args = ArgBoxer.packKey(sizeKey);
          method = ArgBoxer.resolveDirect(-4730500980311537920L, seed);
          try {
            count = (Integer) method.invoke(body, args);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          expected = 5;
        }
        // A five-element body carries no size, recorded as -1.
        if (count == expected) {
          sizeValue = -1L;
          outcome = flag;
          if (seed < 0L) {
            break macSection;
          }
          if (outcome == null) {
            break outerCount;
          }
        }
        // The body size matched neither accepted form.
        throw new IllegalArgumentException(decryptString(1218, 0x538cfd27d5cc5420L ^ seed));
      }
      // Once the body is accepted, outcome holds the outer sequence size, which decides below
      // whether a MAC is present.
      args = ArgBoxer.packKey(sizeKey);
      method = ArgBoxer.resolveDirect(-4730500980311537920L, seed);
      try {
        outcome = method.invoke(source, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }

    int outerSize = (Integer) outcome;
    // a third element of the outer sequence holds the mac
    macRead: {
      // Outer element 2 must be tagged; its content is read with true, matching the Option compile
      // builds for the MAC, then converted to bytes and passed through the cloneKey method like
      // the other arrays.
      if (outerSize == 3) {
        args = ArgBoxer.pack(indexKey, 2);
        method = ArgBoxer.resolveDirect(-5112149730197140227L, seed);
        Object third;
        try {
          third = method.invoke(source, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        args = ArgBoxer.pack(taggedKey, third);
        method = ArgBoxer.resolveDirect(-5167141894747474723L, seed);
        Object taggedMac;
        try {
          taggedMac = method.invoke(null, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        args = ArgBoxer.pack(taggedMac, true, taggedOctetsKey);
        method = ArgBoxer.resolveDirect(-4918151443624722089L, seed);
        Object macOctets;
        try {
          macOctets = method.invoke(null, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        args = ArgBoxer.pack();
        method = ArgBoxer.resolveDirect(-4684601449695386774L, seed);
        try {
          bytes = (byte[]) method.invoke(macOctets, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        args = ArgBoxer.pack(cloneKey, bytes);
        method = ArgBoxer.resolveDirect(-4936424852560427371L, seed);
        try {
          macValue = (byte[]) method.invoke(null, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (flag == null) {
          break macRead;
        }
      }
      // Without a third outer element, or with a session flag set, the blob has no MAC and the
      // field stays null.
      macValue = null;
    }

    // Fields are assigned only after every read has succeeded, so a failed parse throws before any
    // of them is set.
    this.variant = variantValue;
    this.baseId = baseIdValue;
    this.keyBlock = keyValue;
    this.ivBlock = ivValue;
    this.saltBlock = saltValue;
    this.dataBlock = dataValue;
    this.macBlock = macValue;
    this.size = sizeValue;
  }

  /**
   * Converts object into a blob. With no session flag set, an existing EncryptedBlob is returned
   * as is; null yields null, and anything else is turned into a Source by a resolved helper and
   * parsed by the private constructor with a key derived from seedKey.
   */
  public static EncryptedBlob wrap(long seedKey, Object object) throws Throwable {
    long seed = key ^ seedKey;
    long sequenceKey = seed ^ 0x5a3b9bdfb761L;
    long constructorKey = seed ^ 0x7a965ee7cbddL;
    String flag = SessionFlags.current();
    if (flag == null && object instanceof EncryptedBlob) {
      return (EncryptedBlob) object;
    }
    try {
      if (object != null) {
        Object[] args = ArgBoxer.pack(object, sequenceKey);
        Method method = ArgBoxer.resolveDirect(2902053121016744185L, seed);
        Source source;
        try {
          source = (Source) method.invoke(null, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        return new EncryptedBlob(constructorKey, source);
      }
      return null;
    } catch (IllegalArgumentException e) {
      // IllegalArgumentException from the parse is rethrown unchanged through passThrough; other
      // Throwables propagate through the throws clause.
      throw passThrough(e);
    }
  }

  public int getVariant() {
    return this.variant;
  }

  public long getBaseId() {
    return this.baseId;
  }

  /**
   * Returns -1 when the blob carries no size.
   */
  public long getSize() {
    return this.size;
  }

  /**
   * Each block accessor forms the working seed from its argument, derives a key with its own XOR
   * constant, and returns whatever the resolved helper produces from the stored array.
   */
  public byte[] getKeyBlock(long seedKey) throws Throwable {
    long seed = key ^ seedKey;
    Object[] args = ArgBoxer.pack(seed ^ 0x53c00a548f85L, this.keyBlock);
    Method method = ArgBoxer.resolveDirect(-8492305576784496690L, seed);
    try {
      return (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  /**
   * Takes the seed in three parts: seedHigh fills bits 48-63, the 32 bits of seedMid fill bits
   * 16-47 and the low 16 bits of seedLow fill bits 0-15; e.g. 0x0001, 0x00020003 and 0x0004 give
   * 0x0001000200030004 before the XOR with key.
   */
  public byte[] decodeIvBlock(short seedHigh, int seedMid, int seedLow) throws Throwable {
    long seed = ((long) seedHigh << 48 | (long) seedMid << 32 >>> 16 | (long) seedLow << 48 >>> 48) ^ key;
    Object[] args = ArgBoxer.pack(seed ^ 0x67b9743c64e8L, this.ivBlock);
    Method method = ArgBoxer.resolveDirect(7009977524609883299L, seed);
    try {
      return (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  /**
   * Same scheme as getKeyBlock, with its own XOR constant and lookup id.
   */
  public byte[] getSaltBlock(long seedKey) throws Throwable {
    long seed = key ^ seedKey;
    Object[] args = ArgBoxer.pack(seed ^ 0x324bf14911a1L, this.saltBlock);
    Method method = ArgBoxer.resolveDirect(1441473597576931818L, seed);
    try {
      return (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  public byte[] getDataBlock(long seedKey) throws Throwable {
    long seed = key ^ seedKey;
    Object[] args = ArgBoxer.pack(seed ^ 0x15f2e7f519f4L, this.dataBlock);
    Method method = ArgBoxer.resolveDirect(2041259969731453375L, seed);
    try {
      return (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  /**
   * For a blob parsed without a MAC the stored field is null, and that null is what the helper
   * receives.
   */
  public byte[] getMacBlock(long seedKey) throws Throwable {
    long seed = key ^ seedKey;
    Object[] args = ArgBoxer.pack(seed ^ 0x1d228b2c222fL, this.macBlock);
    Method method = ArgBoxer.resolveDirect(2850510218642086500L, seed);
    try {
      return (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  /**
   * Builds the message in the layout the private constructor parses: an outer sequence with a
   * version integer, the inner sequence and a tagged MAC. Unlike the other methods, it uses the
   * seed argument directly, without an XOR with key. Any Throwable is rethrown unwrapped through
   * rethrow, so no checked exceptions are declared.
   */
  public Message compile(long seed) {
    try {
      long tagKey = seed ^ 0x593a416689f1L;
      long sequenceKey = seed ^ 0x1fefb590a64dL;
      long addKey = seed ^ 0x312528bcf10cL;
      long integerKey = seed ^ 0x19abbe93cf5eL;
      long octetsKey = seed ^ 0x68d107cba52cL;
      int octetsKeyHigh = (int) (octetsKey >>> 32);
      int octetsKeyMid = (int) (octetsKey << 32 >>> 48);
      int octetsKeyLow = (int) (octetsKey << 48 >>> 48);
      String flag = SessionFlags.current();
      Context outer = new Context();
      Object[] args;
      Method method;
      // The version is 1 when a size will be written and 0 otherwise; with a non-positive seed no
      // version is added at all.
      if (seed > 0L) {
        if (flag == null && this.size >= 0L) {
          args = ArgBoxer.pack(new FieldValue(1L, integerKey), addKey);
        } else {
          args = ArgBoxer.pack(new FieldValue(0L, integerKey), addKey);
        }
        method = ArgBoxer.resolveDirect(6646110203297922674L, seed);
        try {
          method.invoke(outer, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }

      // Inner fields go in parse order: id, key, IV, salt, data, then the optional size.
      Context inner = new Context();
      args = ArgBoxer.pack(new FieldValue(this.baseId, integerKey), addKey);
      method = ArgBoxer.resolveDirect(6646110203297922674L, seed);
      try {
        method.invoke(inner, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // ByteValue takes the split octets key around the array, in the order high, array, mid, low.
      args = ArgBoxer.pack(new ByteValue(octetsKeyHigh, this.keyBlock, octetsKeyMid, octetsKeyLow), addKey);
      method = ArgBoxer.resolveDirect(6646110203297922674L, seed);
      try {
        method.invoke(inner, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = ArgBoxer.pack(new ByteValue(octetsKeyHigh, this.ivBlock, octetsKeyMid, octetsKeyLow), addKey);
      method = ArgBoxer.resolveDirect(6646110203297922674L, seed);
      try {
        method.invoke(inner, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = ArgBoxer.pack(new ByteValue(octetsKeyHigh, this.saltBlock, octetsKeyMid, octetsKeyLow), addKey);
      method = ArgBoxer.resolveDirect(6646110203297922674L, seed);
      try {
        method.invoke(inner, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = ArgBoxer.pack(new ByteValue(octetsKeyHigh, this.dataBlock, octetsKeyMid, octetsKeyLow), addKey);
      method = ArgBoxer.resolveDirect(6646110203297922674L, seed);
      try {
        method.invoke(inner, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // With a session flag set, neither the inner sequence nor the MAC is added, so outer holds
      // at most the version.
      if (flag == null) {
        if (seed >= 0L) {
          if (this.size >= 0L) {
            // A negative size marks a sizeless blob, so the field is left out and the inner
            // sequence has five elements instead of six.
            args = ArgBoxer.pack(new Option(false, 0, tagKey, new FieldValue(this.size, integerKey)), addKey);
            method = ArgBoxer.resolveDirect(6646110203297922674L, seed);
            try {
              method.invoke(inner, args);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          // Wrapping inner in a Handle with sequenceKey makes it a single element of outer.
          args = ArgBoxer.pack(new Handle(inner, sequenceKey), addKey);
          method = ArgBoxer.resolveDirect(6646110203297922674L, seed);
          try {
            method.invoke(outer, args);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        // The MAC goes into outer after the inner sequence, as tag 0 with true, and the parser
        // reads it back when the outer sequence has three elements.
        args = ArgBoxer.pack(new Option(true, 0, tagKey, new ByteValue(octetsKeyHigh, this.macBlock, octetsKeyMid, octetsKeyLow)), addKey);
        method = ArgBoxer.resolveDirect(6646110203297922674L, seed);
        try {
          method.invoke(outer, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }

      Handle message = new Handle(outer, sequenceKey);
      if (seed >= 0L && Handler.getHandlers() != null) {
        SessionFlags.set("");
      }
      return message;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Returns its argument unchanged, so wrap can write throw passThrough(e).
   */
  private static IllegalArgumentException passThrough(IllegalArgumentException e) {
    return e;
  }

  /**
   * Decodes one-, two- and three-byte UTF-8 sequences without validation: bytes below 0xC0 map
   * straight to chars, 0xC0-0xDF start a two-byte sequence and higher bytes a three-byte one. E.g.
   * C3 A9 gives (0x03 << 6) | 0x29 = U+00E9, and E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C =
   * U+20AC.
   */
  private static String decodeUtf8(byte[] bytes) {
    int count = 0;
    int length = bytes.length;
    // One char per byte is enough because no sequence yields more chars than bytes; count tracks
    // how many were written.
    char[] chars = new char[length];
    int i = 0;

    while (i < length) {
      int value = 0xFF & bytes[i];

      if (value < 192)
      {
        chars[(count++)] = ((char)value);
      } else if (value < 224)
      {
        int high = (char)(value & 0x1F) << 6;

        i++;

        chars[(count++)] = ((char)(high | (char)(bytes[i] & 0x3F)));
      } else if (i < length - 2)
      {
        int high = (char)(value & 0xF) << 12;

        i++;

        int middle = (char)(bytes[i] & 0x3F) << 6;

        i++;

        chars[(count++)] = ((char)(high | middle | (char)(bytes[i] & 0x3F)));
      }

      // Steps past the last byte consumed by the branch above.
      i++;
    }

    return new String(chars, 0, count);
  }

  // Decrypts one string table entry on first use and caches it.
  private static String decryptString(int id, long seed) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
  {
    // The entry index is recovered from id, the low 15 bits of seed and a fixed constant, so each
    // call site must pass the pair that yields its entry.
    int index = id ^ (int)(seed & 0x7FFF) ^ 0x6DCC;

    if (stringCache[index] == null) {
      Object[] cryptoParams;
      try {
        // Each thread id gets its own cipher triple, created on that thread's first decryption and
        // reused afterwards.
        Long threadId = Long.valueOf(Thread.currentThread().getId());
        cryptoParams = (Object[])threadParams.get(threadId);
        if (cryptoParams == null) {
          cryptoParams = new Object[3];
          cryptoParams[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
          cryptoParams[1] = SecretKeyFactory.getInstance("DES");
          cryptoParams[2] = new IvParameterSpec(new byte[8]);
          threadParams.put(threadId, cryptoParams);
        }
      } catch (Exception e) {
        throw new RuntimeException("", e);
      }
      // The same big-endian key derivation as the static initialiser, but from the caller's seed,
      // so each entry can use its own DES key.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(seed >>> 56);

      for (int i = 1; i < 8; i++)
      {
        keyBytes[i] = (byte)(seed << i * 8 >>> 56);
      }
      DESKeySpec spec = new DESKeySpec(keyBytes);
      SecretKey secretKey = ((SecretKeyFactory)cryptoParams[1]).generateSecret(spec);
      ((Cipher)cryptoParams[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cryptoParams[2]);
      byte[] encrypted = stringTable[index].getBytes("ISO-8859-1");
      // The cipher is re-initialised on every miss because the key may differ from entry to entry.
      stringCache[index] = decodeUtf8(((Cipher)cryptoParams[0]).doFinal(encrypted));
    }

    return stringCache[index];
  }

  /**
   * Throws the given Throwable, checked or not, without wrapping: the cast to T is erased and T is
   * inferred as unchecked at call sites, so callers need no throws clause. The RuntimeException
   * return type lets callers write throw rethrow(x) to satisfy the compiler, though the method
   * never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
