package org.selvarel.provider.key.impl.sealed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.b.i.a.cipher.KeyMaterial;
import org.selvarel.provider.key.spec.EncodableKey;
import org.args.ArgBoxer;
import org.args.BaseNode;
import org.args.ConstantTable;
import org.args.Handler;
import org.selvarel.args.data.KeyContainer;

/**
 * Represents a {@link PrivateKey} whose key material is loaded from a {@link KeyContainer}.
 * Encoding, comparison and hashing are delegated to methods resolved through {@link ArgBoxer}.
 */
public class SealedPrivateKey implements PrivateKey, EncodableKey
{
   /**
    * Required for serialization support.
    * 
    * @see java.io.Serializable
    */
   private static final long serialVersionUID = 8568701712864512338L;
  
   /** The key material loaded from the container. */
   private transient KeyMaterial keyPayload;


   /** Holds the value read from the container, passed along when the key is encoded. */
   private transient BaseNode keyHandle;

   /**
    * Prepares a new, sealed private key instance.
    *  
    * @param container
    * The container the key is loaded from.
    * @param input
    * Value combined with the seed to derive the arguments passed to {@link #loadKeys}.
    */
   public SealedPrivateKey(KeyContainer container, long callKey) throws IOException {
      super(); 
      
      long transformed = seed ^ callKey;
      long packed = transformed ^ 0x17b3c2e80696L;
      loadKeys(container, (int)(packed >>> 32), (char)(packed << 32 >>> 48), (short)(packed << 48 >>> 48));
   }

   /** Loads the key handle and key material of this instance from the supplied container. 
    * @throws IOException 
    */
    private void loadKeys(KeyContainer container, int keyHigh, char keyMid, short keyLow) throws IOException {
      long transformed = seed ^ ((((long) keyHigh << 32)) | (( (long) keyMid << 32) >>> 16) | ((long) keyLow << 48 >>> 48)); 
      keyHandle = (BaseNode) invoke(container, ArgBoxer.box(), ArgBoxer.lookup(7113405273704373041L, transformed));
      keyPayload = (KeyMaterial) invoke(null, ArgBoxer.box(container, transformed ^ 0x344c240ac7abL), ArgBoxer.lookup(7123640925191759101L, transformed));
   }
    
    
   /* (non-Javadoc)
    * @see java.security.Key#getAlgorithm()
    */
   @Override
   public String getAlgorithm() {
      return decryptString(2183, 0x7ff470b37bc8a49aL ^ (seed ^ 0x1f0a02237e4L));
   }

   /* (non-Javadoc)
    * @see java.security.Key#getFormat()
    */
   @Override
   public String getFormat() {
      return decryptString(21597, 0x1e5ee7014b555b5aL ^ (seed ^ 0x2c2ec9c214fcL));
   }

   /* (non-Javadoc)
    * @see java.security.Key#getEncoded()
    */
   @Override
   public byte[] getEncoded() {
      try {
         long transform = seed ^ 0x4b1af244998eL;
         KeyContainer container = (KeyContainer) invoke(null, ArgBoxer.box(keyPayload, transform ^ 0x7334a5bf3411L, keyHandle), ArgBoxer.lookup(-4127049885323901352L, transform));
         return (byte[]) invoke(container, ArgBoxer.boxKey(transform ^ 0x4d57991c35eL), ArgBoxer.lookup(-4127577718195630095L, transform));
      } catch(IOException ex) {
         return null;
      }
   }
   
   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object that) {
      long transform = seed ^ 0x72d8c0f3737eL;
      long argsKey = transform ^ 0x3d174b2629aeL;
      Handler[] handlers = Handler.getHandlers();
      if (handlers != null) {
        return (that instanceof SealedPrivateKey);
      }
      
      if (that == this) {
         return true;
      }
      
      if (!(that instanceof SealedPrivateKey)){
         return false;
      }
      
      SealedPrivateKey restored = (SealedPrivateKey) that;
      try {
         byte[] ownEncoded = (byte[]) invoke(this.keyPayload, ArgBoxer.boxKey(argsKey), ArgBoxer.lookup(3115084270460806181L, transform));
         byte[] otherEncoded = (byte[]) invoke(restored.keyPayload, ArgBoxer.boxKey(argsKey), ArgBoxer.lookup(3115084270460806181L, transform));
         return (Boolean) invoke(null, ArgBoxer.box(ownEncoded, otherEncoded), ArgBoxer.lookup(3225956715844522894L, transform));
      } catch(IOException ex) {
         throw new IllegalStateException(decryptString(18921, 0x55ec5213078216fL ^ transform));
      }
   }
   
   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      long transform = seed ^ 0x7cb6d45f5ae8L;
      try {
         byte[] encoded = (byte[]) invoke(keyPayload, ArgBoxer.boxKey(transform ^ 0x33795f8a0038L), ArgBoxer.lookup(192826635606887859L, transform));
         return (Integer) invoke(null, ArgBoxer.box(encoded, transform ^ 0x4796c1c067f2L), ArgBoxer.lookup(195551815707110285L, transform));
      } catch(IOException ex) {
         throw new IllegalStateException(decryptString(9111, 0x310206bb0152e285L ^ transform));
      }
   }
   
   /**
    * Reads a sealed private key from the supplied input stream.
    *
    * @param in
    * The input stream that contains this object.
    *
    * @throws IOException
    * Indicates an error occurred reading the object's contents.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      long transform = seed ^ 0x37fa6dd1d98cL;
      long packed = transform ^ 0x1d8364d6b897L;
      
      in.defaultReadObject();
      KeyContainer container = (KeyContainer) invoke(null, ArgBoxer.box(transform ^ 0x2b5fa79cf647L, (byte[])in.readObject()), ArgBoxer.lookup(-8917117535967632960L, transform));
      loadKeys(container,
              (int)(packed >>> 32),
              (char)(packed << 32 >>> 48),
              (short)(packed << 48 >>> 48));
   }

   /**
    * Serializes the contents of this object to the supplied output stream.
    *
    * @param out
    * The output stream used to store this object's contents.
    *
    * @throws IOException
    * Indicates an error occurred persisting the object's contents.
    */
   private void writeObject(ObjectOutputStream out) throws IOException
   {
      out.defaultWriteObject();
      out.writeObject(getEncoded());
   }

   /** Calls a resolved method and rethrows the exception it throws unchanged. */
   private static Object invoke(Object target, Object[] args, Method method) throws IOException {
      try {
         return method.invoke(target, args);
      } catch (InvocationTargetException ex) {
         throw sneakyThrow(ex.getTargetException());
      } catch (IllegalAccessException ex) {
         throw sneakyThrow(ex);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static final long seed = ConstantTable.combine(-7088967110898592879L, -4664851146113542553L, null).advance(192280195970528L);

   private static Map threadCipherCache = new HashMap(13);

   private static final String[] encryptedStrings;

   private static final String[] decryptedStrings;

   // Decrypts the packed string table with a DES key derived from the seed.
   static {
      try {
         long key = seed ^ 0x1c6bf8ae5fbbL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
         }
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[4];
         int count = 0;
         String packed = "";
         int length = ""
               .length();
         char chunkLength = '8';
         int offset = -1;
         while (true) {
            offset++;
            strings[count++] = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
            if ((offset += chunkLength) >= length) {
               break;
            }
            chunkLength = packed.charAt(offset);
         }
         String packedTail = "";
         int tailLength = ""
               .length();
         char tailChunkLength = '0';
         int tailOffset = -1;
         while (true) {
            tailOffset++;
            strings[count++] = decodeUtf8(cipher.doFinal(packedTail.substring(tailOffset, tailOffset + tailChunkLength).getBytes("ISO-8859-1"))).intern();
            if ((tailOffset += tailChunkLength) >= tailLength) {
               break;
            }
            tailChunkLength = packedTail.charAt(tailOffset);
         }
         encryptedStrings = strings;
         decryptedStrings = new String[4];
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /** Decrypts and caches the string table entry selected by the id and key. */
   private static String decryptString(int id, long key) {
     try {
       int index;
       if (decryptedStrings[index = id ^ (int) (key & 0x7fff) ^ 0x40BD] == null) {
           Object[] cipherParts = null;
           try {
               cipherParts = (Object[]) threadCipherCache.get(Long.valueOf(Thread.currentThread().getId()));
              if (cipherParts == null) {
                 Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                 SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                 IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                 threadCipherCache.put(Long.valueOf(Thread.currentThread().getId()), new Object[] { cipher,
                       keyFactory, iv });
                 cipherParts = new Object[] { cipher, keyFactory, iv };
              }
           }
           catch (Exception ex) {
               throw new RuntimeException("", ex);
           }

           byte[] keyBytes = new byte[8];
           for (id = 0; id < 8; id++) {
               keyBytes[id] = (byte) (key << id * 8 >>> 56);
           }
           DESKeySpec spec = new DESKeySpec(keyBytes);
           SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
           ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
           decryptedStrings[index] = decodeUtf8(((Cipher) cipherParts[0]).doFinal(encryptedStrings[index].getBytes("ISO-8859-1")));
       }
       return decryptedStrings[index];
     } catch (Throwable thrown) {
       throw sneakyThrow(thrown);
     }
   }

   /** Decodes one-, two- and three-byte UTF-8 sequences; an incomplete trailing three-byte lead is skipped. */
   private static String decodeUtf8(byte[] bytes) {
     char[] chars = new char[bytes.length];
     int length = chars.length;
     int position = 0;
     int count = 0;
     while (position < length) {
       int value = 0xff & bytes[position];
       if (value < 0xC0) {
         chars[count++] = (char)value;
       } else {
         if (value < 0xE0) {
           chars[count++] = (char)(((char)(value & 0x1F) << 6) | (char)(bytes[++position] & 0x3F));
         } else {
           if (position < length - 2) {
             chars[count++] = (char)(((char)(value & 0xF) << 12) | ((char)(bytes[++position] & 0x3F) << 6) | (char)(bytes[++position] & 0x3F));
           }
         }
       }
       position++;
     }
     return new String(chars, 0, count);
   }

}
