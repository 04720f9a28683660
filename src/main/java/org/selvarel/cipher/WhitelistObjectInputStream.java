/*
 * Limits Java deserialization to expected classes. When BasePatcher.getFlags() returns null,
 * resolveClass accepts the first class descriptor only if its name equals the class given to the
 * constructor, and accepts later descriptors only if their names are in a static allow set. The
 * static initializer decrypts DES/CBC chunks into encryptedStrings. decryptString then decrypts a
 * slot again on demand and caches the result, which yields the allow-set names and the two
 * rejection messages. Setup and decryption errors are rethrown unchecked through sneakyThrow.
 */
package org.selvarel.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ConstantTable;

class WhitelistObjectInputStream extends ObjectInputStream {

    /**
     * Filled once in the static initializer and only read afterwards.
     */
    private static final Set allowedClassNames;

    private final Class expectedClass;

    /**
     * Per stream; on the null-flags path it turns true once the first descriptor has matched
     * expectedClass, so that exact-name test runs only once.
     */
    private boolean checked = false;

    /**
     * Every key in this class is this value XORed with a constant.
     */
    private static final long seed = ConstantTable.combine(6398065372423180679L, 8208921423583271328L, null).advance(153236294185849L);

    /**
     * Indexed by slot; decryptString turns these strings back into bytes with ISO-8859-1.
     */
    private static final String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings; a null slot has not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so decryptString can
     * reuse them.
     */
    private static final Map cipherCache;

    static {
        try {
            long l = seed ^ 0x3e46a6252678L;
            cipherCache = new HashMap<>(13);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            // DES key from the eight bytes of the derived long, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i moves byte i to the top and >>> 56 brings it down, so
                // 0x0102030405060708 yields bytes 01 to 08.
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            // Each chunk is decrypted with doFinal, so the same cipher restarts from the zero IV
            // for every chunk.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[14];
            int count = 0;
            // each chunk after the first is prefixed by a char holding its length
            String data = "";
            int length = ""
                    .length();
            char chunkLength = '(';
            // Starting at -1 makes the first increment land on 0; later increments step past each
            // chunk's length char.
            int index = -1;
            while (true) {
                index++;
                // ISO-8859-1 maps each char to exactly one byte value for the cipher.
                String decoded = decodeModifiedUtf8(cipher.doFinal(data.substring(index, index + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = decoded;
                // After adding the chunk length, index points at the next length char or past the
                // end, which ends the loop.
                if ((index += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(index);
            }
            String data2 = "";
            int length2 = ""
                    .length();
            // The second block has its own first-chunk length and appends to strings after the
            // first block's entries.
            char chunkLength2 = '\u0018';
            int index2 = -1;
            while (true) {
                index2++;
                String decoded = decodeModifiedUtf8(cipher.doFinal(data2.substring(index2, index2 + chunkLength2).getBytes("ISO-8859-1"))).intern();
                strings[count++] = decoded;
                if ((index2 += chunkLength2) >= length2) {
                    break;
                }
                chunkLength2 = data2.charAt(index2);
            }
            // Each entry is decrypted again by decryptString, using a key built from its call
            // arguments.
            encryptedStrings = strings;
            decryptedStrings = new String[14];
            allowedClassNames = new HashSet<>();
            // Twelve names are added by slot and key; the set holds fewer if two of them decrypt
            // to the same name.
            allowedClassNames.add(decryptString(29693, 0x91d3088926d3ad1L ^ l));
            allowedClassNames.add(decryptString(28128, 0x371a03fb313b24c5L ^ l));
            allowedClassNames.add(decryptString(16821, 0x6a10f374ff710893L ^ l));
            allowedClassNames.add(decryptString(8983, 0x6693b1f9e517ea3fL ^ l));
            allowedClassNames.add(decryptString(18534, 0xde502dcaacf8142L ^ l));
            allowedClassNames.add(decryptString(16865, 0xe553f30c11a88ccL ^ l));
            allowedClassNames.add(decryptString(5840, 0xc90bced7499dff1L ^ l));
            allowedClassNames.add(decryptString(7168, 0x38296daebc8d5527L ^ l));
            allowedClassNames.add(decryptString(6933, 0x37cc401a0dbc5236L ^ l));
            allowedClassNames.add(decryptString(5192, 0x1902a242274bdd68L ^ l));
            allowedClassNames.add(decryptString(18818, 0x6ec7e869320200adL ^ l));
            allowedClassNames.add(decryptString(30656, 0x49c988b5cbddbee9L ^ l));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only the name of type is compared later, not Class identity.
     */
    WhitelistObjectInputStream(Class type, InputStream input) throws IOException {
        super(input);
        expectedClass = type;
    }

    // The first class read must be the expected one; later classes must be on the allowed list.
    @Override
    protected Class<?> resolveClass(ObjectStreamClass objectStreamClass) throws IOException, ClassNotFoundException {
        long l = seed ^ 0x6c1897506e4cL;
        // flags is read once per call and selects one of the two checking paths below.
        String[] flags = BasePatcher.getFlags();
        try {
            boolean allowed = checked;
            if (flags == null) {
                if (!allowed) {
                    if (!objectStreamClass.getName().equals(expectedClass.getName())) {
                        throw new InvalidClassException(decryptString(14196, 0x2b92a48ce18d366eL ^ l), objectStreamClass.getName());
                    }
                    checked = true;
                    if (flags == null) {
                        return super.resolveClass(objectStreamClass);
                    }
                }
                allowed = allowedClassNames.contains(objectStreamClass.getName());
            }
            // When flags is non-null, allowed stays equal to checked, so a descriptor passes only
            // if an earlier null-flags call already set checked.
            if (!allowed) {
                throw new InvalidClassException(decryptString(15609, 0x52367b16fc7bdefL ^ l), objectStreamClass.getName());
            }
        } catch (IOException ioexception) {
            // passThrough returns its argument unchanged, so callers see the original
            // InvalidClassException.
            throw passThrough(ioexception);
        }
        return super.resolveClass(objectStreamClass);
    }

    private static IOException passThrough(IOException ioexception) {
        return ioexception;
    }

    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length;
        // One char per byte is an upper bound, because every decoded char consumes at least one
        // byte.
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char combined = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char combined = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            }
        }
        // count can be smaller than length when multi-byte sequences were merged.
        return new String(chars, 0, count);
    }

    private static String decryptString(int index, long key) {
        try {
            // For example, index 1 with key low bits 0x43A8 gives slot 1 ^ 0x43A8 ^ 0x43A9 = 0; a
            // slot outside 0 to 13 throws, and that is rethrown by sneakyThrow.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x43a9;
            if (decryptedStrings[slot] == null) {
                Object[] ciphers;
                try {
                    // one cipher set per thread
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) cipherCache.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, ciphers);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                ((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ciphers[2]);
                byte[] bytes = encryptedStrings[slot].getBytes("ISO-8859-1");
                decryptedStrings[slot] = decodeModifiedUtf8(((Cipher) ciphers[0]).doFinal(bytes));
            }
            // Later calls for the same slot skip decryption and return the cached string.
            return decryptedStrings[slot];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns the cast to T into a no-op, so a checked throwable leaves without a throws
        // clause; the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
