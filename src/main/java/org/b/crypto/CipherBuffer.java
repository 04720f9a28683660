/*
 * Reads big-endian ints, length-prefixed byte arrays, strings, block-padded chunks and unsigned
 * big integers in order from one byte array, moving a shared position cursor forward. Each public
 * read XORs its seed argument with the static key to get a per-call value k, derives further seeds
 * from k, and passes them to methods that ArgBoxer.lookup resolves and that are then invoked
 * reflectively, with InvocationTargetException unwrapped so the callee's own exception propagates.
 * Bounds checks and branch choices depend on whether FlowState.current() is non-null and on the
 * sign of k. Exception messages come from string(), which DES-decrypts an entry of the static
 * table filled at class load and caches it.
 */
package org.b.crypto;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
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
import org.args.Handler;

/**
 * Sequential reader over a byte array. Its own message strings are stored DES-encrypted
 * and decrypted lazily on first use.
 */
class CipherBuffer {

   /**
    * Stored as passed in by both constructors, so later changes the caller makes to the array show
    * up in subsequent reads.
    */
   private final byte[] data;
   /**
    * Index of the next unread byte; each read adds the number of bytes it consumed, and the copy
    * calls use it as the end of the range.
    */
   private int position;
   /**
    * Mixed by XOR into every seed that a public method receives, so callers must pass seeds built
    * against this same key.
    */
   private static final long key = ConstantTable.combine(4594140897273152157L, -8079211756296698248L, null).advance(28261359550469L);
   // encrypted message strings, decrypted into cache on demand
   private static final String[] strings;
   /**
    * Parallel to strings and the same size; a slot stays null until string() decrypts that entry
    * for the first time.
    */
   private static final String[] cache;
   // per-thread DES cipher, key factory and IV, keyed by thread id
   private static final Map<Long, Object[]> threadCiphers = new HashMap<>(13);

   static {
      try {
         // The eight DES key bytes are taken from this long most significant byte first.
         long seed = key ^ 0x16ddc707f616L;
         Cipher decrypter = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (seed >>> 56);
         for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 and then right by 56 isolates byte i counted from the top; for
            // i = 1 it yields bits 55 to 48.
            keyBytes[i] = (byte) (seed << i * 8 >>> 56);
         }
         // The IV is all zero bytes, the same as the one string() builds, so both paths decrypt
         // the same way.
         decrypter.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] decoded = new String[7];
         int count = 0;
         // each chunk is prefixed by its length as a char
         String packed = "";
         // The length is held in a char, so the first chunk uses '8' as the number 56.
         int packedLength = packed.length();
         // Parsing trace: offset goes from -1 to 0 and chars 0 to 55 are read. Offset becomes 56,
         // and if that is still inside the string, the char at 56 gives the next length, which is
         // read starting at 57.
         char chunkLength = '8';
         int offset = -1;
         while (true) {
            offset++;
            // ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so the ciphertext
            // bytes survive being held in a String. Because count carries on across both loops,
            // every decrypted entry gets its own index in decoded.
            decoded[count++] = decodedString(decrypter.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
            if ((offset += chunkLength) >= packedLength) {
               break;
            }
            chunkLength = packed.charAt(offset);
         }
         // Entries from this second packed string go into decoded after those from the first,
         // continuing from the current count.
         String packed2 = "";
         int packedLength2 = packed2.length();
         char chunkLength2 = '8';
         int offset2 = -1;
         while (true) {
            offset2++;
            decoded[count++] = decodedString(decrypter.doFinal(packed2.substring(offset2, offset2 + chunkLength2).getBytes("ISO-8859-1"))).intern();
            if ((offset2 += chunkLength2) >= packedLength2) {
               break;
            }
            chunkLength2 = packed2.charAt(offset2);
         }
         strings = decoded;
         cache = new String[7];
      } catch (Throwable thrown) {
         // rethrow lets any Throwable, checked or not, leave the static block without being
         // wrapped here.
         throw rethrow(thrown);
      }
   }

   /**
    * When FlowState.current() is non-null, each byte of expectedData is compared with inputData at
    * the same index. The first mismatch throws IllegalArgumentException. After a full match,
    * position moves past the header so reading starts right after it. inputData must be at least
    * as long as expectedData.
    */
   public CipherBuffer(byte[] expectedData, long seed, byte[] inputData)
           throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
           InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long k = key ^ seed;
      String flow = FlowState.current();
      this.data = inputData;
      this.position = 0;
      int i1 = 0;
      while (true) {
         if (i1 != expectedData.length) {
            if (expectedData[i1] != inputData[i1]) {
               throw new IllegalArgumentException(CipherBuffer.string(9169, 0x3c13dd9bdee151efL ^ k));
            }
            i1++;
            if (flow != null) {
               continue;
            }
         }
         do {
            this.position += expectedData.length;
            if (k > 0L) {
               return;
            }
         } while (flow == null);
      }
   }

   /**
    * Starts reading at index 0 without checking any header.
    */
   public CipherBuffer(byte[] inputData) {
      this.position = 0;
      this.data = inputData;
   }

   /**
    * On the non-null FlowState path it checks that four bytes remain and then reads them
    * big-endian. For example, 01 02 03 04 becomes 0x01020304 = 16909060 and position moves forward
    * by 4.
    */
   public int readInt(long seed)
         throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
         InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long k = key ^ seed;
      String flow = FlowState.current();
      int high;
      int shift;
      if (flow == null) {
         high = this.position;
         shift = this.data.length - 4;
      } else {
         if (this.position > this.data.length - 4) {
            throw new IllegalArgumentException(CipherBuffer.string(4837, 0x622966d67410b444L ^ k));
         }
         high = this.data[this.position++] & 0xFF;
         shift = 24;
      }
      int value = high << shift
            | (this.data[this.position++] & 0xFF) << 16
            | (this.data[this.position++] & 0xFF) << 8
            | this.data[this.position++] & 0xFF;
      if (k >= 0L && flow == null) {
         Handler.setHandlers(new Handler[5]);
      }
      return value;
   }

   /**
    * Splits bytesSeed into three ints: bits 63 to 32, bits 31 to 16 and bits 15 to 0. This is the
    * layout that readBytes reassembles in its first statement, so 0x123456789ABC becomes 0x1234,
    * 0x5678 and 0x9ABC.
    */
   public String readString(long seed) throws Throwable {
      long k = key ^ seed;
      long bytesSeed = k ^ 0x76c5cb43dcb0L;
      int seedHigh = (int) (bytesSeed >>> 32);
      int seedMid = (int) (bytesSeed << 32 >>> 48);
      int seedLow = (int) (bytesSeed << 48 >>> 48);
      long decodeSeed = k ^ 0x6fa3d0d446edL;
      Object[] readArgs = ArgBoxer.box(seedHigh, seedMid, seedLow);
      Method readMethod = ArgBoxer.lookup(2543785072780350490L, k);
      byte[] bytes;
      try {
         // Unwrapping the target exception means callers see the invoked method's own exception
         // instead of the reflection wrapper.
         bytes = (byte[]) readMethod.invoke(this, readArgs);
      } catch (InvocationTargetException reflectiveOperationException) {
         throw reflectiveOperationException.getTargetException();
      }
      Object[] decodeArgs = ArgBoxer.box(decodeSeed, bytes);
      Method decodeMethod = ArgBoxer.lookup(2629300905599803160L, k);
      try {
         return (String) decodeMethod.invoke(null, decodeArgs);
      } catch (InvocationTargetException reflectiveOperationException) {
         throw reflectiveOperationException.getTargetException();
      }
   }

   public byte[] readBytes(int seedHigh, int seedMid, int seedLow) throws Throwable {
      // Only the low 16 bits of seedMid, placed at bits 31 to 16, and of seedLow, at bits 15 to 0,
      // are kept. Shifting left by 48 and then unsigned right drops their sign bits.
      long k = (long) seedHigh << 32 | (long) seedMid << 48 >>> 32 | (long) seedLow << 48 >>> 48;
      k ^= key;
      long rangeSeed = k ^ 0x2744c22285e2L;
      // rangeSeed is passed on as a high int and a zero-extended low 32-bit long.
      int rangeHigh = (int) (rangeSeed >>> 32);
      long rangeLow = rangeSeed << 32 >>> 32;
      long lengthSeed = k ^ 0x5ac7e6e7b79L;
      String flow = FlowState.current();
      Object[] lengthArgs = ArgBoxer.boxLong(lengthSeed);
      Method lengthMethod = ArgBoxer.lookup(-3513690670477936559L, k);
      int length;
      try {
         length = (Integer) lengthMethod.invoke(this, lengthArgs);
      } catch (InvocationTargetException invocationTargetException) {
         throw invocationTargetException.getTargetException();
      }
      int startOffset = length;
      // With seedMid positive and a non-null FlowState, a zero length returns an empty array and
      // leaves position unchanged.
      if (seedMid > 0 && flow != null) {
         if (length == 0) {
            return new byte[0];
         }
         startOffset = this.position;
      }
      if (flow != null) {
         // Written as position > data.length - length so that position + length cannot overflow
         // int. With 10 bytes, position 8 and length 3, 8 > 7 throws.
         if (startOffset > this.data.length - length) {
            throw new IllegalArgumentException(CipherBuffer.string(32310, 0x6c7e8944d59b148cL ^ k));
         }
         startOffset = this.position;
      }
      // position is advanced before the copy, so the copied range runs from startOffset up to the
      // new position.
      this.position += length;
      Object[] copyArgs = ArgBoxer.box(rangeHigh, rangeLow, this.data, startOffset, this.position);
      Method copyMethod = ArgBoxer.lookup(-3621662067488660122L, k);
      try {
         return (byte[]) copyMethod.invoke(null, copyArgs);
      } catch (InvocationTargetException reflectiveOperationException) {
         throw reflectiveOperationException.getTargetException();
      }
   }

   /**
    * Obtains a length reflectively and moves position forward by that much. When k is not positive
    * it returns without moving.
    */
   public void skip(long seed) throws Throwable {
      long k = key ^ seed;
      long lengthSeed = k ^ 0x26ba7dda89c6L;
      String flow = FlowState.current();
      Object[] lengthArgs = ArgBoxer.boxLong(lengthSeed);
      Method lengthMethod = ArgBoxer.lookup(4432667819762125550L, k);
      int i;
      try {
         i = (Integer) lengthMethod.invoke(this, lengthArgs);
      } catch (InvocationTargetException reflectiveOperationException) {
         throw reflectiveOperationException.getTargetException();
      }
      if (k <= 0L) {
         return;
      }
      // Uses the same overflow-free bounds form as readBytes.
      if (flow != null && this.position > data.length - i) {
         throw new IllegalArgumentException(CipherBuffer.string(27796, 0x13b638cff58cf494L ^ k));
      }
      this.position += i;
   }

   public byte[] readBlock(long seedHigh, int seedLow) throws Throwable {
      // seedLow is zero-extended here, so a negative int does not set the upper 32 bits before the
      // XOR.
      long k = (seedHigh << 32 | (long) seedLow << 32 >>> 32) ^ key;
      Object[] blockArgs = ArgBoxer.box(k ^ 0x793b6ac1ab29L, 8);
      Method blockMethod = ArgBoxer.lookup(251436122402225451L, k);
      try {
         return (byte[]) blockMethod.invoke(this, blockArgs);
      } catch (InvocationTargetException reflectiveOperationException) {
         throw reflectiveOperationException.getTargetException();
      }
   }

   /**
    * On the non-null FlowState path with k >= 0, the length must be a multiple of blockSize. A
    * blockSize of 0 makes the % throw ArithmeticException. For example, length 24 with blockSize 8
    * passes and 20 throws.
    */
   public byte[] readChunk(long seed, int blockSize) throws Throwable {
      long k = key ^ seed;
      long rangeSeed = k ^ 0x7e4aa6b5d55aL;
      int rangeHigh = (int) (rangeSeed >>> 32);
      long rangeLow = rangeSeed << 32 >>> 32;
      long lengthSeed = k ^ 0x5ca21af92bc1L;
      String flow = FlowState.current();
      Object[] lengthArgs = ArgBoxer.boxLong(lengthSeed);
      Method lengthMethod = ArgBoxer.lookup(-6952284599001437975L, k);
      int i;
      try {
         i = (Integer) lengthMethod.invoke(this, lengthArgs);
      } catch (InvocationTargetException reflectiveOperationException) {
         throw reflectiveOperationException.getTargetException();
      }
      int check = i;
      if (k >= 0L && flow != null) {
         if (i == 0) {
            return new byte[0];
         }
         check = this.position;
      }
      // While FlowState is non-null, after the bounds check the remainder is computed as length %
      // blockSize instead of against the bytes remaining.
      if (k > 0L) {
         int divisor = this.data.length - i;
         if (flow != null) {
            if (check > divisor) {
               throw new IllegalArgumentException(CipherBuffer.string(27796, 0x13b642d792af5693L ^ k));
            }
            check = i;
            divisor = blockSize;
         }
         check %= divisor;
      }
      // the chunk length must be a whole number of blocks
      int startOffset = 0;
      if (flow != null) {
         if (check != 0) {
            throw new IllegalArgumentException(CipherBuffer.string(11609, 0xd669f2038f4975aL ^ k));
         }
         startOffset = this.position;
      }
      this.position += i;
      int end = this.position;
      int from;
      int to;
      if (flow != null && i > 0 && k <= 0L) {
         from = this.position;
         to = 1;
      } else {
         // strip trailing padding whose bytes run 1, 2, ..., n and whose last byte is n
         int padding = 0;
         if (i > 0 && k > 0L) {
            // The last byte of the chunk gives the padding count n. A value of n at or above
            // blockSize counts as no padding, and a last byte of 0 strips nothing.
            padding = flow == null ? i : this.data[this.position - 1] & 0xFF;
            if (flow != null && padding >= blockSize) {
               padding = 0;
            }
         }
         end -= padding;
         // Example: a chunk ending 01 02 03 with blockSize 8 sets padding to 3 and end back by 3.
         // It checks data[end] = 1, data[end+1] = 2 and data[end+2] = 3, and the returned copy
         // excludes them. Any other byte throws.
         for (int expected = 1, index = end; expected <= padding; expected++, index++) {
            if (expected != (this.data[index] & 0xFF)) {
               throw new IllegalArgumentException(CipherBuffer.string(8678, 0x224118f41f0d1be0L ^ k));
            }
            if (flow == null) {
               break;
            }
         }
         from = startOffset;
         to = end;
      }
      Object[] copyArgs = ArgBoxer.box(rangeHigh, rangeLow, this.data, from, to);
      Method copyMethod = ArgBoxer.lookup(-7132263064996170274L, k);
      try {
         return (byte[]) copyMethod.invoke(null, copyArgs);
      } catch (InvocationTargetException reflectiveOperationException) {
         throw reflectiveOperationException.getTargetException();
      }
   }

   public BigInteger readBigInteger(short seedHigh, int seedMid, int seedLow) throws Throwable {
      // seedHigh supplies bits 63 to 48, all 32 bits of seedMid go to bits 47 to 16, and the low
      // 16 bits of seedLow go to bits 15 to 0.
      long k = (long) seedHigh << 48 | (long) seedMid << 32 >>> 16 | (long) seedLow << 48 >>> 48;
      k ^= key;
      long rangeSeed = k ^ 0x20a8baebebacL;
      int rangeHigh = (int) (rangeSeed >>> 32);
      long rangeLow = rangeSeed << 32 >>> 32;
      long lengthSeed = k ^ 0x24006a71537L;
      String flow = FlowState.current();
      Object[] lengthArgs = ArgBoxer.boxLong(lengthSeed);
      Method lengthMethod = ArgBoxer.lookup(-6813142356053223905L, k);
      int x;
      try {
         x = (Integer) lengthMethod.invoke(this, lengthArgs);
      } catch (InvocationTargetException reflectiveOperationException) {
         throw reflectiveOperationException.getTargetException();
      }
      int check = this.position;
      int limit = x;
      // With a non-negative seedHigh the check is position + length against data.length. Otherwise
      // position is compared directly with the length.
      if (seedHigh >= 0) {
         check += x;
         limit = this.data.length;
      }
      int startOffset;
      if (seedHigh >= 0 && flow == null) {
         startOffset = check;
      } else {
         if (check > limit) {
            throw new IllegalArgumentException(CipherBuffer.string(22845, 0x60fef4a79cde5dcfL ^ k));
         }
         startOffset = this.position;
      }
      this.position += x;
      Object[] copyArgs = ArgBoxer.box(rangeHigh, rangeLow, this.data, startOffset, this.position);
      Method copyMethod = ArgBoxer.lookup(-6632884821370762456L, k);
      byte[] bytes;
      try {
         bytes = (byte[]) copyMethod.invoke(null, copyArgs);
      } catch (InvocationTargetException reflectiveOperationException) {
         throw reflectiveOperationException.getTargetException();
      }
      // Signum 1 reads the bytes as an unsigned big-endian magnitude, so {0xFF} gives 255 rather
      // than -1, and an empty array gives zero.
      return new BigInteger(1, bytes);
   }

   public boolean hasRemaining(long seed) {
      String flow = FlowState.current();
      int result = this.position;
      if (flow != null) {
         // While FlowState is non-null, the result is true exactly when position < data.length.
         result = this.position < this.data.length ? 1 : 0;
      }
      return (result & 1) != 0;
   }

   private static String string(int index, long seed)
           throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
           InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The resulting slot must fall in 0 to 6, the size of strings and cache, or the array access
      // throws.
      int slot = index ^ (int) (seed & 0x7FFFL) ^ 0x216B;
      if (cache[slot] == null) {
         Object[] ciphers;
         try {
            // A Cipher is stateful between init and doFinal, so each thread gets its own Cipher,
            // factory and IV, stored under its thread id and reused on later calls.
            Long threadId = Thread.currentThread().getId();
            ciphers = threadCiphers.get(threadId);
            if (ciphers == null) {
               ciphers = new Object[3];
               ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
               ciphers[1] = SecretKeyFactory.getInstance("DES");
               ciphers[2] = new IvParameterSpec(new byte[8]);
               threadCiphers.put(threadId, ciphers);
            }
         } catch (Exception e) {
            // Failures from getInstance are turned into an unchecked RuntimeException that keeps
            // the original as its cause.
            throw new RuntimeException("", e);
         }
         byte[] keyBytes = new byte[8];
         // Bytes are taken most significant first, the same order as the static initializer uses.
         keyBytes[0] = (byte) (seed >>> 56);
         keyBytes[1] = (byte) (seed << 8 >>> 56);
         keyBytes[2] = (byte) (seed << 16 >>> 56);
         keyBytes[3] = (byte) (seed << 24 >>> 56);
         keyBytes[4] = (byte) (seed << 32 >>> 56);
         keyBytes[5] = (byte) (seed << 40 >>> 56);
         keyBytes[6] = (byte) (seed << 48 >>> 56);
         keyBytes[7] = (byte) (seed << 56 >>> 56);
         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey keySpecKey = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
         Cipher decrypter = (Cipher) ciphers[0];
         decrypter.init(Cipher.DECRYPT_MODE, keySpecKey, (IvParameterSpec) ciphers[2]);
         byte[] d = strings[slot].getBytes("ISO-8859-1");
         // The result is cached, so each slot is decrypted at most once unless two threads both
         // find it null.
         cache[slot] = CipherBuffer.decodedString(decrypter.doFinal(d));
      }
      return cache[slot];
   }

   // decodes modified UTF-8 style bytes (one to three bytes per char)
   private static String decodedString(byte[] bytes) {
      int count = 0;
      char[] chars = new char[bytes.length];
      int index = 0;
      while (index < chars.length) {
         int i;
         // Bytes below 0xC0, including 0x80 to 0xBF, become chars directly. For example, 0x41
         // gives 'A'.
         if ((i = bytes[index] & 0xFF) < 192) {
            chars[count++] = (char) i;
         } else if (i < 224) {
            // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, which is 'é'.
            chars[count++] = (char) (((char) (i & 0x1F) << 6) | (char) (bytes[++index] & 0x3F));
         } else if (index < chars.length - 2) {
            char partial = (char) (((char) (i & 0xF) << 12) | (char) ((bytes[++index] & 0x3F) << 6));
            chars[count++] = (char) (partial | (char) (bytes[++index] & 0x3F));
         }
         ++index;
      }
      // count is at most bytes.length, so only the filled prefix of chars becomes the string.
      return new String(chars, 0, count);
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is erased at runtime, so the cast does no check and the original throwable is thrown
      // unchanged. The RuntimeException return type lets callers write throw rethrow(x).
      throw (T) thrown;
   }
}
