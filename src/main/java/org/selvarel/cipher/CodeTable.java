/*
 * Builds, during class initialisation, a read-only table of thirty-two CodeTable entries, each
 * pairing a number with a description, and lets callers look one up by the parts of its composite
 * key. The static block first turns two packed runs of DES ciphertext into the ES slot array, then
 * makes each description and key prefix through decrypt, which reads an ES slot and caches the
 * plain text in DS. Each key is made by a reflective call whose arguments follow getKey's
 * parameter order. getInstance rebuilds a key from the caller's parts in the same way and reads it
 * from BY_KEY.
 */
package org.selvarel.cipher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ArgBoxer;
import org.args.ConstantTable;

/**
 * The CodeTable type maps a composed lookup key to a fixed {code, description} pair.
 */
final public class CodeTable implements KeyedValue
{
  /**
   * Maps each composite key string to its entry; it is filled once in the static block and then
   * wrapped read-only, so it never changes after class initialisation.
   */
  static private final Map<String, CodeTable> BY_KEY;
  /**
   * The number and text for an entry are set only by the private constructor, so each instance is
   * immutable.
   */
  private final int    code;
  private final String description;
  /**
   * Base value that every key in this class is XORed against; it must be assigned before the
   * static block runs, which the textual order of these initialisers ensures.
   */
  static private final long     seed = ConstantTable.combine(8533027998396029203L, -7794367293924292374L, null).advance(218362549787282L);
  /**
   * Slot array of ciphertext strings filled by the static block; decrypt reads the slot whose
   * index it derives from its id and key.
   */
  static private final String[] ES;
  /**
   * Lazy cache of plain strings, parallel to ES; a slot stays null until decrypt first reads the
   * matching ES slot.
   */
  static private final String[] DS;
  /**
   * Raw map from thread id to an Object[3] of {Cipher, SecretKeyFactory, IvParameterSpec}, so each
   * thread reuses its own cipher objects.
   */
  static private final Map      cM;

  static
  {
    try
    {
      // seedKey is the DES key for the packed runs and the base for every decrypt key below;
      // argKey is split into three parts and passed along to the key builder.
      long seedKey = seed ^ 0x43835da017d2L;
      long argKey  = seedKey ^ 0xbeb8e8be92aL;
      // Splits argKey into its top 16 bits, next 16 bits and low 32 bits; for 0x123456789ABCDEF0
      // that gives high 0x1234, middle 0x5678 and low 0x9ABCDEF0.
      int  high    = (int) (argKey >>> 48);
      int  middle  = (int) (argKey << 16 >>> 48);
      int  low     = (int) (argKey << 32 >>> 32);
      // cM must exist before the first decrypt call below, because decrypt stores per-thread
      // cipher state in it.
      cM = new HashMap<>(13);
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      // the DES key is the big-endian byte form of the seed key
      byte[] keyBytes = new byte[8];
      // Writes seedKey as eight big-endian bytes: 0x0102030405060708 gives 01, 02, ... 08, because
      // shifting left by k*8 and then right by 56 isolates byte k counted from the top.
      keyBytes[0] = (byte) (seedKey >>> 56);
      for(int k = 1; k < 8; k++)
      {
        keyBytes[k] = (byte) (seedKey << k * 8 >>> 56);
      }
      // CBC with an all-zero IV, so each chunk is decrypted on its own without chaining to the
      // previous one.
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Holds forty-two slots; the two runs together must not produce more chunks than this, or
      // the count overflows the array.
      String[] decoded = new String[42];
      int count = 0;
      // each chunk is prefixed by the length of the following chunk
      String packed = "";
      int packedLength = ""
              .length();
      // The first chunk's length is the initial char value; every later length is read from the
      // packed text itself.
      char chunk = '(';
      int pos = -1;
      while(true)
      {
        // Steps past the length char, so the substring starts at the first byte of the chunk's
        // data.
        pos++;
        // ISO-8859-1 maps each char 0 to 255 to exactly one byte, so the string gives back the raw
        // ciphertext bytes; interning shares equal results.
        String value = decodeChars(cipher.doFinal(packed.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
        decoded[count++] = value;
        // pos now points at the next length char, or past the end when the run is exhausted.
        if( (pos += chunk) >= packedLength )
        {
          break;
        }
        // The char at pos is read as the next chunk length and skipped by the increment at the top
        // of the loop.
        chunk = packed.charAt(pos);
      }
      // A second run decoded the same way; count carries on, so its chunks fill the slots after
      // the first run's.
      String packedRest = "";
      int packedRestLength = ""
              .length();
      char restChunk = ' ';
      int restPos = -1;
      while(true)
      {
        restPos++;
        String value = decodeChars(cipher.doFinal(packedRest.substring(restPos, restPos + restChunk).getBytes("ISO-8859-1"))).intern();
        decoded[count++] = value;
        if( (restPos += restChunk) >= packedRestLength )
        {
          break;
        }
        restChunk = packedRest.charAt(restPos);
      }
      // ES must be assigned before decrypt runs, since decrypt reads CodeTable.ES.
      ES = decoded;
      // Created empty here, before the first decrypt call, which writes its results into it.
      DS = new String[42];
      Map map = new HashMap<>();
      Object[] args;
      Method   method;
      String   key;

      // Arguments follow getKey's order: prefix, first, high, second, third, fourth, fifth,
      // middle, low; with prefix "P" the key built from them would be "P321667202".
      args = ArgBoxer.box(decrypt(20353, 0x217d55bdf334a163L ^ seedKey), 32, (short) high, 16, 67, 20, 2, (short) middle, low);
      // The same id and seedKey are passed for every entry, so the same method is looked up each
      // time.
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        // Unwraps the reflective wrapper so the exception raised inside the invoked method reaches
        // the outer handler.
        throw ex.getTargetException();
      }
      // Entry codes run 1 to 32 in insertion order; if two keys came out equal, the later put
      // would replace the earlier entry.
      map.put(key, new CodeTable(1, decrypt(27924, 0x2f3afc81c45d03ecL ^ seedKey)));

      args = ArgBoxer.box(decrypt(32327, 0x5bb38f992bb890b0L ^ seedKey), 32, (short) high, 16, 67, 20, 4, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(2, decrypt(31394, 0x721f57f4bc8d946fL ^ seedKey)));

      args = ArgBoxer.box(decrypt(32327, 0x5bb38f992bb890b0L ^ seedKey), 32, (short) high, 16, 67, 40, 2, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(3, decrypt(1936, 0x11e9886b758be966L ^ seedKey)));

      args = ArgBoxer.box(decrypt(32327, 0x5bb38f992bb890b0L ^ seedKey), 32, (short) high, 16, 67, 40, 4, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(4, decrypt(18090, 0x1a4f89086336a84aL ^ seedKey)));

      args = ArgBoxer.box(decrypt(32327, 0x5bb38f992bb890b0L ^ seedKey), 32, (short) high, 16, 67, 40, 8, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(5, decrypt(2897, 0x201a073e38d765bfL ^ seedKey)));

      args = ArgBoxer.box(decrypt(32327, 0x5bb38f992bb890b0L ^ seedKey), 32, (short) high, 16, 67, 60, 3, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(6, decrypt(20234, 0x6a8c13889af921e7L ^ seedKey)));

      args = ArgBoxer.box(decrypt(32327, 0x5bb38f992bb890b0L ^ seedKey), 32, (short) high, 16, 67, 60, 6, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(7, decrypt(29551, 0x368afa364d7c1da1L ^ seedKey)));

      args = ArgBoxer.box(decrypt(32327, 0x5bb38f992bb890b0L ^ seedKey), 32, (short) high, 16, 67, 60, 12, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(8, decrypt(8767, 0x754119a7b780ccd4L ^ seedKey)));

      // Entries 9 to 16 and 25 to 32 use 64 and 131 where the others use 32 and 67; the remaining
      // two numbers follow the same pattern in each group of eight.
      args = ArgBoxer.box(decrypt(31013, 0x786c8fe642ee17deL ^ seedKey), 64, (short) high, 16, 131, 20, 2, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(9, decrypt(23988, 0x1c2426c259db37dL ^ seedKey)));

      args = ArgBoxer.box(decrypt(16057, 0x7293fe50ed89d075L ^ seedKey), 64, (short) high, 16, 131, 20, 4, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(10, decrypt(21234, 0x152a7019150cbc11L ^ seedKey)));

      args = ArgBoxer.box(decrypt(16057, 0x7293fe50ed89d075L ^ seedKey), 64, (short) high, 16, 131, 40, 2, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(11, decrypt(1550, 0x643949860de568fdL ^ seedKey)));

      args = ArgBoxer.box(decrypt(16057, 0x7293fe50ed89d075L ^ seedKey), 64, (short) high, 16, 131, 40, 4, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(12, decrypt(7497, 0x62a0969a0cc673a8L ^ seedKey)));

      args = ArgBoxer.box(decrypt(16057, 0x7293fe50ed89d075L ^ seedKey), 64, (short) high, 16, 131, 40, 8, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(13, decrypt(20274, 0x45ad52c9b75521d4L ^ seedKey)));

      args = ArgBoxer.box(decrypt(16057, 0x7293fe50ed89d075L ^ seedKey), 64, (short) high, 16, 131, 60, 3, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(14, decrypt(25235, 0x7f91eb5043840c6fL ^ seedKey)));

      args = ArgBoxer.box(decrypt(16057, 0x7293fe50ed89d075L ^ seedKey), 64, (short) high, 16, 131, 60, 6, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(15, decrypt(23563, 0x10731927cfd332f4L ^ seedKey)));

      args = ArgBoxer.box(decrypt(16057, 0x7293fe50ed89d075L ^ seedKey), 64, (short) high, 16, 131, 60, 12, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(16, decrypt(6405, 0x7f7ea04d398077ceL ^ seedKey)));

      args = ArgBoxer.box(decrypt(28291, 0x6fe954ba414f8064L ^ seedKey), 32, (short) high, 16, 67, 20, 2, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(17, decrypt(8363, 0x78565b8799c3ce41L ^ seedKey)));

      args = ArgBoxer.box(decrypt(1337, 0x770ef89f334debc3L ^ seedKey), 32, (short) high, 16, 67, 20, 4, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(18, decrypt(7793, 0x1d850b2b4843f083L ^ seedKey)));

      args = ArgBoxer.box(decrypt(1337, 0x770ef89f334debc3L ^ seedKey), 32, (short) high, 16, 67, 40, 2, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(19, decrypt(5996, 0x67c6cd17ae9ff9a3L ^ seedKey)));

      args = ArgBoxer.box(decrypt(1337, 0x770ef89f334debc3L ^ seedKey), 32, (short) high, 16, 67, 40, 4, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(20, decrypt(23741, 0x45a8376ec2d6b277L ^ seedKey)));

      args = ArgBoxer.box(decrypt(1337, 0x770ef89f334debc3L ^ seedKey), 32, (short) high, 16, 67, 40, 8, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(21, decrypt(7752, 0x27deda0ce81cf0a0L ^ seedKey)));

      args = ArgBoxer.box(decrypt(1337, 0x770ef89f334debc3L ^ seedKey), 32, (short) high, 16, 67, 60, 3, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(22, decrypt(19745, 0x3d796f05d1dda3dfL ^ seedKey)));

      args = ArgBoxer.box(decrypt(1337, 0x770ef89f334debc3L ^ seedKey), 32, (short) high, 16, 67, 60, 6, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(23, decrypt(18121, 0x45fbf59e9efe2834L ^ seedKey)));

      args = ArgBoxer.box(decrypt(1337, 0x770ef89f334debc3L ^ seedKey), 32, (short) high, 16, 67, 60, 12, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(24, decrypt(12208, 0x51803ac5849dc141L ^ seedKey)));

      args = ArgBoxer.box(decrypt(27801, 0x44560909d9b9026dL ^ seedKey), 64, (short) high, 16, 131, 20, 2, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(25, decrypt(17797, 0x1afe34680c68ab4dL ^ seedKey)));

      args = ArgBoxer.box(decrypt(1482, 0x25a1068deaaeb08L ^ seedKey), 64, (short) high, 16, 131, 20, 4, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(26, decrypt(7355, 0x11b199e83a0cf242L ^ seedKey)));

      args = ArgBoxer.box(decrypt(1482, 0x25a1068deaaeb08L ^ seedKey), 64, (short) high, 16, 131, 40, 2, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(27, decrypt(1195, 0xd4b33e20b67ea4fL ^ seedKey)));

      args = ArgBoxer.box(decrypt(1482, 0x25a1068deaaeb08L ^ seedKey), 64, (short) high, 16, 131, 40, 4, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(28, decrypt(21145, 0x6df95b6b122abc7cL ^ seedKey)));

      args = ArgBoxer.box(decrypt(1482, 0x25a1068deaaeb08L ^ seedKey), 64, (short) high, 16, 131, 40, 8, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(29, decrypt(7791, 0xb35c1c9e3ef09aL ^ seedKey)));

      args = ArgBoxer.box(decrypt(1482, 0x25a1068deaaeb08L ^ seedKey), 64, (short) high, 16, 131, 60, 3, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(30, decrypt(1134, 0x184a308ad6f2ea81L ^ seedKey)));

      args = ArgBoxer.box(decrypt(1482, 0x25a1068deaaeb08L ^ seedKey), 64, (short) high, 16, 131, 60, 6, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(31, decrypt(13952, 0x3387abedb3e9d86cL ^ seedKey)));

      args = ArgBoxer.box(decrypt(1482, 0x25a1068deaaeb08L ^ seedKey), 64, (short) high, 16, 131, 60, 12, (short) middle, low);
      method = ArgBoxer.resolve(6516399716976721572L, seedKey);
      try
      {
        key = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException ex)
      {
        throw ex.getTargetException();
      }
      map.put(key, new CodeTable(32, decrypt(14386, 0x5e07ab31c7d356f1L ^ seedKey)));

      // Wrapping makes any later put throw UnsupportedOperationException, so the table stays as
      // built.
      BY_KEY = Collections.unmodifiableMap(map);
    }
    catch(Throwable t)
    {
      // Rethrows any failure as it is; because it comes out of a static initialiser, the JVM
      // reports it as ExceptionInInitializerError unless it is an Error, and the class cannot be
      // used afterwards.
      throw sneakyThrow(t);
    }
  }

  /**
   * Private, so the static block is the only place that creates entries.
   */
  private CodeTable(int      code,
                    String   description)
  {
    this.code     = code;
    this.description     = description;
  }

  /**
   * Returns the entry whose key is made from prefix and the five ints, or null when none matches;
   * token is XORed with seed to derive the key that the null-check message and the key builder's
   * split parts come from.
   */
  public static CodeTable getInstance(long token, String prefix,
                                      int first, int second,
                                      int third, int fourth,
                                      int fifth)
    throws Throwable
  {
    // The split below uses a different constant from the static block, so the high, middle and low
    // passed here differ from those used when the table was built.
    long seedKey = seed ^ token;
    long argKey  = seedKey ^ 0x55c2d39a3c30L;
    int  high    = (int) (argKey >>> 48);
    int  middle  = (int) (argKey << 16 >>> 48);
    int  low     = (int) (argKey << 32 >>> 32);
    try
    {
      // A null prefix raises a NullPointerException whose message comes from decrypt, before any
      // reflective call is made.
      if (prefix == null)
      {
        throw new NullPointerException(decrypt(21326, 0x53b5917eba4768a4L ^ seedKey));
      }
    }
    catch (NullPointerException e)
    {
      // Passes the same exception object back, so the throw keeps its original stack trace.
      throw unchanged(e);
    }
    Map codes = BY_KEY;
    // Same argument order as in the static block, so matching inputs give the same key string.
    Object[] args = ArgBoxer.box(prefix, first, (short) high, second, third, fourth, fifth, (short) middle, low);
    Method method = ArgBoxer.resolve(-8109653425160213570L, seedKey);
    String key;
    try
    {
      key = (String) method.invoke(null, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getTargetException();
    }
    // Map.get returns null for an unknown key; the cast is needed because codes is a raw Map.
    return (CodeTable) codes.get(key);
  }

  /**
   * Builds a lookup key by joining the prefix with the numeric parts.
   */
  private static String getKey(String prefix, int first, short high,
                               int second, int third, int fourth,
                               int fifth, short middle, int low)
  {
    // Puts the three parts back into one long: the shifts clear the sign extension of middle and
    // low, so 0x1234, 0x5678 and 0x9ABCDEF0 give 0x123456789ABCDEF0 again before the XOR with
    // seed.
    long key = ((long) high << 48 | (long) middle << 48 >>> 16 | (long) low << 32 >>> 32) ^ seed;
    try
    {
      if (prefix == null)
      {
        throw new NullPointerException(decrypt(26405, 0x43c83f9f516f2bceL ^ key));
      }
    }
    catch (NullPointerException e)
    {
      throw unchanged(e);
    }
    // The numbers are joined with no separator, so different tuples can make the same key: first 1
    // and second 23 give the same text as first 12 and second 3.
    return prefix + "" + first + "" + second + "" + third + "" + fourth + "" + fifth;
  }

  public int getCode()
  {
    return code;
  }

  @Override
  public String toString()
  {
    // Returns the description rather than the code, so printing an entry shows its text.
    return description;
  }

  /**
   * Returns its argument so that callers can write throw in front of the call.
   */
  static private NullPointerException unchanged(NullPointerException e)
  {
    return e;
  }

  /**
   * Reads bytes in the style of UTF-8: bytes below 192 become one char each, bytes 192 to 223
   * start a two-byte char, and higher bytes start a three-byte char; out is sized to the input
   * because no char needs fewer than one byte.
   */
  static private String decodeChars(byte[] in)
  {
    int j = 0;
    int length;
    char[] out = new char[length = in.length];
    for(int i = 0; i < length; i++)
    {
      int b;
      // Bytes 128 to 191 also fall here and map to the char with the same value.
      if( (b = 0xFF & in[i]) < 192 )
      {
        out[j++] = (char) b;
      }
      else if( b < 224 )
      {
        // Two-byte form, five bits from the lead byte and six from the next: C3 A9 gives (0x03 <<
        // 6) | 0x29 = 0xE9.
        char c = (char) ((char) (b & 0x1F) << 6);
        i++;
        char value = (char) (c | (char) (in[i] & 0x3F));
        out[j++] = value;
      }
      else if( i < length - 2 )
      {
        // Three-byte form, taken only when two more bytes remain; E2 82 AC gives (2 << 12) | (2 <<
        // 6) | 0x2C = 0x20AC. A lead byte without room for two more is skipped.
        char c = (char) ((char) (b & 0xF) << 12);
        i++;
        char part = (char) (c | (char) (in[i] & 0x3F) << 6);
        i++;
        char value = (char) (part | (char) (in[i] & 0x3F));
        out[j++] = value;
      }
    }
    // j counts the chars produced, so the string leaves out the unused tail of out.
    return new String(out, 0, j);
  }

  /**
   * Decrypts and caches the string at the index derived from id and key,
   * keeping one cipher set per thread.
   */
  static private String decrypt(int id, long key)
  {
    try
    {
      // The slot index mixes id with the low fifteen bits of key and a fixed constant; the result
      // must lie between 0 and 41, or the array access throws and is rethrown below.
      int index = id ^ (int) (key & 0x7fffL) ^ 0x3210;
      // Each slot is decrypted only once; later calls return the cached DS value.
      if( DS[index] == null )
      {
        Object[] state;
        try
        {
          // Cipher objects keep state between init and doFinal, so each thread gets its own set,
          // created on first use and kept in cM.
          Long threadId = Thread.currentThread().getId();
          state = (Object[]) cM.get(threadId);
          if( state == null )
          {
            state = new Object[3];
            state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            state[1] = SecretKeyFactory.getInstance("DES");
            state[2] = new IvParameterSpec(new byte[8]);
            cM.put(threadId, state);
          }
        }
        catch(Exception e)
        {
          // Errors while creating the cipher objects surface as a RuntimeException with an empty
          // message and the original cause.
          throw new RuntimeException("", e);
        }
        byte[] keyBytes = new byte[8];
        // Same big-endian byte layout as the static block, here taken from this call's key; each
        // call re-inits the thread's cipher with its own key.
        keyBytes[0] = (byte) (key >>> 56);
        for(int k = 1; k < 8; k++)
        {
          keyBytes[k] = (byte) (key << k * 8 >>> 56);
        }
        DESKeySpec spec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory) state[1]).generateSecret(spec);
        ((Cipher) state[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) state[2]);
        // ISO-8859-1 turns each char of the ES slot back into one ciphertext byte before the
        // decrypt and decodeChars steps.
        byte[] bytes = CodeTable.ES[index].getBytes("ISO-8859-1");
        DS[index] = decodeChars(((Cipher) state[0]).doFinal(bytes));
      }
      return DS[index];
    }
    catch(Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * The unchecked cast to T lets a checked Throwable escape without a throws clause; the
   * RuntimeException return type is never produced and only lets callers write throw
   * sneakyThrow(t).
   */
  static private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
