/*
 * Holds an RSA-style key pair whose private value is computed by a method resolved at run time.
 * The static initializer must run first: it derives seed, sets up the per-thread cipher map, the
 * ciphertext table and its cache, then fills modulus from a decrypted hex string and exponent from
 * a static call. Each constructor or reduce call XORs a caller nonce with seed and uses the result
 * both to resolve methods through ArgBoxer and to form the keys that decryptString uses for error
 * messages.
 */
package org.b.crypto2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ArgBoxer;
import org.args.ConstantTable;
import org.args.Handler;

public class RsaKey extends CipherBase {
    private static final BigInteger modulus;
    private static final BigInteger exponent;
    private BigInteger privateKey;
    private BigInteger publicKey;
    private static Handler[] handlers;
    /**
     * Every nonce passed to the constructor or reduce is XORed with this value before use.
     */
    private static final long seed;
    private static final String[] cipherTexts;
    private static final String[] stringCache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so threads never
     * share one Cipher's init state.
     */
    private static final Map threadParams;

    public RsaKey(boolean verbose, BigInteger source, BigInteger publicKey, long nonce) {
        super(verbose);
        long decoded = seed ^ nonce;
        long mask = decoded ^ 0x3da99e1800L;
        int[] flags = getFlags();
        try {
            // When getFlags returns null nothing is assigned, so both key fields stay null.
            if (flags != null) {
                // With verbose set, check is 1 and the reflective call is skipped, so the odd-bit
                // test below passes; with verbose clear and decoded at or below zero, check stays
                // 0 and construction throws.
                int check = verbose ? 1 : 0;
                if (decoded > 0L && !verbose) {
                    Object[] args = ArgBoxer.packArgs();
                    Method method = ArgBoxer.resolveMethod(-1503592416201904566L, decoded);
                    try {
                        check = ((Integer) method.invoke(publicKey, args)).intValue();
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                // The low bit of the check value must be set
                if ((check & 1) == 0) {
                    throw new IllegalArgumentException(decryptString(8558, 0x1422d260ad17b13cL ^ decoded));
                }
                Object[] args = ArgBoxer.box(source, mask);
                Method method = ArgBoxer.resolveMethod(-1495234096986232035L, decoded);
                try {
                    this.privateKey = (BigInteger) method.invoke(this, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // The publicKey argument is stored as given, after privateKey has been computed.
                this.publicKey = publicKey;
            }
        } catch (Throwable t) {
            // Rethrows the original Throwable, checked or not, without wrapping it.
            throw rethrow(t);
        }
    }

    // Runs the checks on the input and returns it unchanged when they pass
    private BigInteger reduce(BigInteger input, long seed) throws Throwable {
        long decoded = this.seed ^ seed;
        long mask = decoded ^ 0x64aa8495cde9L;
        // mask is split into three unsigned pieces, e.g. mask 0x0000000100020003 gives iter 1,
        // offset 2 and factor 3.
        int iter = (int)(mask >>> 32);
        int offset = (int)(mask << 32 >>> 48);
        int factor = (int)(mask << 48 >>> 48);
        int[] flags = getFlags();
        Object[] args = ArgBoxer.packArgs();
        Method method = ArgBoxer.resolveMethod(6638691725926127945L, decoded);
        boolean isReduced;
        try {
            // The first test is the low bit of the int returned by the method resolved for input.
            isReduced = (((Integer) method.invoke(input, args)).intValue() & 1) != 0;
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        // With a positive decoded value and non-null flags, an even result fails at once;
        // otherwise the flag is replaced by the boolean from a static call given the three mask
        // pieces and a decrypted string.
        if (decoded > 0L && flags != null) {
            if (!isReduced) {
                throw new IllegalArgumentException(decryptString(2780, 0x34bda0646f612d89L ^ decoded));
            }
            args = ArgBoxer.packArgs(iter, offset, (short)factor, decryptString(12677, 0x2970b0a04ba196d3L ^ decoded));
            method = ArgBoxer.resolveMethod(6723337405534499434L, decoded);
            try {
                isReduced = ((Boolean) method.invoke(null, args)).booleanValue();
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
        // If the flag is still false, input is first combined with modulus and the result tested
        // against exponent; that second test decides whether input is accepted.
        if (flags != null) {
            if (isReduced) {
                return input;
            }
            args = ArgBoxer.box(modulus);
            method = ArgBoxer.resolveMethod(6702081273172015506L, decoded);
            BigInteger result;
            try {
                result = (BigInteger) method.invoke(input, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            args = ArgBoxer.box(exponent);
            method = ArgBoxer.resolveMethod(6564006633813392341L, decoded);
            try {
                isReduced = ((Boolean) method.invoke(result, args)).booleanValue();
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
        // With flags null, only the low-bit test above decides the outcome.
        if (!isReduced) {
            throw new IllegalArgumentException(decryptString(22582, 0x7d8feca18841ff61L ^ decoded));
        }
        // input itself is returned unchanged on every successful path.
        return input;
    }

    public BigInteger getPrivateKey() {
        return this.privateKey;
    }

    public BigInteger getPublicKey() {
        return this.publicKey;
    }

    public static void setHandlers(Handler[] handlers) {
        RsaKey.handlers = handlers;
    }

    public static Handler[] getHandlers() {
        return handlers;
    }

    private static String decodeUtf8(byte[] bytes) {
        char[] result = new char[bytes.length];
        int len = 0;
        int i = 0;
        while (i < result.length) {
            // Bytes below 192 are copied as one char each; lead bytes from 192 take one following
            // byte, and from 224 take two, e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
            int mask = 0xff & bytes[i];
            if (mask < 192) {
                result[(len++)] = (char)mask;
            } else if (mask < 224) {
                result[(len++)] = (char)((char)((char)mask & 0x1F) << '\006' | (char)(bytes[(++i)] & 0x3F));
            } else if (i < result.length - 2) {
                result[(len++)] = (char)((char)((char)mask & 0xF) << '\f' | (char)(bytes[(++i)] & 0x3F) << '\006' | (char)(bytes[(++i)] & 0x3F));
            }
            i++;
        }
        // result is sized to the byte count, which is enough since each char consumes at least one
        // byte; len trims the unused tail.
        return new String(result, 0, len);
    }

    // Decrypts the string at the index derived from id and seed, caching the result
    private static String decryptString(int id, long seed) {
        try {
            // Only the low 15 bits of seed enter the cache index; the full seed still forms the
            // DES key below.
            int key = id ^ (int)(seed & 0x7FFF) ^ 0x7F2A;
            if (stringCache[key] == null) {
                long threadId;
                Object[] cipherParams = null;
                try {
                    threadId = Thread.currentThread().getId();
                    cipherParams = (Object[])threadParams.get(Long.valueOf(threadId));
                    if (cipherParams == null) {
                        cipherParams = new Object[3];
                        cipherParams[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParams[1] = SecretKeyFactory.getInstance("DES");
                        cipherParams[2] = new IvParameterSpec(new byte[8]);
                        threadParams.put(Long.valueOf(threadId), cipherParams);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                // The eight DES key bytes are the seed's bytes taken big-endian, the same layout
                // the static initializer uses.
                long temp = seed;
                byte[] bytes = new byte[8];
                bytes[0] = (byte)(temp >>> 56);
                for (int i = 1; i < 8; i++) {
                    bytes[i] = (byte)(temp << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(bytes);

                SecretKey key2 = ((SecretKeyFactory)cipherParams[1]).generateSecret(keySpec);
                ((Cipher)cipherParams[0]).init(Cipher.DECRYPT_MODE, key2, (IvParameterSpec)cipherParams[2]);
                // ISO-8859-1 maps each char of the stored text to exactly one byte, recovering the
                // raw ciphertext.
                byte[] v = cipherTexts[key].getBytes("ISO-8859-1");
                byte[] u = ((Cipher)cipherParams[0]).doFinal(v);
                // Once decrypted, later calls with the same index return the cached String.
                stringCache[key] = decodeUtf8(u);
            }
            return stringCache[key];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable escape without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler treats the
     * path as ended, though the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        seed = ConstantTable.combine(
                4667565375235119016L,
                -2555958840230461401L, null)
                .advance(190351195206381L);
        try {
            long key = seed ^ 0x2728f6f95f9bL;
            Handler[] handlers = new Handler[3];

            Map theMap = new HashMap(13);
            // threadParams must be set before decryptString is first called below.
            threadParams = theMap;

            setHandlers(handlers);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretFactory = SecretKeyFactory.getInstance("DES");

            // DES key bytes are taken big-endian from the long
            byte[] bytes = new byte[8];
            bytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(bytes);
            SecretKey theKey = secretFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, theKey, new IvParameterSpec(new byte[8]));

            // Each block is a sequence of length-prefixed encrypted chunks
            String[] decodedStrings = new String[5];
            int j = 0;
            String firstBlock = "";
            int i = -1; int k = "".length();
            // Each chunk's length sits in the char just before it; the first length comes from the
            // loop's start value. With i at -1, ++i starts the chunk at 0 and it ends at 40, then
            // i lands on the next length char at 40 and the next chunk starts at 41.
            for (char c1 = '('; ; c1 = firstBlock.charAt(i)) {
                decodedStrings[(j++)] = decodeUtf8(cipher.doFinal(firstBlock.substring(++i, i + c1).getBytes("ISO-8859-1"))).intern();
                if ((i += c1) >= k) break;
            }
            String secondBlock = "";
            int m = -1; int secondLength = "".length();
            for (char c2 = '@'; ; c2 = secondBlock.charAt(m)) {
                // j carries on from the first block, so both blocks fill one five-slot table in
                // order.
                decodedStrings[(j++)] = decodeUtf8(cipher.doFinal(secondBlock.substring(++m, m + c2).getBytes("ISO-8859-1"))).intern();
                if ((m += c2) >= secondLength) break;
            }
            cipherTexts = decodedStrings;
            stringCache = new String[5];
            // cipherTexts and stringCache are assigned just before, since this decryptString call
            // needs both; the result is parsed as base-16.
            modulus = new BigInteger(decryptString(16952, 0x5e596e20b2464d8bL ^ key), 16);

            // exponent comes from a static method resolved with key and called with the long
            // argument 1.
            Object[] args = ArgBoxer.packArgs(1L);
            Method method = ArgBoxer.resolveMethod(-776939064309334447L, key);
            BigInteger value;
            try {
                value = (BigInteger) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            exponent = value;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
}
