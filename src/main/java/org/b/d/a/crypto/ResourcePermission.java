/*
 * Defines a named permission whose action string is parsed into a bit mask, with its string
 * constants kept DES-encrypted and decrypted on first use. The constructor hands the action string
 * to a method resolved by reflection. That method tokenizes the string and ORs one bit for each
 * recognised word. implies, equals and hashCode combine the mask with strings returned by other
 * reflectively resolved accessors. A static seed feeds every derived key and method id. The static
 * initializer fills the encrypted table that decryptString reads, and all failures are rethrown
 * unchanged through rethrow.
 */
package org.b.d.a.crypto;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.BasicPermission;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Permission;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ArgBoxer;
import org.args.ConstantTable;

public class ResourcePermission
  extends BasicPermission
{
  /**
   * Raw action string as passed in; BasicPermission keeps no actions, so getActions returns this
   * copy.
   */
  private final String actions;
  /**
   * Bits set by action parsing: 1 to 32 for the first six words, 0x3f once the last word appears;
   * implies and equals compare it bitwise.
   */
  private final int mask;

  /**
   * Base value XORed with each method's own constant or call key to form per-call seeds, method
   * ids and DES keys.
   */
  private static final long seed = ConstantTable.combine(5448167795732683334L, -5832319498022776322L, null).advance(176180511656018L);

  /**
   * Ciphertext of each table entry, one char per byte, filled by the static initializer and
   * indexed by decryptString.
   */
  private static final String[] encryptedStrings;

  /**
   * Lazy plaintext cache, slot for slot with encryptedStrings; a null slot means that entry is not
   * yet decrypted.
   */
  private static final String[] decryptedStrings;

  /**
   * Per-thread cipher, key factory and zero IV, keyed by thread id.
   */
  private static final Map cipherCache;

  public ResourcePermission(String name, String actions, long callKey) { 
    // BasicPermission rejects a null or empty name here, before any parsing happens.
    super(name, actions);
    long seed = ResourcePermission.seed ^ callKey;
    long boxSeed = seed ^ 0x6b967907e5a3L;
    try {
      this.actions = actions;
      // Packs the action string, with a seed derived from callKey, into the argument array for the
      // reflective call.
      Object[] actionArgs = ArgBoxer.box(actions, boxSeed);
      // the action mask is computed through a reflectively resolved method
      Method parseActionsMethod = ArgBoxer.resolveMethod(-169850231624556908L, seed);
      int newActions;
      try
      {
        // Unwrapping InvocationTargetException lets the invoked method's own exception, such as an
        // IllegalArgumentException, reach the caller unchanged.
        newActions = (Integer)parseActionsMethod.invoke(this, actionArgs);
      } catch (InvocationTargetException ite) {
        throw ite.getTargetException();
      }
      this.mask = newActions;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * The sign of seed picks the path. With a positive seed every token runs through the comparison
   * chain, and unknown tokens add no bit. Example: tokens matching the second and fourth words
   * give 2 | 8 = 10. A repeated token ORs the same bit again, so duplicates do no harm.
   */
  private int parseActions(String actions, long callKey) throws Throwable {
    long seed = ResourcePermission.seed ^ callKey;
    Object[] args = ArgBoxer.box(actions, seed ^ 0x620db38ea81eL);
    Method method = ArgBoxer.resolveMethod(-8463816240643743324L, seed);
    String lowerCase;
    try {
      // Invoked with a null receiver, so the resolved method is static; its result is the string
      // that gets tokenized.
      lowerCase = (String)method.invoke(null, args);
    } catch (InvocationTargetException ite) {
      throw ite.getTargetException();
    }
    // The delimiter set comes from an encrypted table entry.
    StringTokenizer tokenizer = new StringTokenizer(lowerCase, decryptString(28079, 0x43818f390d138841L ^ seed));

    int mask = 0;
    IllegalArgumentException failure;
    while (true) {
      int matched;
      tokens: {
        if (tokenizer.hasMoreTokens()) {
          String nextToken = tokenizer.nextToken();
          // The first comparison runs before the sign check, so the short path below already holds
          // a match result.
          matched = nextToken.equals(decryptString(3870, 0x6428a3f3bd9e6af7L ^ seed)) ? 1 : 0;
          if (seed <= 0L) {
            break tokens;
          }
          // each recognised token sets its own bit; the last one sets all of them
          flags: {
            if (seed > 0L) {
              if (matched != 0) {
                mask |= 1;
                if (seed > 0L) {
                  break flags;
                }
              }
              matched = nextToken.equals(decryptString(8670, 0x66c203d07ebbc43eL ^ seed)) ? 1 : 0;
            }
            if (seed >= 0L) {
              if (matched != 0) {
                mask |= 2;
                if (seed > 0L) {
                  break flags;
                }
              }
              matched = nextToken.equals(decryptString(13003, 0x4b5707ebc37cd721L ^ seed)) ? 1 : 0;
            }
            if (seed > 0L) {
              if (matched != 0) {
                mask |= 4;
                if (seed >= 0L) {
                  break flags;
                }
              }
              matched = nextToken.equals(decryptString(1382, 0x1ca8c8fb2733608eL ^ seed)) ? 1 : 0;
            }
            if (seed >= 0L) {
              if (matched != 0) {
                mask |= 8;
                if (seed > 0L) {
                  break flags;
                }
              }
              matched = nextToken.equals(decryptString(8687, 0x2c33711980cbc402L ^ seed)) ? 1 : 0;
            }
            if (seed > 0L) {
              if (matched != 0) {
                mask |= 16;
                if (seed > 0L) {
                  break flags;
                }
              }
              matched = nextToken.equals(decryptString(27001, 0x398ae8b798b90c92L ^ seed)) ? 1 : 0;
            }
            if (seed >= 0L) {
              if (matched != 0) {
                mask |= 32;
                if (seed > 0L) {
                  break flags;
                }
              }
              matched = nextToken.equals(decryptString(9686, 0x5440e0776d48403aL ^ seed)) ? 1 : 0;
            }
            if (seed >= 0L) {
              if (matched != 0) {
                // Example: mask 4 | 0x3f = 63, so tokens after this word cannot change the mask
                // any further.
                matched = mask | 0x3f;
                mask = matched;
              }
            } else {
              mask = matched;
            }
          }
          // With a positive seed, control goes back to the loop head for the next token; once no
          // tokens remain, it falls through to the mask check.
          if (seed > 0L) {
            continue;
          }
        }
        try {
          matched = mask;
        } catch (IllegalArgumentException e) {
          failure = e;
          break;
        }
      }
      try {
        if (seed <= 0L) {
          return matched;
        }
        // An action string with no recognised token leaves mask 0 and is rejected here; the
        // exception is caught just below and thrown after the loop.
        if (matched == 0) {
          throw new IllegalArgumentException(decryptString(4498, 0x25b4072072fcf47dL ^ seed));
        }
      } catch (IllegalArgumentException e) {
        failure = e;
        break;
      }
      matched = mask;
      return matched;
    }
    throw unwrap(failure);
  }

  @Override
  public String getActions()
  {
    return this.actions;
  }

  @Override
  public boolean implies(Permission permission)
  {
    try {
      long seed = ResourcePermission.seed ^ 0x46ad1e5b388bL;
      String[] cachedStrings = getCachedStrings();
      // Arguments of any other type, including null, are never implied.
      if (!(permission instanceof ResourcePermission)) {
        return false;
      }
      // cachedStrings is non-null after static initialization unless setCachedStrings clears it;
      // only then are the accessor values compared.
      if (cachedStrings != null) {
        // compare the values returned by the two resolved accessors
        Object[] args = ArgBoxer.emptyArgs();
        Method ownMethod = ArgBoxer.resolveMethod(-6231399894803029897L, seed);
        String ownValue;
        try {
          ownValue = (String)ownMethod.invoke(this, args);
        } catch (InvocationTargetException ite) {
          throw ite.getTargetException();
        }
        Object[] otherArgs = ArgBoxer.emptyArgs();
        Method otherMethod = ArgBoxer.resolveMethod(-6178236311375332656L, seed);
        String otherValue;
        try {
          otherValue = (String)otherMethod.invoke(permission, otherArgs);
        } catch (InvocationTargetException ite) {
          throw ite.getTargetException();
        }
        // Differing accessor values rule out implication, whatever the masks hold.
        if (!ownValue.equals(otherValue)) {
          return false;
        }
      }
      ResourcePermission p = (ResourcePermission)permission;

      // Implication needs every bit the other permission asks for to be present here. Example:
      // this mask 0x3f, other 10: 0x3f & 10 = 10, which equals 10, so true. This mask 2, other 10:
      // 2 & 10 = 2, which is not 10, so false.
      int mask = this.mask & p.mask;
      if (cachedStrings != null) {
        mask = mask == p.mask ? 1 : 0;
      }

      // With cachedStrings null, the test reduces to whether both masks share bit 1.
      return (mask & 0x1) != 0;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Override
  public boolean equals(Object obj) {
    try {
      long seed = ResourcePermission.seed ^ 0x60903b33b6edL;
      String[] cachedStrings = getCachedStrings();
      // The identity short-cut applies only while cachedStrings is set; with it null, any
      // ResourcePermission counts as equal.
      if (cachedStrings != null && obj == this) {
        return true;
      }
      boolean bool = obj instanceof ResourcePermission;
      if (cachedStrings == null) {
        return bool;
      }
      if (!bool) {
        return false;
      }

      ResourcePermission p = (ResourcePermission)obj;
      // Masks are compared before the reflective calls, so differing action sets return without
      // invoking anything.
      if (this.mask != p.mask) {
        return false;
      }
      Object[] args = ArgBoxer.emptyArgs();
      Method ownMethod = ArgBoxer.resolveMethod(2874344338957233681L, seed);
      String ownValue;
      try {
        ownValue = (String)ownMethod.invoke(this, args);
      } catch (InvocationTargetException ite) {
        throw ite.getTargetException();
      }
      Object[] otherArgs = ArgBoxer.emptyArgs();
      // Same method id as for this object, so both sides go through one accessor.
      Method otherMethod = ArgBoxer.resolveMethod(2874344338957233681L, seed);
      String otherValue;
      try {
        otherValue = (String)otherMethod.invoke(p, otherArgs);
      } catch (InvocationTargetException ite) {
        throw ite.getTargetException();
      }
      return ownValue.equals(otherValue);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Override
  public int hashCode() {
    try {
      long seed = ResourcePermission.seed ^ 0x4abc24db0aaL;
      Object[] args = ArgBoxer.emptyArgs();
      Method newMethod = ArgBoxer.resolveMethod(2424305257372543062L, seed);
      String identity;
      try
      {
        identity = (String)newMethod.invoke(this, args);
      }
      catch (InvocationTargetException ite) {
        throw ite.getTargetException();
      }
      // Sum of the accessor string's hash and the mask; int overflow wraps silently.
      return identity.hashCode() + this.mask;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  /**
   * Static, so replacing the array changes how implies and equals behave for every instance.
   */
  public static void setCachedStrings(String[] cachedStrings) { ResourcePermission.cachedStrings = cachedStrings; } 
  public static String[] getCachedStrings() { return ResourcePermission.cachedStrings; } 
  private static String[] cachedStrings;

  // decrypts the packed string table once with a key derived from the seed
  static
  {
    try
    {
      // Only the non-null reference matters to this class; its slots are never read here.
      String[] cachedStrings = new String[4];
      cipherCache = new HashMap(13);
      setCachedStrings(cachedStrings);
      long seed = ResourcePermission.seed ^ 0x3e43f90c8e93L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
      byte[] key = new byte[8];
      // Key bytes run from the most to the least significant byte of seed. For example, seed
      // 0x0102030405060708 gives bytes 1 through 8.
      key[0] = (byte)(seed >>> 56);
      for (int i = 1; i < 8; i++) {
        key[i] = (byte)(seed << i * 8 >>> 56);
      }
      // Zero IV, the same one decryptString builds.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

      // Both packed strings together must yield at most nine entries.
      String[] decoded = new String[9];
      int count = 0;
      String packed = "";
      int packedSize = "".length();
      // The first segment's length is fixed. After each segment, the char at the current position
      // gives the next length and is skipped by the i++ at the loop head. Example: with limit 24,
      // the first segment is chars 0 to 23, char 24 holds the next length, and the next segment
      // starts at 25.
      char limit = '\u0018';
      int i = -1;
      while (true)
      {
        i++;
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so the ciphertext bytes come back
        // exactly.
        String str = decodeUtf(cipher.doFinal(packed.substring(i, i + limit).getBytes("ISO-8859-1"))).intern();
        decoded[count++] = str;
        if ((i += limit) >= packedSize)
          break;
        limit = packed.charAt(i);
      }

      String packedTwo = "";
      int packedTwoSize = "".length();
      // The second packed string has the same layout with a first length of 64; its entries follow
      // the first string's in the table.
      char limitTwo = '@';
      int j = -1;
      while (true)
      {
        j++;
        String str = decodeUtf(cipher.doFinal(packedTwo.substring(j, j + limitTwo).getBytes("ISO-8859-1"))).intern();
        decoded[count++] = str;
        if ((j += limitTwo) >= packedTwoSize)
          break;
        limitTwo = packedTwo.charAt(j);
      }
      encryptedStrings = decoded;
      // Plaintext slots start null and are filled lazily.
      decryptedStrings = new String[9];
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  // lazily decrypts a table entry; the cipher objects are kept per thread
  private static String decryptString(int index, long seed)
    throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
  {
    // Maps the caller's number to a slot using the low 15 bits of seed; the result must fall
    // within 0 to 8.
    index = index ^ (int)(seed & 32767L) ^ 0x6cb0;

    // Each slot is decrypted once; later calls return the cached string.
    if (decryptedStrings[index] == null) {
      Object[] cipherArr = (Object[])null;
      try {
        Long threadId = Long.valueOf(Thread.currentThread().getId());
        cipherArr = (Object[])cipherCache.get(threadId);
        // The first call on a thread builds its cipher objects, and later calls on that thread
        // reuse them.
        if (cipherArr == null) {
          cipherArr = new Object[3];
          cipherArr[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
          cipherArr[1] = SecretKeyFactory.getInstance("DES");
          cipherArr[2] = new IvParameterSpec(new byte[8]);
          cipherCache.put(threadId, cipherArr);
        }
      } catch (Exception e) {
        throw new RuntimeException("", e);
      }

      byte[] keyBytes = new byte[8];
      // Same key derivation as the static initializer, so a given seed yields the same DES key.
      keyBytes[0] = (byte)(seed >>> 56);
      int j = 1;
      while (j < 8) {
        keyBytes[j] = (byte)(seed << j * 8 >>> 56);
        j += 1;
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey key = ((SecretKeyFactory)cipherArr[1]).generateSecret(keySpec);

      ((Cipher)cipherArr[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec)cipherArr[2]);

      byte[] encBytes = encryptedStrings[index].getBytes("ISO-8859-1");
      decryptedStrings[index] = decodeUtf(((Cipher)cipherArr[0]).doFinal(encBytes));
    }
    return decryptedStrings[index];
  }

  /**
   * Returns its argument unchanged, giving parseActions a single throw point after its loop.
   */
  private static IllegalArgumentException unwrap(IllegalArgumentException e) {
    return e;
  }

  // decodes modified UTF-8 style byte sequences into a string
  private static String decodeUtf(byte[] bytes) {
    int i = 0;
    int length = bytes.length;
    char[] acc = new char[length];
    for (int pos = 0; pos < length; pos++)
    {
      int v = 255 & bytes[pos];
      // Bytes below 0xC0 are copied as single chars, including stray continuation bytes.
      if (v < 192)
      {
        acc[(i++)] = (char)v;
      }
      else if (v < 224)
      {
        // Two-byte form takes five bits from the lead byte and six from the next; e.g. C3 A9 gives
        // 0xC0 | 0x29 = 0xE9.
        char high = (char)((char)(v & 0x1F) << 6);
        pos++;
        char full = (char)(high | (char)(bytes[pos] & 0x3F));
        acc[(i++)] = full;
      }
      else if (pos < length - 2)
      {
        // Three-byte form, used only when two more bytes remain; e.g. E2 82 AC gives 0x2000 | 0x80
        // | 0x2C = 0x20AC. A lead byte too close to the end is dropped.
        char high = (char)((char)(v & 0xF) << 12);
        pos++;
        char middle = (char)(high | (char)(bytes[pos] & 0x3F) << 6);
        pos++;
        char full = (char)(middle | (char)(bytes[pos] & 0x3F));
        acc[(i++)] = full;
      }
    }
    // The output never exceeds the input length, because each char consumes at least one byte.
    return new String(acc, 0, i);
  }

  // throws any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked Throwable escape undeclared. The RuntimeException return
    // type lets callers write throw rethrow(t), but the method never returns.
    throw (T)thrown;
  }

}
