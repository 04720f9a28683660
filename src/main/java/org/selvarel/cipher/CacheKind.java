/*
 * Builds a fixed table of twelve kinds, each pairing an int code with a text label, and resolves
 * caller arguments to one of them. The static initializer first decrypts a DES-encrypted string
 * table. For each kind, it then invokes a reflectively resolved static method on boxed arguments
 * and stores the kind under the returned name. lookup makes a similar reflective call on
 * caller-supplied arguments and returns the kind stored under the result. String constants come
 * from decrypt, which caches each plaintext per table slot and reuses cipher objects per thread.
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

public final class CacheKind implements KeyedValue {

    /**
     * Name-to-kind table filled only during class setup and then wrapped unmodifiable, so lookup
     * only reads it; a repeated name would keep the later kind.
     */
    private static final Map<String, CacheKind> byName;
    /**
     * Identifier set to 1 through 12 in the order the kinds are built below.
     */
    private final int code;
    /**
     * Text returned by toString, produced by decrypt during setup.
     */
    private final String label;

    /**
     * Every key in this class is derived from this value by XOR. Field initializers run in textual
     * order, so it is set before the static block that reads it.
     */
    private static final long seed = ConstantTable.combine(-4635023059388886171L, -8613442879490571579L, null).advance(31760249135148L);
    /**
     * Encrypted entries, one per slot; each char is one ciphertext byte under ISO-8859-1.
     */
    private static final String[] strings;
    /**
     * Plaintexts parallel to strings; a null slot means that entry has not been decrypted yet.
     */
    private static final String[] decoded;
    // per-thread cipher, key factory and IV used by decrypt
    private static final Map<Long, Object[]> cipherCache;

    static {
        try {
            // key drives the DES key here and every decrypt call in this block; argKey is passed
            // as the last boxed argument of each name computation.
            long key = seed ^ 0x3de9a3cf2db2L;
            long argKey = key ^ 0x16ac3c303718L;
            cipherCache = new HashMap<>(13);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Splits key into its eight bytes, most significant first: 0x0102030405060708 gives
            // {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] k = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int ki = 1; ki < 8; ki++) {
                k[ki] = (byte) (key << ki * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));

            // the encrypted table is stored as length-prefixed chunks
            String[] table = new String[22];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            // The starting char gives the first chunk's length. After each chunk, the next char
            // gives the following chunk's length, and the pos++ at the loop top steps past it.
            char chunk = '(';
            int pos = -1;
            while (true) {
                pos++;
                // Each chunk is decrypted on its own, decoded and interned, filling table in
                // order.
                String entry = decodeUtf8(cipher.doFinal(packed.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
                table[count++] = entry;
                if ((pos += chunk) >= packedLength) {
                    break;
                }
                chunk = packed.charAt(pos);
            }
            // A second packed source continues filling the same table from where count stopped.
            String packed2 = "";
            int packedLength2 = ""
                    .length();
            char chunk2 = '\u0010';
            int pos2 = -1;
            while (true) {
                pos2++;
                String entry = decodeUtf8(cipher.doFinal(packed2.substring(pos2, pos2 + chunk2).getBytes("ISO-8859-1"))).intern();
                table[count++] = entry;
                if ((pos2 += chunk2) >= packedLength2) {
                    break;
                }
                chunk2 = packed2.charAt(pos2);
            }
            strings = table;
            // Must be assigned before the first decrypt call below, because decrypt reads and
            // writes this array.
            decoded = new String[22];

            Map<String, CacheKind> map = new HashMap<>();
            Object[] args;
            Method method;
            String name;

            // The resolved method turns a decrypted string, four ints and argKey into the name
            // under which the kind is stored.
            args = ArgBoxer.box(decrypt(31793, 0x6a9ba23657082f4dL ^ key), 32, 16, 67, 10, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so the callee's own exception propagates.
                throw e.getTargetException();
            }
            // Code 1. Each following block repeats this pattern with different arguments for codes
            // 2 through 12.
            map.put(name, new CacheKind(1, decrypt(27268, 0x74b4a88ce29839e7L ^ key)));

            args = ArgBoxer.box(decrypt(17746, 0x4bfa8280e6e9163eL ^ key), 32, 16, 67, 16, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(2, decrypt(19521, 0x2780bf0c73579f20L ^ key)));

            args = ArgBoxer.box(decrypt(17746, 0x4bfa8280e6e9163eL ^ key), 32, 16, 67, 20, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(3, decrypt(11989, 0x2d49bfd7c8fdfdb3L ^ key)));

            args = ArgBoxer.box(decrypt(17732, 0x5a2e287b21a49620L ^ key), 64, 16, 131, 10, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(4, decrypt(23611, 0x5fabe4df92510f55L ^ key)));

            args = ArgBoxer.box(decrypt(31937, 0x2cbac30e7bd6afb8L ^ key), 64, 16, 131, 16, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(5, decrypt(924, 0x7af6f095069150f9L ^ key)));

            args = ArgBoxer.box(decrypt(31937, 0x2cbac30e7bd6afb8L ^ key), 64, 16, 131, 20, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(6, decrypt(26947, 0x60026bfed4953a2bL ^ key)));

            args = ArgBoxer.box(decrypt(3931, 0x39071a6e6b135c34L ^ key), 32, 16, 67, 10, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(7, decrypt(26511, 0x71476202bda534f5L ^ key)));

            args = ArgBoxer.box(decrypt(22954, 0x3a65da88081e0acdL ^ key), 32, 16, 67, 16, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(8, decrypt(20019, 0x9e992b168529d5aL ^ key)));

            args = ArgBoxer.box(decrypt(22954, 0x3a65da88081e0acdL ^ key), 32, 16, 67, 20, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(9, decrypt(17055, 0x4361023dedc11f4L ^ key)));

            args = ArgBoxer.box(decrypt(21296, 0x7808a8f0b2498050L ^ key), 64, 16, 131, 10, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(10, decrypt(16883, 0x373c4998dbf59288L ^ key)));

            args = ArgBoxer.box(decrypt(23985, 0x32e73c427cc08ed3L ^ key), 64, 16, 131, 16, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(11, decrypt(4991, 0x2b6c36a09ee44012L ^ key)));

            args = ArgBoxer.box(decrypt(23985, 0x32e73c427cc08ed3L ^ key), 64, 16, 131, 20, argKey);
            method = ArgBoxer.resolveMethod(9148926658534727547L, key);
            try {
                name = (String) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            map.put(name, new CacheKind(12, decrypt(17347, 0x766fc264a37e10a9L ^ key)));

            byName = Collections.unmodifiableMap(map);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged. Because it leaves a static initializer,
            // the JVM wraps any non-Error in ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Private, so the only instances are the twelve made during class setup.
     */
    private CacheKind(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * The three key parts are reassembled into one mask. The mask decrypts the null-check message
     * and selects the reflective method that computes the name.
     */
    public static CacheKind lookup(int keyHigh, String prefix, short keyMid, int a1, int a2, int a3, short keyLow, int a4) throws Throwable {
        // keyHigh fills bits 32–63, the low 16 bits of keyMid fill bits 16–31, and those of keyLow
        // fill bits 0–15. For example, 1, 2 and 3 give 0x0000000100020003 before the XOR with
        // seed.
        long mask = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed;
        long rightMask = mask ^ 0x31e328eff320L;
        try {
            if (prefix == null) {
                // A null prefix fails fast, with a message decrypted under the caller-derived
                // mask.
                throw new NullPointerException(decrypt(25608, 0x5fd319ff62d87348L ^ mask));
            }
        } catch (NullPointerException e) {
            throw wrapNpe(e);
        }
        Object[] argBag = ArgBoxer.box(prefix, a1, a2, a3, a4, rightMask);
        Method method = ArgBoxer.resolveMethod(-4985586914526520509L, mask);
        String name;
        try {
            name = (String) method.invoke(null, argBag);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        // Yields null when the computed name matches none of the stored names.
        return byName.get(name);
    }

    /**
     * Joins prefix and the four ints with hyphens; key only affects the mask used to decrypt the
     * null-check message.
     */
    private static String buildKey(String prefix, int number, int showMinor, int isHezi, int button, long key) {
        long mask = seed ^ key;
        try {
            if (prefix == null) {
                throw new NullPointerException(decrypt(16556, 0x14a159dd1f2d718aL ^ mask));
            }
        } catch (NullPointerException e) {
            throw wrapNpe(e);
        }
        // For example, "x", 1, 2, 3, 4 gives "x-1-2-3-4".
        return prefix + "-" + number + "-" + showMinor + "-" + isHezi + "-" + button;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Returns the same instance unchanged.
     */
    private static NullPointerException wrapNpe(NullPointerException e) {
        return e;
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars, with the char array sized to the
     * byte count as an upper bound.
     */
    private static String decodeUtf8(byte[] bArr) {
        char[] cArr = new char[bArr.length];
        int ri = 0;
        int wi = 0;
        while (ri < bArr.length) {
            int b1 = 255 & bArr[ri];
            // Bytes below 192, including stray continuation bytes 128–191, become a char of the
            // same value.
            if (b1 < 192) {
                cArr[wi++] = (char) b1;
            } else if (b1 < 224) {
                // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                cArr[wi++] = (char) (((b1 & 31) << 6) | (bArr[++ri] & 63));
            } else if (ri < (bArr.length - 2)) {
                cArr[wi++] = (char) (((b1 & 15) << 12) | ((bArr[++ri] & 63) << 6) | (bArr[++ri] & 63));
            }
            ++ri;
        }
        return new String(cArr, 0, wi);
    }

    // Decrypts and caches one entry of the string table; the DES key is taken from the given long.
    private static String decrypt(int i, long key) {
        try {
            // The slot index comes from XORing i with the low 15 bits of key and a fixed value, so
            // the same i maps to different slots under different keys.
            int idx = i ^ (int) (key & 32767) ^ 11161;
            if (decoded[idx] == null) {
                Object[] ctx;
                try {
                    // Cipher objects are looked up by thread id, so one thread's init and doFinal
                    // do not share a cipher instance with another thread.
                    Long threadId = Thread.currentThread().getId();
                    ctx = cipherCache.get(threadId);
                    if (ctx == null) {
                        ctx = new Object[3];
                        ctx[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ctx[1] = SecretKeyFactory.getInstance("DES");
                        ctx[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, ctx);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("org/b/i/a/f/iT", e);
                }
                // Builds the key bytes the same way as the static block, most significant byte
                // first.
                byte[] k = new byte[8];
                k[0] = (byte) ((key >>> 56));
                for (int ki = 1; ki < 8; ki++) {
                    k[ki] = (byte) ((key << (ki * 8) >>> 56));
                }
                DESKeySpec keySpec = new DESKeySpec(k);
                SecretKey sk = ((SecretKeyFactory) ctx[1]).generateSecret(keySpec);
                ((Cipher) ctx[0]).init(Cipher.DECRYPT_MODE, sk, (IvParameterSpec) ctx[2]);
                // ISO-8859-1 maps each char back to exactly one byte, restoring the ciphertext.
                byte[] bytes = strings[idx].getBytes("ISO-8859-1");
                decoded[idx] = decodeUtf8(((Cipher) ctx[0]).doFinal(bytes));
            }
            return decoded[idx];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Callers write throw sneakyThrow(e). The unchecked cast erases to Throwable, so checked
     * exceptions pass through without being declared, and the method itself never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
