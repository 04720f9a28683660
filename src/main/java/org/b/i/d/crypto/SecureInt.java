/*
 * Holds an int token and a bit width, both set in the constructor by methods that ArgBoxer.resolve
 * looks up from a long id and a key, and that are invoked reflectively with arguments packed by
 * ArgBoxer.box. Most operations follow one pattern: XOR the caller's key with seed, resolve a
 * method, invoke it, and unwrap InvocationTargetException so the target's own exception reaches
 * the caller. Many branches depend on whether ConfigHolder.getFlags() is null, and the computing
 * paths run when it is. Literal strings come from decryptEntry, which decrypts entries of the
 * parts table that the static initializer fills and memoizes them in cache, so class
 * initialization must finish before any of them is used.
 */
package org.b.i.d.crypto;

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

import org.args.ArgBoxer;
import org.args.ConstantTable;

public class SecureInt {
  /**
   * Set by the last reflective call in the constructor; matchesChars and maskValue build their
   * bounds from it as 1 << width.
   */
  private int width;
  /**
   * Result of the first reflective call on the polynomial bytes; later reflective calls take it as
   * input, and it is the whole hash code.
   */
  private int token;
  
  /**
   * With flags null, the polynomial must have exactly four bytes. The token is derived from them,
   * a check over checkKey and the token can reject it when adapt is positive, and width is then
   * derived from valueKey and the token.
   */
  public SecureInt(long key, byte[] polynomial) throws Throwable {
    long adapt = seed ^ key;
    long checkKey = adapt ^ 0x2bfa06a17d39L, valueKey = adapt ^ 0x7edf17705bb3L;
    String[] flags = ConfigHolder.getFlags();
    this.width = 0;
    // valid starts as the array length, so when flags is non-null the token and check calls are
    // skipped and only an empty array fails the later valid == 0 test.
    int valid = polynomial.length;
    if (flags == null) {
      if (valid != 4)
        throw new IllegalArgumentException(decryptEntry(19910, adapt ^ 0x55bb2b009959a363L));
      Object[] tokenArgs = ArgBoxer.box(polynomial);
      Method tokenMethod = ArgBoxer.resolve(8920797599963401907L, adapt);
      try {
        this.token = (Integer) tokenMethod.invoke(null, tokenArgs);
      } catch (InvocationTargetException e) {
        // Unwrapping rethrows the reflected method's own exception rather than the reflection
        // wrapper; every reflective call below does the same.
        throw e.getTargetException();
      }
      if (adapt <= 0) {
        this.width = (Integer) (Object) flags;
        return;
      }
      Object[] checkArgs = ArgBoxer.box(checkKey, this.token);
      Method checkMethod = ArgBoxer.resolve(8862690664311291910L, adapt);
      try {
        // The check result is folded into valid as 1 or 0, so the single test below covers both
        // the length rule and the check.
        valid = ((Boolean) checkMethod.invoke(null, checkArgs)).booleanValue() ? 1 : 0;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    if (valid == 0)
      throw new IllegalArgumentException(decryptEntry(8008, adapt ^ 0x63c3b4fa2b3d71ecL));
    Object[] widthArgs = ArgBoxer.box(valueKey, this.token);
    Method widthMethod = ArgBoxer.resolve(8799991905929211778L, adapt);
    try {
      this.width = (Integer) widthMethod.invoke(null, widthArgs);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }
  
  public int getWidth() {
    return this.width;
  }
  
  /**
   * The key only selects the method; the returned bytes are produced from the token alone.
   */
  public byte[] unwrapBytes(long key) throws Throwable {
    long mixed = seed ^ key;
    Object[] args = ArgBoxer.box(this.token);
    Method method = ArgBoxer.resolve(-5759445901309091503L, mixed);
    try {
      return (byte[]) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }
  
  /**
   * Plain XOR of the arguments, independent of token and width.
   */
  public int xorBits(int x, int y) {
    return x ^ y;
  }
  
  /**
   * Returns the resolved method's int for x, y, the token and a further-mixed key.
   */
  public int computeIndex(long key, int x, int y) throws Throwable {
    long callKey = seed ^ key;
    Object[] args = ArgBoxer.box(x, y, this.token, callKey ^ 0x5d992dca5d25L);
    Method method = ArgBoxer.resolve(8408799828418012927L, callKey);
    try {
      return (Integer) method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }
  
  /**
   * With flags null the trivial cases return early: y == 0 gives 1, then x == 0 gives 0 when
   * mixedKey is non-negative, then x == 1 gives 1. Otherwise result starts at 1 and is built by
   * the loop below.
   */
  public int mixBits(int x, int y, long key) throws Throwable {
    long mixedKey = seed ^ key;
    long mulKey = mixedKey ^ 0x72e5a6b41394L, invKey = mixedKey ^ 0x5a7086891fe0L;
    String[] flags = ConfigHolder.getFlags();
    int current = y;
    if (flags == null) {
      if (current == 0)
        return 1;
      current = x;
    }
    if (mixedKey >= 0 && flags == null) {
      if (current == 0)
        return 0;
      current = x;
    }
    if (flags == null) {
      if (current == 1)
        return 1;
      current = 1;
    }
    int result = current;
    // a negative exponent works on the inverted base
    if (mixedKey > 0 && flags == null && y < 0) {
      // The inverse of x comes from a resolved method invoked on this, keyed by invKey.
      Object[] invArgs = ArgBoxer.box(x, invKey);
      Method invMethod = ArgBoxer.resolve(3319589183136212621L, mixedKey);
      try {
        x = (Integer) invMethod.invoke(this, invArgs);
        y = -y;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    // square-and-multiply over the exponent bits
    exponent:
    while (true) {
      int bits = y;
      // For positive mixedKey, state 2 (y already 0) returns result; otherwise state 0 takes the
      // low bit of y and state 1 applies it. For y = 5 (binary 101): bit 1 folds x into result and
      // x becomes x^2; bit 0 only squares to x^4; bit 1 folds x^4 in; y is then 0, so result is x
      // times x^4.
      int state = mixedKey < 0 ? 1 : (bits == 0 ? 2 : 0);
      while (true) {
        switch (state) {
          case 0:
            bits = y & 1;
            state = 1;
            continue;
          case 1:
            if (flags != null)
              return bits;
            if (mixedKey > 0) {
              if (bits == 1) {
                Object[] productArgs = ArgBoxer.box(mulKey, result, x);
                // Product and square resolve the same id and both use mulKey.
                Method productMethod = ArgBoxer.resolve(3220142531341525275L, mixedKey);
                try {
                  result = (Integer) productMethod.invoke(this, productArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
              }
              Object[] squareArgs = ArgBoxer.box(mulKey, x, x);
              Method squareMethod = ArgBoxer.resolve(3220142531341525275L, mixedKey);
              try {
                x = (Integer) squareMethod.invoke(this, squareArgs);
                bits = y;
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              // The unsigned shift empties y within 32 rounds even when it is still negative, as
              // -y is for Integer.MIN_VALUE.
              bits >>>= 1;
            }
            y = bits;
            continue exponent;
          default:
            if (mixedKey > 0)
              return result;
            state = 0;
        }
      }
    }
  }
  
  public int maskValue(int have, long key) throws Throwable {
    long callKey = seed ^ key;
    // The bound passed is two below 2^width, for example 254 when width is 8; the XOR constant is
    // the one mixBits uses for invKey.
    Object[] args = ArgBoxer.box(have, (1 << this.width) - 2, callKey ^ 0x5a7086891fe0L);
    Method method = ArgBoxer.resolve(8864930221810060381L, callKey);
    try {
      return (Integer) method.invoke(this, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }
  
  /**
   * With flags null, the value must lie in 0 to 2^width - 1, and the lower test is skipped when
   * keyMid is negative.
   */
  public boolean matchesChars(char keyHigh, int keyMid, char keyLow, int value) {
    long key = (((long) keyHigh << 48) | ((long) keyMid << 32 >>> 16) | ((long) keyLow << 48 >>> 48)) ^ seed;
    String[] flags = ConfigHolder.getFlags();
    int current = this.width;
    if (flags == null) {
      // with a width of 31 the upper bound does not fit into an int
      if (current == 31)
        return value >= 0;
      current = value;
    }
    if (keyMid >= 0 && flags == null) {
      if (current < 0)
        return false;
      current = value;
    }
    if (flags != null)
      return (current & 1) != 0;
    // For width 8 the bound is 256, so 0 through 255 pass.
    return current < 1 << this.width;
  }
  
  /**
   * For non-negative callKey with flags null, each round consumes the low bit of value, shifts
   * value right and counts ctx, until width bits are used. A bit only rebuilds token by
   * concatenation, and the final token is returned.
   */
  public String decodeSlice(long key, int value) {
    long callKey = seed ^ key;
    String token = "";
    String[] flags = ConfigHolder.getFlags();
    int ctx = 0;
bits:
    while (true) {
      String[] current = null;
      String next = null;
      int state;
      if (ctx < this.width) {
        if (((byte) value & 1) == 0) {
          token = "" + token;
          current = flags;
          if (callKey < 0) {
            state = 2;
          } else if (current == null) {
            state = 1;
          } else {
            next = "" + token;
            state = 0;
          }
        } else {
          next = "" + token;
          state = 0;
        }
      } else {
        state = 3;
      }
      while (true) {
        switch (state) {
          case 0:
            token = next;
            state = 1;
            continue;
          case 1:
            value >>>= 1;
            ctx++;
            current = flags;
            state = 2;
            continue;
          case 2:
            if (current != null) {
              state = 3;
              continue;
            }
            continue bits;
          default:
            next = token;
            if (callKey >= 0)
              return next;
            state = 0;
        }
      }
    }
  }
  
  @Override
  public boolean equals(Object object) {
    // With flags null, null and non-SecureInt arguments are rejected before the cast.
    String[] flags = ConfigHolder.getFlags();
    if (flags == null) {
      if (object == null)
        return false;
      if (!(object instanceof SecureInt))
        return false;
    }
    SecureInt other = (SecureInt) object;
    if (flags != null)
      return (this.width & 1) != 0;
    if (this.width != other.width)
      return false;
    // Equal objects share the token, which keeps this consistent with hashCode.
    return this.token == other.token;
  }
  
  @Override
  public int hashCode() {
    return this.token;
  }
  
  @Override
  public String toString() {
    try {
      long token = seed ^ 0x1057ba1233ccL;
      // The key is split into its high 32 bits, middle 16 bits and low 16 bits, and buildString
      // puts them back together in the same positions.
      long partsKey = token ^ 0x257ce5fe2708L;
      int keyHigh = (int)(partsKey >>> 32);
      int keyMid = (int)(partsKey << 32 >>> 48);
      int keyLow = (int)(partsKey << 48 >>> 48);
      StringBuilder builder = new StringBuilder().append(decryptEntry(6023, token ^ 0x7fda9bf79417dccL)).append(this.width)
        .append(decryptEntry(20944, token ^ 0x21bcbd6c66a83b9aL));
      Object[] args = ArgBoxer.box(this.token, keyHigh, keyMid, keyLow);
      Method method = ArgBoxer.resolve(8698461954012689368L, token);
      String built;
      try {
        built = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return builder.append(built).append(decryptEntry(9773, token ^ 0x1ca6fbf137e14c63L)).toString();
    } catch (Throwable t) {
      // toString cannot declare checked exceptions, so any failure is rethrown unchecked.
      throw sneakyThrow(t);
    }
  }
  
  /**
   * Appends one decrypted literal plus an exponent for each set bit of value above bit 0, counting
   * from 1. For value 6 (binary 110): bit 0 is clear, bit 1 adds a term tagged 1, and bit 2 adds a
   * term tagged 2.
   */
  private static String buildString(int value, int keyHigh, int keyMid, int keyLow) throws UnsupportedEncodingException,
      InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException {
    long token = (((long) keyHigh << 32) | ((long) keyMid << 48 >>> 32) | ((long) keyLow << 48 >>> 48)) ^ seed;
    String[] flags = ConfigHolder.getFlags();
    String built = "";
    int bit = value;
    if (flags == null) {
      if (value == 0)
        return built;
      bit = (byte) (value & 1);
    }
    int position = bit;
    // Bit 0 never yields a term; it is dropped here and position starts at 1 for the next bit.
    if (keyLow >= 0) {
      if (flags == null && bit == 1)
        built = "";
      value >>>= 1;
      position = 1;
    }
    // one term per set bit, tagged with its exponent
    while (value != 0) {
      byte processed = (byte) (value & 1);
      int next = processed;
      if (keyMid > 0) {
        if (flags == null) {
          if (processed == 1)
            built = built + decryptEntry(10091, token ^ 0x20dd17c8a0c2a20cL) + position;
          next = value;
        }
        next >>>= 1;
      }
      value = next;
      position++;
      if (flags != null)
        break;
    }
    return built;
  }
  
  private static String decryptEntry(int index, long key) throws UnsupportedEncodingException,
      InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException {
    // The slot comes from index and the low 15 bits of key. The first request for a slot decrypts
    // parts[slot], and later requests return the cached string.
    int slot = index ^ (int) (key & 0x7FFFL) ^ 0x11A2;
    if (cache[slot] == null) {
      Object[] state;
      try {
        Long threadId = Long.valueOf(Thread.currentThread().getId());
        // Cipher state is kept per thread id, so each thread reuses its own Cipher, key factory
        // and IV.
        state = cipherCache.get(threadId);
        if (state == null) {
          state = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), 
              SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
          cipherCache.put(threadId, state);
        } 
      } catch (Exception e) {
        throw new RuntimeException("", e);
      } 
      byte[] keyData = new byte[8];
      // The eight key bytes are the long's bytes from most significant to least, the same layout
      // the static block uses.
      keyData[0] = (byte)(key >>> 56L);
      for (int i = 1; i < 8; i++)
        keyData[i] = (byte)(key << i * 8 >>> 56L); 
      DESKeySpec keySpec = new DESKeySpec(keyData);
      SecretKey secretKey = ((SecretKeyFactory)state[1]).generateSecret(keySpec);
      ((Cipher)state[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)state[2]);
      // ISO-8859-1 maps each char in the range 0 to 255 to one byte, so the string carries the raw
      // ciphertext bytes.
      byte[] dec = ((Cipher)state[0]).doFinal(parts[slot].getBytes("ISO-8859-1"));
      cache[slot] = decodeUtf8(dec);
    } 
    return cache[slot];
  }
  
  /**
   * Decodes one-, two- and three-byte UTF-8 forms by lead byte. For example, 0xC3 0xA9 gives (3 <<
   * 6) | 0x29 = 0xE9. A three-byte lead without two following bytes is dropped.
   */
  private static String decodeUtf8(byte[] bytes) {
    int i = 0, length = bytes.length;
    char[] chars = new char[length];
    for (int pos = 0; pos < length; pos++) {
      int cur = bytes[pos] & 0xFF;
      if (cur < 192) {
        chars[i++] = (char)cur;
      } else if (cur < 224) {
        char c = (char)((cur & 0x1F) << 6);
        c = (char)(c | bytes[++pos] & 0x3F);
        chars[i++] = c;
      } else if (pos < length - 2) {
        char c = (char)((cur & 0xF) << 12);
        c = (char)(c | (bytes[++pos] & 0x3F) << 6);
        c = (char)(c | bytes[++pos] & 0x3F);
        chars[i++] = c;
      } 
    } 
    return new String(chars, 0, i);
  }
  
  // rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  /**
   * Ciphertext entries indexed by slot, filled once by the static block.
   */
  private static final String[] parts;
  
  /**
   * Every key in this class is XORed with this value before use.
   */
  private static final long seed = ConstantTable.combine(2790715131434928520L, 7385759330630475219L, null).advance(154688787594810L);
  
  private static final Map<Long, Object[]> cipherCache = new HashMap<Long, Object[]>(13);
  
  /**
   * Decrypted strings per slot, filled lazily by decryptEntry.
   */
  private static final String[] cache;
  
  // decrypts the encrypted string table
  static {
    try {
      // Each data string is a run of chunks. The first chunk has a fixed length (16, then 32 for
      // the second string), and each later chunk's length is the char just before it. Every chunk
      // is decrypted, decoded and interned into decoded in order.
      long key = seed ^ 0x19d92067eddaL;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyData = new byte[8];
      keyData[0] = (byte)(key >>> 56L);
      for (int i = 1; i < 8; i++)
        keyData[i] = (byte)(key << i * 8 >>> 56L);
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
      String[] decoded = new String[6];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      char chunk = '\u0010';
      int pos = -1;
      while (true) {
        // Advancing one position skips the length char left by the previous chunk; starting at -1
        // makes the first chunk begin at 0.
        pos++;
        decoded[count++] = decodeUtf8(cipher.doFinal(data.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
        if ((pos += chunk) >= dataLength)
          break;
        chunk = data.charAt(pos);
      }
      data = "";
      dataLength = data.length();
      chunk = ' ';
      pos = -1;
      while (true) {
        pos++;
        decoded[count++] = decodeUtf8(cipher.doFinal(data.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
        if ((pos += chunk) >= dataLength)
          break;
        chunk = data.charAt(pos);
      }
      parts = decoded;
      cache = new String[6];
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
}
