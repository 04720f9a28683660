/*
 * Holds a two-layer DES string table built once in the static initializer, plus static integer
 * routines that treat an int's bits as the coefficients of a polynomial over GF(2). The routines
 * are carry-less multiplication, highest-set-bit index, shift-and-XOR remainder, a Euclid-style
 * loop, a round-based primality loop and a search for the first accepted odd candidate in a
 * power-of-two range. Each public routine XORs a per-call value with the class-wide key and
 * derives salts from the result. Each reaches its helpers through methods returned by
 * ArgBoxer.resolveMethod, invokes them reflectively and unwraps InvocationTargetException so the
 * helper's own exception escapes. Every public routine also changes its control flow depending on
 * whether ConfigHolder.getFlags() returns null.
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

public final class StringCipher {
    /**
     * Class-wide 64-bit value computed once from ConstantTable; the seeds, salts and call keys
     * below are all XORed with it.
     */
    private static final long key;
    /**
     * First-layer plaintexts from the static initializer; decryptString deciphers each entry again
     * with its own per-call DES key.
     */
    private static final String[] encryptedStrings;
    /**
     * Second-layer results, filled lazily by index; a null slot means that string has not been
     * decrypted yet.
     */
    private static final String[] decryptedCache;
    /**
     * Maps a boxed thread id to an Object[3] holding a Cipher, a SecretKeyFactory and a zero IV,
     * so each thread reuses its own Cipher instance.
     */
    private static final Map threadCiphers;

    static {
        key = ConstantTable.combine(651943850158055021L, -9185943038698777745L, null).advance(252338133189170L);
        threadCiphers = new HashMap<Object, Object>(13);
        try {
            // The eight bytes of this seed, most significant first, become the DES key for the
            // first layer.
            long seed = key ^ 0x750d8f36c175L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            int pos = 1;
            while (pos < 8) {
                // Shifting left by pos*8 drops the higher bytes, and >>> 56 then keeps byte pos
                // counted from the top; for example, seed 0x0102030405060708 yields key bytes 01
                // through 08.
                keyBytes[pos] = (byte)(seed << pos * 8 >>> 56);
                ++pos;
            }
            int firstSlot = 0;
            // CBC with an all-zero IV; each doFinal call resets the cipher, so every chunk is
            // decrypted independently with the same key and IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decrypted = new String[3];
            String packed = "";
            int length = packed.length();
            int offset = -1;
            // The first chunk has no length prefix, so its length is fixed at 40 (the char value
            // of '(').
            char chunkLength = '(';
            int slot = firstSlot;
            // each chunk is prefixed by its length, except the first one
            while (true) {
                // Starting at -1 makes this pre-increment land on 0 for the first chunk; for later
                // chunks it steps over the length char just read.
                ++offset;
                // ISO-8859-1 maps each char from 0 to 255 back to exactly one byte, undoing the
                // packing of cipher bytes into chars.
                byte[] chunk = cipher.doFinal(packed.substring(offset, offset + (int)chunkLength).getBytes("ISO-8859-1"));
                String value = decodeModifiedUtf8(chunk).intern();
                decrypted[slot++] = value;
                // Moves offset past the chunk, and stops once the end of the packed text is
                // reached.
                if ((offset += chunkLength) >= length) {
                    break;
                }
                // The char at the new offset gives the length of the next chunk.
                chunkLength = packed.charAt(offset);
            }
            encryptedStrings = decrypted;
            decryptedCache = new String[3];
        }
        catch (Throwable throwable) {
            // The original throwable propagates unwrapped, so the JVM reports it from the class
            // initializer as ExceptionInInitializerError unless it is already an Error.
            throw StringCipher.sneakyThrow(throwable);
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8-style sequences into chars. The output array is
     * sized to the byte count because the decoder never produces more chars than it reads bytes.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        int pos = 0;
        while (pos < length) {
            char c;
            // Any byte below 0xC0 ('À') is copied as one char, including continuation bytes that
            // appear without a lead byte.
            if (((c = (char)(0xFF & bytes[pos])) < 'À')) {
                chars[count++] = c;
                ++pos;
                continue;
            }
            if (c < 'à') {
                c = (char)(c & 0x1F);
                ++pos;
                // Two-byte form: the lead byte keeps 5 bits and the next byte 6 bits; for example,
                // 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                chars[count++] = (char)(c << 6 | (char)(bytes[pos] & 0x3F));
                ++pos;
                continue;
            }
            // A three-byte lead in one of the last two positions has too few bytes after it, so it
            // is skipped and produces no char.
            if (pos >= length - 2) {
                ++pos;
                continue;
            }
            c = (char)(c & 0xF);
            ++pos;
            // Three-byte form: 4 bits from the lead byte, then 6 bits from each of the next two
            // bytes.
            c = (char)(c << 12 | (char)(bytes[pos] & 0x3F) << 6);
            ++pos;
            chars[count++] = (char)(c | (char)(bytes[pos] & 0x3F));
            ++pos;
        }
        return new String(chars, 0, count);
    }

    private static String decryptString(int id, long seed) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only the low 15 bits of the seed take part in choosing the slot; the id and the constant
        // must combine with them to land inside the three-entry arrays.
        int index = id ^ (int)(seed & 0x7FFFL) ^ 0x3C5C;
        // On a cache hit, no cipher work is done at all.
        if (decryptedCache[index] == null) {
            Object[] cipherParts;
            try {
                Long threadId = Thread.currentThread().getId();
                cipherParts = (Object[]) threadCiphers.get(threadId);
                // Each thread builds its cipher objects on its first call and reuses them on later
                // ones.
                if (cipherParts == null) {
                    cipherParts = new Object[3];
                    cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    cipherParts[1] = SecretKeyFactory.getInstance("DES");
                    cipherParts[2] = new IvParameterSpec(new byte[8]);
                    threadCiphers.put(threadId, cipherParts);
                }
            }
            catch (Exception exception) {
                // Failures while obtaining the JCE objects surface as an unchecked
                // RuntimeException that carries the cause.
                throw new RuntimeException("", exception);
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            int pos = 1;
            while (pos < 8) {
                // Uses the same byte extraction as the static initializer, but on the per-call
                // seed, so each string gets its own DES key.
                keyBytes[pos] = (byte)(seed << pos * 8 >>> 56);
                ++pos;
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKeyFactory secretKeyFactory = (SecretKeyFactory)cipherParts[1];
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            ((Cipher)cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherParts[2]);
            byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
            byte[] plain = ((Cipher)cipherParts[0]).doFinal(encrypted);
            // Unlike the first layer, these results are not interned.
            decryptedCache[index] = decodeModifiedUtf8(plain);
        }
        return decryptedCache[index];
    }

    /**
     * Callers leave T inferred as RuntimeException, so a checked throwable can be thrown without
     * declaring it. The RuntimeException return type lets callers write throw sneakyThrow(t),
     * which satisfies definite-assignment rules even though the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Shift-and-add multiplication without carries: for each set bit of the first operand, the
     * shifted second operand is XORed into the result, and the shifted operand is XORed with bits
     * whenever it reaches the overflow bound.
     */
    public static int carrylessMultiply(int a, int b, int bits, long callKey) throws Throwable {
        long mixedKey = key ^ callKey;
        long maskA = mixedKey ^ 0x424bab9cb2ecL;
        long maskB = mixedKey ^ 0x23b551073c50L;
        int result = 0;
        String[] flags = ConfigHolder.getFlags();
        // Both operands first pass through the same resolved helper together with bits and maskA.
        Object[] args = ArgBoxer.box(a, bits, maskA);
        Method method = ArgBoxer.resolveMethod(2100823922105777230L, mixedKey);
        int aReduced;
        try {
            aReduced = (Integer) method.invoke(null, args);
        }
        catch (InvocationTargetException invocationTargetException) {
            throw invocationTargetException.getTargetException();
        }
        args = ArgBoxer.box(b, bits, maskA);
        method = ArgBoxer.resolveMethod(2100823922105777230L, mixedKey);
        int bReduced;
        try {
            bReduced = (Integer) method.invoke(null, args);
        }
        catch (InvocationTargetException invocationTargetException) {
            throw invocationTargetException.getTargetException();
        }
        // When flags are present, the routine returns the second helper result without
        // multiplying.
        if (flags != null) {
            return bReduced;
        }
        // A zero second operand gives 0 without entering the loop.
        if (bReduced == 0) {
            return result;
        }
        args = ArgBoxer.box(maskB, bits);
        method = ArgBoxer.resolveMethod(2160750809985206369L, mixedKey);
        int overflow;
        try {
            // The bound is a single bit; for example, if the helper returns 3 for bits 0b1011,
            // overflow is 8, and a shifted operand of 0b1010 is folded to 0b1010 ^ 0b1011 =
            // 0b0001.
            overflow = 1 << ((Integer) method.invoke(null, args)).intValue();
        }
        catch (InvocationTargetException invocationTargetException) {
            throw invocationTargetException.getTargetException();
        }
        while (aReduced != 0) {
            // The low bit of the first operand decides whether the current shifted second operand
            // is XORed into the result.
            byte aLow = (byte)(aReduced & 1);
            int value = aLow;
            int bound = 1;
            // The shift-and-add step runs only when mixedKey is non-negative.
            if (mixedKey >= 0L) {
                if (aLow == 1) {
                    result ^= bReduced;
                }
                aReduced >>>= 1;
                bReduced <<= 1;
                value = bReduced;
                bound = overflow;
            }
            // fold the shifted operand back below the modulus degree
            if (value >= bound) {
                bReduced ^= bits;
            }
        }
        return result;
    }

    /**
     * Counts right shifts until value reaches zero, starting from -1, so the result is the index
     * of the highest set bit. For example, 0b1011 takes four shifts and gives 3, and 0 gives -1;
     * >>> makes any negative value give 31.
     */
    public static int highestBitIndex(long callKey, int value) {
        long mixedKey = key ^ callKey;
        String[] flags = ConfigHolder.getFlags();
        int result = -1;
        while (true) {
            if (value != 0) {
                ++result;
                if (mixedKey > 0L) {
                    int shifted = value >>> 1;
                    // With flags present, the routine returns after a single shift instead of the
                    // bit index.
                    if (flags != null) return shifted;
                    value = shifted;
                }
                if (flags == null) continue;
            }
            if (mixedKey >= 0L) return result;
        }
    }

    /**
     * Polynomial remainder by repeated subtraction: while the running value's helper-derived
     * degree is at least the divisor's, it XORs in the divisor shifted left by the degree
     * difference. If the helper yields the highest-bit index, 0b1101 with divisor 0b11 becomes 13
     * ^ (3 << 2) = 1, then stops.
     */
    public static int shiftXor(int a, int b, long callKey) throws Throwable {
        long mixedKey = key ^ callKey;
        long salt = mixedKey ^ 0x683fac46ba43L;
        String[] flags = ConfigHolder.getFlags();
        // shiftBase carries the running remainder; when flags are present, degree starts as b
        // without the helper call.
        int shiftBase = a;
        int degree = b;
        Object[] args;
        Method method;
        if (flags == null) {
            // A zero divisor prints a decrypted message to standard error and returns 0 instead of
            // looping.
            if (b == 0) {
                String clear = decryptString(2739, 0x21ddd28ea28d281aL ^ mixedKey);
                System.err.println(clear);
                return 0;
            }
            args = ArgBoxer.box(salt, shiftBase);
            method = ArgBoxer.resolveMethod(-7210319202529325454L, mixedKey);
            try {
                degree = (Integer) method.invoke(null, args);
            }
            catch (InvocationTargetException invocationTargetException) {
                throw invocationTargetException.getTargetException();
            }
        }
        while (true) {
            args = ArgBoxer.box(salt, b);
            method = ArgBoxer.resolveMethod(-7210319202529325454L, mixedKey);
            int divisorDegree;
            try {
                divisorDegree = (Integer) method.invoke(null, args);
            }
            catch (InvocationTargetException invocationTargetException) {
                throw invocationTargetException.getTargetException();
            }
            if (degree < divisorDegree) {
                if (mixedKey >= 0L) return shiftBase;
                // never leaves while the debug flags are set
                while (flags != null) {
                }
            } else {
                args = ArgBoxer.box(salt, shiftBase);
                method = ArgBoxer.resolveMethod(-7210319202529325454L, mixedKey);
                int baseDegree;
                try {
                    baseDegree = (Integer) method.invoke(null, args);
                }
                catch (InvocationTargetException invocationTargetException) {
                    throw invocationTargetException.getTargetException();
                }
                args = ArgBoxer.box(salt, b);
                method = ArgBoxer.resolveMethod(-7210319202529325454L, mixedKey);
                int shift;
                try {
                    shift = (Integer) method.invoke(null, args);
                }
                catch (InvocationTargetException invocationTargetException) {
                    throw invocationTargetException.getTargetException();
                }
                // Shift binds tighter than XOR and subtraction tighter than shift, so this is
                // shiftBase ^ (b << (baseDegree - shift)).
                int shifted = shiftBase ^ b << baseDegree - shift;
                if (flags != null) return shifted;
                shiftBase = shifted;
            }
            // The degree is recomputed after each subtraction, ready for the next comparison.
            args = ArgBoxer.box(salt, shiftBase);
            method = ArgBoxer.resolveMethod(-7210319202529325454L, mixedKey);
            try {
                degree = (Integer) method.invoke(null, args);
            }
            catch (InvocationTargetException invocationTargetException) {
                throw invocationTargetException.getTargetException();
            }
        }
    }

    public static int reduceModulo(int a, short shift, char mask, int modulus, int n) throws Throwable {
        // Rebuilds a 64-bit key from the first three parameters: a fills bits 32 to 63, shift bits
        // 16 to 31 and mask bits 0 to 15, which matches how isPrime splits salt3 into three parts.
        long sessionKey = key ^ ((long)shift << 48 >>> 32 | (long)mask << 48 >>> 48 | (long)a << 32);
        long maskA = sessionKey ^ 0x36e6e859a05cL;
        int modulusVal = modulus;
        String[] flags = ConfigHolder.getFlags();
        int currentN = n;
        // Euclid-style loop: each helper result becomes the new second value and the old second
        // value becomes the first, so the last nonzero value is returned; n equal to 0 returns
        // modulus at once.
        while (currentN != 0) {
            Object[] args = ArgBoxer.box(modulusVal, currentN, maskA);
            Method method = ArgBoxer.resolveMethod(1123600367377247998L, sessionKey);
            int newN;
            try {
                newN = (Integer) method.invoke(null, args);
            }
            catch (InvocationTargetException invocationTargetException) {
                throw invocationTargetException.getTargetException();
            }
            modulusVal = currentN;
            // The pair advances only while a is positive.
            if (a > 0) {
                if (flags != null) return newN;
                currentN = newN;
            }
            if (flags != null) break;
        }
        return modulusVal;
    }

    public static boolean isPrime(long callKey, int n) throws Throwable {
        long mixedKey = key ^ callKey;
        long salt1 = mixedKey ^ 0x769040d61adaL;
        long salt2 = mixedKey ^ 0x5ce4470c1275L;
        long salt3 = mixedKey ^ 0x23d0313086aL;
        // The three parts split salt3 into its top 32 bits, bits 16 to 31 and its low 16 bits.
        int part1 = (int)(salt3 >>> 32);
        int part2 = (int)(salt3 << 32 >>> 48);
        int part3 = (int)(salt3 << 48 >>> 48);
        String[] flags = ConfigHolder.getFlags();
        int limit = n;
        if (flags == null) {
            // Zero is rejected at once.
            if (n == 0) {
                return false;
            }
            Object[] args = ArgBoxer.box(salt2, n);
            Method method = ArgBoxer.resolveMethod(3736290288692717124L, mixedKey);
            try {
                // The round count is half the helper's result, rounded down by the unsigned shift.
                limit = ((Integer) method.invoke(null, args)).intValue() >>> 1;
            }
            catch (InvocationTargetException invocationTargetException) {
                throw invocationTargetException.getTargetException();
            }
        }
        // current starts at 2, the bit pattern with only bit 1 set.
        int current = 2;
        int j = 0;
        while (true) {
            if (j < limit) {
                Object[] args = ArgBoxer.box(current, current, n, salt1);
                Method method = ArgBoxer.resolveMethod(3696652569064825088L, mixedKey);
                try {
                    // Each round passes current twice with n to a helper and keeps the result as
                    // the new current.
                    current = (Integer) method.invoke(null, args);
                }
                catch (InvocationTargetException invocationTargetException) {
                    throw invocationTargetException.getTargetException();
                }
                if (mixedKey > 0L) {
                    if (flags != null) return true;
                    // current ^ 2 flips bit 1 of the running value before the second helper checks
                    // it against n.
                    args = ArgBoxer.box(part1, (short) part2, (char) part3, current ^ 2, n);
                    method = ArgBoxer.resolveMethod(3681089847420203053L, mixedKey);
                    int stringResult;
                    try {
                        stringResult = (Integer) method.invoke(null, args);
                    }
                    catch (InvocationTargetException invocationTargetException) {
                        throw invocationTargetException.getTargetException();
                    }
                    // Any round whose check is not exactly 1 makes the whole test fail; passing
                    // every round returns true.
                    if (stringResult != 1) return false;
                    ++j;
                }
            } else if (mixedKey > 0L) {
                return true;
            }
        }
    }

    /**
     * Searches odd candidates from 2^value + 1 up to below 2^(value + 1) and returns the first one
     * the resolved helper accepts, or 0 if there is none; value 3, for example, tries 9, 11, 13
     * and 15.
     */
    public static int nextPrimeIndex(long callKey, int value) throws Throwable {
        long mixedKey = key ^ callKey;
        long salt = mixedKey ^ 0x78b1a835f6L;
        String[] flags = ConfigHolder.getFlags();
        int shiftVal = value;
        if (flags == null) {
            if (value < 0) {
                String clear = decryptString(1103, 0x3d71024f2af08fd8L ^ mixedKey);
                System.err.println(clear);
                return 0;
            }
            // Capping value at 29 keeps 1 << (value + 1) at or below 2^30, so the limit stays a
            // positive int.
            if (mixedKey > 0L && shiftVal > 29) {
                String clear = decryptString(5206, 0x1569de1c974e9fc3L ^ mixedKey);
                System.err.println(clear);
                return 0;
            }
            // Zero returns 1 without searching.
            if (shiftVal == 0) {
                return 1;
            }
            shiftVal = 1 << value;
        }
        int startPos = shiftVal + 1;
        // Shift binds looser than addition, so this is 1 << (value + 1).
        int limit = 1 << value + 1;
        int i = startPos;
        while (true) {
            if (i < limit) {
                Object[] args = ArgBoxer.box(salt, i);
                Method method = ArgBoxer.resolveMethod(3616867350990244041L, mixedKey);
                boolean prime;
                try {
                    prime = ((Boolean) method.invoke(null, args)).booleanValue();
                }
                catch (InvocationTargetException invocationTargetException) {
                    throw invocationTargetException.getTargetException();
                }
                // With flags present, only the first candidate is tested, and its answer is
                // returned as 1 or 0.
                if (flags != null) return prime ? 1 : 0;
                if (prime) return i;
                // Stepping by 2 from an odd start means only odd candidates are tried.
                i += 2;
            } else if (mixedKey >= 0L) {
                return 0;
            }
        }
    }
}
