/*
 * Implements a public key, as both PublicKey and ProviderKey, whose state is built by reflection.
 * The constructor and readObject pass an EncodedKey into a method that ArgBoxer resolves, and init
 * stores a KeyParameters in material and a Buffer derived from it in keyParams. Nearly every step
 * resolves a Method through ArgBoxer.resolveMethod from a long id plus a flowKey derived from
 * seed, invokes it, and unwraps InvocationTargetException so the target's own exception
 * propagates. getEncoded, equals and hashCode all read material or keyParams, so they assume those
 * fields have already been filled. The algorithm and format names come from decryptString, which
 * DES-decrypts an entry of strings on first use and caches the result in decodedStrings.
 */
package org.selvarel.keys.provider.impl.key;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.selvarel.keys.engine.params.KeyParameters;
import org.selvarel.keys.provider.spec.ProviderKey;
import org.args.ArgBoxer;
import org.args.Buffer;
import org.args.ConstantTable;
import org.args.Handler;
import org.b.h.report.EncodedKey;

public class EncryptedPublicKey
   implements PublicKey, ProviderKey
{
   /**
    * Every key in this class is derived from seed by XOR, so changing it changes each flowKey
    * handed to ArgBoxer.resolveMethod and each DES key used by decryptString.
    */
   private static final long seed = ConstantTable.combine(-3929171811661310539L, 4339785035247747409L, null).advance(42076310367469L);
   /**
    * Ciphertexts, one per string id, filled once by the static initializer and indexed by the slot
    * that decryptString computes.
    */
   private static final String[] strings;
   /**
    * Plaintext cache parallel to strings; a null slot means that entry has not been decrypted yet.
    */
   private static final String[] decodedStrings;
   // cipher objects for string decryption, one set per thread id
   private static final Map threadCache = new HashMap<>(13);
   private static final long serialVersionUID = -5617456225328969766L;
   /**
    * Transient, so it is not written by default serialization; readObject rebuilds it from the
    * encoded bytes that writeObject stores.
    */
   private transient KeyParameters material;
   /**
    * Built in init from a value read off material; equals compares it with matches and hashCode
    * uses its hash, so it must be set before either method runs.
    */
   private transient Buffer keyParams;

   static
   {
      try
      {
         // DES key for the table, split big-endian into the 8 bytes below.
         long cipherKey = seed ^ 0x5dcc4c40a83bL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (cipherKey >>> 56);
         for (int i = 1; i < 8; i++)
         {
            // Shifting left by i*8 and then unsigned right by 56 isolates the i-th byte from the
            // top, so 0x0102030405060708L gives the bytes 01 through 08.
            keyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
         }
         // A zero IV is used, and doFinal resets the cipher, so the same instance decrypts every
         // chunk.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] decrypted = new String[2];
         int count = 0;
         String packed = "";
         int packedLength = ""
               .length();
         // The first chunk has a fixed length of 16 chars, which is 16 bytes under ISO-8859-1 or
         // two DES blocks.
         char chunkLength = '\u0010';
         int offset = -1;
         // each chunk is prefixed by its length, except the first one
         while (true)
         {
            // Offset starts at -1, so the first pass lands on 0; on later passes the increment
            // skips the length char just read.
            offset++;
            // ISO-8859-1 maps each char 0 to 255 to one byte, which recovers the raw ciphertext
            // before it is decrypted and decoded.
            String value = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
            decrypted[count++] = value;
            // After the chunk is consumed, either the input ends or the next char gives the next
            // chunk's length.
            if ((offset += chunkLength) >= packedLength)
            {
               break;
            }
            chunkLength = packed.charAt(offset);
         }
         strings = decrypted;
         decodedStrings = new String[2];
      }
      catch (Throwable thrown)
      {
         // Any failure stops class initialization, so the class cannot be used if the table fails
         // to load.
         throw rethrow(thrown);
      }
   }

   public EncryptedPublicKey(long key, EncodedKey keyInfo)
      throws IOException
   {
      try
      {
         // The caller's key is XORed with seed, so only the matching key yields the flowKey that
         // resolveMethod expects.
         long flowKey = seed ^ key;
         long initKey = flowKey ^ 0xcf0d389b23dL;
         Object[] args = ArgBoxer.pack(initKey, keyInfo);
         // resolves to the private init method
         Method method = ArgBoxer.resolveMethod(-3088827437473657812L, flowKey);
         try
         {
            method.invoke(this, args);
            return;
         }
         catch (InvocationTargetException e)
         {
            // The target's own exception, for example an IOException, reaches the caller instead
            // of InvocationTargetException; the outer rethrow passes it through without wrapping.
            throw e.getTargetException();
         }
      }
      catch (Throwable thrown)
      {
         throw rethrow(thrown);
      }
   }

   /**
    * Fills material first and then keyParams, because keyParams is derived from a value read off
    * material.
    */
   private void init(long key, EncodedKey keyInfo)
      throws IOException
   {
      try
      {
         long flowKey = seed ^ key;
         long bufferKey = flowKey ^ 0x7f646540e3dcL;
         long packedKey = flowKey ^ 0xf67b4688146L;
         // packedKey is split into three typed arguments: for 0x1111222233334444L they are the
         // char 0x1111, the int 0x22223333 and the short 0x4444.
         Object[] args = ArgBoxer.pack((char) (packedKey >>> 48), keyInfo, (int) (packedKey << 16 >>> 32), (short) (packedKey << 48 >>> 48));
         Method method = ArgBoxer.resolveMethod(472983248525079322L, flowKey);
         Object created;
         try
         {
            // Static call with a null receiver, whose result is cast to KeyParameters.
            created = method.invoke(null, args);
         }
         catch (InvocationTargetException e)
         {
            throw e.getTargetException();
         }
         this.material = (KeyParameters) created;
         KeyParameters params = this.material;
         Object[] noArgs = ArgBoxer.pack();
         Method paramsGetter = ArgBoxer.resolveMethod(527675119293441453L, flowKey);
         Object paramsValue;
         try
         {
            // Zero-argument instance call on the new material; its result feeds the Buffer
            // factory.
            paramsValue = paramsGetter.invoke(params, noArgs);
         }
         catch (InvocationTargetException e)
         {
            throw e.getTargetException();
         }
         Object[] bufferArgs = ArgBoxer.pack(paramsValue, bufferKey);
         Method bufferFactory = ArgBoxer.resolveMethod(555190791936580711L, flowKey);
         Buffer buffer;
         try
         {
            // Static factory that takes that value plus bufferKey and returns the Buffer.
            buffer = (Buffer) bufferFactory.invoke(null, bufferArgs);
         }
         catch (InvocationTargetException e)
         {
            throw e.getTargetException();
         }
         this.keyParams = buffer;
      }
      catch (Throwable thrown)
      {
         throw rethrow(thrown);
      }
   }

   public final String getAlgorithm()
   {
      // The resolved string is cached after the first call, so later calls skip decryption.
      return decryptString(30638, 0x7aa38a94b2a27b2dL ^ (seed ^ 0x1f908ff7208eL));
   }

   /**
    * Builds an EncodedKey from material with a static factory, then invokes an encoding method on
    * it.
    */
   public byte[] getEncoded()
   {
      try
      {
         long flowKey = seed ^ 0x5286736c915dL;
         long encodeKey = flowKey ^ 0x1e129d2f751L;
         long infoKey = flowKey ^ 0x404e968ade10L;
         try
         {
            Object[] infoArgs = ArgBoxer.pack(infoKey, material);
            Method createInfo = ArgBoxer.resolveMethod(-1114973096142696271L, flowKey);
            EncodedKey keyInfo;
            try
            {
               keyInfo = (EncodedKey) createInfo.invoke(null, infoArgs);
            }
            catch (InvocationTargetException e)
            {
               throw e.getTargetException();
            }
            Object[] encodeArgs = ArgBoxer.packArgs(encodeKey);
            Method encode = ArgBoxer.resolveMethod(-956767687661126658L, flowKey);
            try
            {
               return (byte[]) encode.invoke(keyInfo, encodeArgs);
            }
            catch (InvocationTargetException e)
            {
               throw e.getTargetException();
            }
         }
         catch (IOException e)
         {
            // An IOException from either step gives null instead of propagating.
            return null;
         }
      }
      catch (Throwable thrown)
      {
         throw rethrow(thrown);
      }
   }

   public String getFormat()
   {
      // Decrypted and cached through decryptString, in the same way as getAlgorithm.
      return decryptString(29941, 0x76b4893daf05d6c9L ^ (seed ^ 0x29710ddd0e30L));
   }

   @Override
   public boolean equals(Object o)
   {
      try
      {
         long flowKey = seed ^ 0x15d89a982b41L;
         long matchKey = flowKey ^ 0x605799a71178L;
         long dataKey = flowKey ^ 0x46bfc0264d4dL;
         Handler[] handlers = Handler.getHandlers();
         if (handlers != null && o == this)
         {
            return true;
         }
         // A null o is not an instance, so it yields false on every path below.
         boolean isKey = o instanceof EncryptedPublicKey;
         if (handlers == null)
         {
            return isKey;
         }
         if (!isKey)
         {
            return false;
         }
         EncryptedPublicKey that = (EncryptedPublicKey) o;
         try
         {
            boolean same;
            try
            {
               // A keyParams mismatch returns false without reading either key's material.
               same = this.keyParams.matches(that.keyParams, matchKey);
               if (!same)
               {
                  return false;
               }
               KeyParameters params = this.material;
               Object[] dataArgs = ArgBoxer.packArgs(dataKey);
               Method dataGetter = ArgBoxer.resolveMethod(5199848574334151492L, flowKey);
               byte[] data;
               try
               {
                  data = (byte[]) dataGetter.invoke(params, dataArgs);
               }
               catch (InvocationTargetException e)
               {
                  throw e.getTargetException();
               }
               KeyParameters otherParams = that.material;
               Object[] otherDataArgs = ArgBoxer.packArgs(dataKey);
               // The same id and flowKey as the first lookup, so the same getter runs on the other
               // key's material.
               Method otherDataGetter = ArgBoxer.resolveMethod(5199848574334151492L, flowKey);
               byte[] otherData;
               try
               {
                  otherData = (byte[]) otherDataGetter.invoke(otherParams, otherDataArgs);
               }
               catch (InvocationTargetException e)
               {
                  throw e.getTargetException();
               }
               Object[] compareArgs = ArgBoxer.pack(data, otherData);
               Method compare = ArgBoxer.resolveMethod(5199297064306128749L, flowKey);
               try
               {
                  // A static comparison of the two byte arrays decides the result once keyParams
                  // has matched.
                  same = (Boolean) compare.invoke(null, compareArgs);
               }
               catch (InvocationTargetException e)
               {
                  throw e.getTargetException();
               }
            }
            catch (IOException e)
            {
               // Returns the same IOException, which the enclosing catch turns into false.
               throw passThrough(e);
            }
            return same;
         }
         catch (IOException e)
         {
            return false;
         }
      }
      catch (Throwable thrown)
      {
         throw rethrow(thrown);
      }
   }

   @Override
   public int hashCode()
   {
      try
      {
         long flowKey = seed ^ 0x25e533211753L;
         long hashKey = flowKey ^ 0x26df7d51695L;
         long dataKey = flowKey ^ 0x7682699f715fL;
         try
         {
            Buffer params = this.keyParams;
            Object[] noArgs = ArgBoxer.pack();
            Method paramsHash = ArgBoxer.resolveMethod(8495990938933048234L, flowKey);
            int paramsHashValue;
            try
            {
               paramsHashValue = (Integer) paramsHash.invoke(params, noArgs);
            }
            catch (InvocationTargetException e)
            {
               throw e.getTargetException();
            }
            KeyParameters keyMaterial = this.material;
            Object[] dataArgs = ArgBoxer.packArgs(dataKey);
            Method dataGetter = ArgBoxer.resolveMethod(8375466636466657110L, flowKey);
            byte[] data;
            try
            {
               data = (byte[]) dataGetter.invoke(keyMaterial, dataArgs);
            }
            catch (InvocationTargetException e)
            {
               throw e.getTargetException();
            }
            Object[] hashArgs = ArgBoxer.pack(data, hashKey);
            Method dataHash = ArgBoxer.resolveMethod(8345725002790918890L, flowKey);
            try
            {
               // Combines the two hashes: a keyParams hash of 5 and a data hash of 2 give 5 + 37 *
               // 2 = 79.
               return paramsHashValue + 37 * ((Integer) dataHash.invoke(null, hashArgs)).intValue();
            }
            catch (InvocationTargetException e)
            {
               throw e.getTargetException();
            }
         }
         catch (IOException e)
         {
            // If reading the data fails with an IOException, the hash falls back to the keyParams
            // hash alone.
            Buffer params = this.keyParams;
            Object[] noArgs = ArgBoxer.pack();
            Method paramsHash = ArgBoxer.resolveMethod(8495990938933048234L, flowKey);
            try
            {
               return (Integer) paramsHash.invoke(params, noArgs);
            }
            catch (InvocationTargetException e1)
            {
               throw e1.getTargetException();
            }
         }
      }
      catch (Throwable thrown)
      {
         throw rethrow(thrown);
      }
   }

   private void readObject(ObjectInputStream stream)
      throws IOException, ClassNotFoundException
   {
      try
      {
         long flowKey = seed ^ 0x281b5424ba2fL;
         long decodeKey = flowKey ^ 0x1f4bae8b2cafL;
         long initKey = flowKey ^ 0x512c56d4b9d4L;
         // The default fields must be consumed first, matching the order in which writeObject
         // wrote them.
         stream.defaultReadObject();
         // Reads the byte array that writeObject stored after the default fields and decodes it
         // through a static resolved method.
         Object[] decodeArgs = ArgBoxer.pack(decodeKey, (byte[]) stream.readObject());
         Method decode = ArgBoxer.resolveMethod(-2627795178095733052L, flowKey);
         Object keyInfo;
         try
         {
            keyInfo = decode.invoke(null, decodeArgs);
         }
         catch (InvocationTargetException e)
         {
            throw e.getTargetException();
         }
         Object[] initArgs = ArgBoxer.pack(initKey, keyInfo);
         Method initMethod = ArgBoxer.resolveMethod(-2392790107611854907L, flowKey);
         try
         {
            // Hands the decoded value, with initKey, to an instance method resolved on this
            // object, which rebuilds the transient fields.
            initMethod.invoke(this, initArgs);
            return;
         }
         catch (InvocationTargetException e)
         {
            throw e.getTargetException();
         }
      }
      catch (Throwable thrown)
      {
         throw rethrow(thrown);
      }
   }

   private void writeObject(ObjectOutputStream stream)
      throws IOException
   {
      try
      {
         long flowKey = seed ^ 0x7dd875aea15dL;
         // Default fields go first, then the encoded key bytes; readObject reads them back in the
         // same order.
         stream.defaultWriteObject();
         Object[] noArgs = ArgBoxer.pack();
         // resolves to getEncoded
         Method encode = ArgBoxer.resolveMethod(-4394335658954718223L, flowKey);
         byte[] encoded;
         try
         {
            encoded = (byte[]) encode.invoke(this, noArgs);
         }
         catch (InvocationTargetException e)
         {
            throw e.getTargetException();
         }
         // If getEncoded returned null, a null is written and readObject decodes whatever it reads
         // back.
         stream.writeObject(encoded);
      }
      catch (Throwable thrown)
      {
         throw rethrow(thrown);
      }
   }

   private static IOException passThrough(IOException e)
   {
      // Returns its argument unchanged, so throw passThrough(e) rethrows the same IOException.
      return e;
   }

   /**
    * Decodes 1 to 3 byte sequences; the char array is sized to the byte count because the output
    * never has more chars than the input has bytes, and count trims the unused tail.
    */
   private static String decodeUtf8(byte[] bytes)
   {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];
      for (int index = 0; index < length; index++)
      {
         int value;
         if ((value = 0xff & bytes[index]) < 192)
         {
            // A lead byte below 192, including 0x80 to 0xBF, is copied through as a single char.
            chars[count++] = (char) value;
         }
         else if (value < 224)
         {
            char high = (char) ((char) (value & 0x1f) << 6);
            index++;
            // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
            char combined = (char) (high | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         }
         else if (index < length - 2)
         {
            char high = (char) ((char) (value & 0xf) << 12);
            index++;
            char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
            index++;
            // Three-byte form: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC; a lead byte at
            // or above 224 without two bytes after it is dropped.
            char combined = (char) (middle | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         }
      }
      return new String(chars, 0, count);
   }

   private static String decryptString(int id, long key)
   {
      try
      {
         // The slot comes from the id, the low 15 bits of key and a fixed constant, and it must
         // fall within the two-entry tables.
         int index = id ^ (int) (key & 0x7fffL) ^ 0x4b96;
         if (EncryptedPublicKey.decodedStrings[index] == null)
         {
            Object[] cipherState;
            try
            {
               Long threadId = Thread.currentThread().getId();
               cipherState = (Object[]) threadCache.get(threadId);
               // Each thread creates its cipher objects once and reuses them for later
               // decryptions.
               if (cipherState == null)
               {
                  cipherState = new Object[3];
                  cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherState[1] = SecretKeyFactory.getInstance("DES");
                  cipherState[2] = new IvParameterSpec(new byte[8]);
                  threadCache.put(threadId, cipherState);
               }
            }
            catch (Exception e)
            {
               // A failure to obtain the DES cipher or key factory is wrapped in RuntimeException.
               throw new RuntimeException("", e);
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
            {
               // Same big-endian byte split as in the static initializer, here applied to the
               // caller's key.
               keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
            ((Cipher) cipherState[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherState[2]);
            byte[] bytes = strings[index].getBytes("ISO-8859-1");
            // Once stored, the plaintext is returned directly on every later call with this slot.
            EncryptedPublicKey.decodedStrings[index] = decodeUtf8(((Cipher) cipherState[0]).doFinal(bytes));
         }
         return EncryptedPublicKey.decodedStrings[index];
      }
      catch (Throwable thrown)
      {
         throw rethrow(thrown);
      }
   }

   // throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
      throws T
   {
      // The method never returns normally; its RuntimeException return type lets callers write
      // throw rethrow(t) so that path ends.
      throw (T) thrown;
   }
}
