/*
 * Holds a set of byte arrays (data, tag, nonce, salt and an optional extra array) along with a
 * kind, a count and an index, and converts them to and from a structured form. Every call beyond a
 * plain field read goes through reflection: ArgBoxer.resolveMethod looks up a method from a 64-bit
 * id and a key, ArgBoxer.pack bundles the arguments with a key value, and the static call helper
 * invokes the result. Each public entry point takes a long, or that long split into parts, and
 * XORs it with KEY_SEED and a per-site constant to get the keys those lookups need. fromObject
 * parses a Source through the private constructor, and toDescriptor builds a Message back from the
 * fields. Exception messages come from decryptString, which reads a table filled by the static
 * initializer.
 */
package org.b.secure;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.braretro.common.Constants;
import org.args.ArgBoxer;
import org.braretro.encoding.ByteValue;
import org.args.Context;
import org.args.FieldValue;
import org.args.Handle;
import org.args.Handler;
import org.args.ConstantTable;
import org.args.Message;
import org.args.Option;
import org.args.Source;
import org.braretro.encoding.TaggedValue;

/**
 * All fields are final and are set exactly once, by one of the three constructors.
 */
public class EncryptedBlock extends Handler {

    /**
     * Set to 0 by the first public constructor and 1 by the second; the parsing constructor stores
     * the version it read, or 0 when a session flag is set.
     */
    private final int kind;
    private final int count;
    /**
     * The stored arrays are whatever the resolved method returned, and the getters pass them
     * through another resolved method instead of returning them directly.
     */
    private final byte[] data;
    private final byte[] tag;
    private final byte[] nonce;
    private final byte[] salt;
    /**
     * Stays -1 from the first constructor and whenever the parsed key sequence has five elements;
     * otherwise it is supplied by the caller or read from element 5.
     */
    private final int index;
    private final byte[] extra;
    private static final long KEY_SEED_b = -7701972799336186769l;
    private static final long KEY_SEED_a = -8961183618614846141l;
    /**
     * Every key in the class is XORed with this value first, so changing it changes every derived
     * key and every method lookup.
     */
    private static final long KEY_SEED = ConstantTable.combine(KEY_SEED_b, KEY_SEED_a, null).advance(127170077355254l);

    public EncryptedBlock(final int count, final byte[] data, final byte[] tag, final long key, final byte[] nonce, final byte[] salt, final byte[] extra) throws Throwable {

        // key_a selects the method through resolveMethod, and key_b, which differs from it by a
        // fixed constant, is packed with each array. All five arrays go through the same resolved
        // method.
        final long key_a = KEY_SEED ^ key;
        final long key_b = key_a ^ 0x593035524feL;
            this.kind = 0;
            this.count = count;
            this.data = (byte[]) call(null, ArgBoxer.pack(key_b, data), ArgBoxer.resolveMethod(2404380423014669493L, key_a));
            this.tag = (byte[]) call(null, ArgBoxer.pack(key_b, tag), ArgBoxer.resolveMethod(2404380423014669493L, key_a));
            this.nonce = (byte[]) call(null, ArgBoxer.pack(key_b, nonce), ArgBoxer.resolveMethod(2404380423014669493L, key_a));
            this.salt = (byte[]) call(null, ArgBoxer.pack(key_b, salt), ArgBoxer.resolveMethod(2404380423014669493L, key_a));
            this.extra = (byte[]) call(null, ArgBoxer.pack(key_b, extra), ArgBoxer.resolveMethod(2404380423014669493l, key_a));
            // -1 makes toDescriptor write 0 as the leading field and leave out the index option.
            this.index = -1;

    }

    public EncryptedBlock(final int count, final long k, final byte[] data, final int n, final byte[] tag, final byte[] nonce, final byte[] salt, final byte[] extra, final int index) throws Throwable {

        // k supplies the high 32 bits and n the low 32. The shift pair n << 32 >>> 32 removes sign
        // extension, so n = -1 contributes 0x00000000FFFFFFFF rather than all ones.
        final long key = ((k << 32) | ((long) n << 32 >>> 32)) ^ KEY_SEED;
        final long key_2 = key ^ 0x6ca7430ed9f6l;

            this.kind = 1;
            this.count = count;

            this.data = (byte[]) call(null, ArgBoxer.pack(key_2, data), ArgBoxer.resolveMethod(-2569731893450071619l, key));
            this.tag = (byte[]) call(null, ArgBoxer.pack(key_2, tag), ArgBoxer.resolveMethod(-2569731893450071619l, key));

            this.nonce = (byte[]) call(null, ArgBoxer.pack(key_2, nonce), ArgBoxer.resolveMethod(-2569731893450071619l, key));
            this.salt = (byte[]) call(null, ArgBoxer.pack(key_2, salt), ArgBoxer.resolveMethod(-2569731893450071619l, key));
            this.extra = (byte[]) call(null, ArgBoxer.pack(key_2, extra), ArgBoxer.resolveMethod(-2569731893450071619l, key));
            this.index = index;
    }

    public static EncryptedBlock fromObject(final int keyHigh, final Object object, final char keyMid, final char keyLow) throws Throwable {

        // keyHigh fills bits 63..32, keyMid bits 31..16 (the char is shifted up 48 and back down
        // 32), and keyLow bits 15..0. For example, 1, 2, 3 give 0x0000000100020003 before the XOR.
        final long key = (((long) keyHigh << 32) | ((long) keyMid << 48  >>> 32) | ((long) keyLow << 48 >>> 48)) ^ KEY_SEED;
        final long key_a = key ^ 0x3e8acf8ab91dL;
        final long key_b = key ^ 0x319d04f2ae2dL;
        // key_b is split into its top 16 bits, the next 16 bits and the low 32 bits, the same
        // layout the private constructor rebuilds, so t there equals key_b ^ KEY_SEED. The (short)
        // cast makes keyMid negative there when bit 47 of key_b is set.
        int blockHigh = (int) (key_b >>> 48);
        int blockMid = (int) (key_b << 16 >>> 48);
        int blockLow = (int) (key_b << 32 >>> 32);

        // a set flag makes even an existing block get parsed again
        final String flag = SessionFlags.current();

        // An existing instance is returned unchanged only when no flag is set. A null object falls
        // through and returns null.
        if (flag == null && object instanceof EncryptedBlock) {

            return (EncryptedBlock) object;

        } else if (object != null) {

            // The object is first converted to a Source by a resolved method, and that Source is
            // then parsed.
            return new EncryptedBlock((char) blockHigh, (short) blockMid, blockLow, (Source) call(null, ArgBoxer.pack(object, key_a), ArgBoxer.resolveMethod(2754599064762926725L, key)));

        }

        return null;
    }

    private EncryptedBlock(final char keyHigh, final short keyMid, final int keyLow, final Source source) throws Throwable {

        // This rebuilds the long that fromObject split: keyHigh goes to bits 63..48, keyMid to
        // bits 47..32 and keyLow to bits 31..0.
        final long t = (((long) keyHigh << 48) | ((long)keyMid << 48 >>> 16) | ((long)keyLow << 32 >>> 32)) ^ KEY_SEED;

            // Each role gets its own key, t XORed with a fixed constant. The method lookups
            // themselves always use t.
            final long checkKey = t ^ 0x734a5a77b587l;
            final long sequenceKey = t ^ 0x7d5a319b9e8dl;
            final long sizeKey = t ^ 0x6896c711f905l;

            final long taggedIntKey = t ^ 0x72376459e7f4l;
            final long taggedBytesKey = t ^ 0x437bdca046c8l;
            final long elementKey = t ^ 0x675fc703c3dl;
            final long copyKey = t ^ 0x7105893073bl;
            final long intKey = t ^ 0x3e59d68aaf45l;

            final long valueKey = t ^ 0x6edab7797001l;
            final long bytesKey = t ^ 0x6daeae9c4909l;

            // bytesKey is split as 32/16/16 bits and passed to each byte-value conversion below.
            int bytesHigh = (int) (bytesKey >>> 32);
            int bytesMid = (int) (bytesKey << 32 >>> 48);
            int bytesLow = (int) (bytesKey << 48 >>> 48);

            final long extraFlag = t ^ 0x67adb3234177l;

            final String flag = SessionFlags.current();

            // Element 0 of the outer sequence is converted with intKey into the FieldValue that
            // holds the version.
            final FieldValue wrapper = (FieldValue) call(null, ArgBoxer.pack(intKey, call(source, ArgBoxer.pack(elementKey, 0), ArgBoxer.resolveMethod(65483501393360152L, t))), ArgBoxer.resolveMethod(509440179232998500L, t));

            // a set flag skips the version check and reads the key data from the outer sequence
            int version = 0;
            Source keyData = source;
            // Compared with FIRST_VERSION on every path. SECOND_VERSION is only tried when no flag
            // is set, and a value matching neither version throws.
            boolean accepted = (Boolean) call(wrapper, ArgBoxer.pack(checkKey, Constants.FIRST_VERSION), ArgBoxer.resolveMethod(138993343541794687l, t));
            if (flag == null) {
                if (!accepted && !(Boolean) call(wrapper, ArgBoxer.pack(checkKey, Constants.SECOND_VERSION), ArgBoxer.resolveMethod(138993343541794687l, t))) {
                    throw new IllegalArgumentException(decryptString(29430, 0x63d88feec3c7320aL ^ t)); }
                // The version read here becomes kind.
                version = (Integer) call(wrapper, ArgBoxer.packArgs(valueKey), ArgBoxer.resolveMethod(165002512410807304L, t));

                // with a negative keyMid the sequence itself stands where its size is expected
                final Object size = keyMid >= 0 ? call(source, ArgBoxer.packArgs(sizeKey), ArgBoxer.resolveMethod(557523218910052069l, t)) : source;
                // The outer sequence must hold two or three elements. The second test reads the
                // size again instead of reusing size.
                if ((Integer) size != 2 && (Integer) call(source, ArgBoxer.packArgs(sizeKey), ArgBoxer.resolveMethod(557523218910052069l, t)) != 3) {
                    throw new IllegalArgumentException(decryptString(9917, 0x5a4341b84f206643L ^ t)); }
                // Element 1 is converted with sequenceKey into the inner key sequence that the
                // fields below are read from.
                keyData = (Source) call(null, ArgBoxer.pack(call(source, ArgBoxer.pack(elementKey, 1), ArgBoxer.resolveMethod(65483501393360152l, t)), sequenceKey), ArgBoxer.resolveMethod(119924359228842261L, t));
            }
            this.kind = version;

            // count is the integer value of element 0 of keyData.
            this.count = (Integer) call(call(null, ArgBoxer.pack(intKey, call(keyData, ArgBoxer.pack(elementKey, 0), ArgBoxer.resolveMethod(65483501393360152l, t))), ArgBoxer.resolveMethod(509440179232998500L, t)), ArgBoxer.packArgs(valueKey), ArgBoxer.resolveMethod(165002512410807304L, t));
            // Elements 1 through 4 of keyData become data, tag, nonce and salt in that order. Each
            // is converted to a byte value using the bytes parts, its bytes are read, and the copy
            // method is applied with copyKey. toDescriptor writes them in the same order.
            this.data = (byte[]) call(null, ArgBoxer.pack(copyKey, (byte[]) call(call(null, ArgBoxer.pack(bytesHigh, (short) bytesMid, (short) bytesLow, call(keyData, ArgBoxer.pack(elementKey, 1), ArgBoxer.resolveMethod(65483501393360152l, t))), ArgBoxer.resolveMethod(90807539879546545L, t)), ArgBoxer.pack(), ArgBoxer.resolveMethod(511626740002380431L, t))), ArgBoxer.resolveMethod(187763334948814704l, t));
            this.tag = (byte[]) call(null, ArgBoxer.pack(copyKey, (byte[]) call(call(null, ArgBoxer.pack(bytesHigh, (short) bytesMid, (short) bytesLow, call(keyData, ArgBoxer.pack(elementKey, 2), ArgBoxer.resolveMethod(65483501393360152l, t))), ArgBoxer.resolveMethod(90807539879546545L, t)), ArgBoxer.pack(), ArgBoxer.resolveMethod(511626740002380431L, t))), ArgBoxer.resolveMethod(187763334948814704l, t));
            this.nonce = (byte[]) call(null, ArgBoxer.pack(copyKey, (byte[]) call(call(null, ArgBoxer.pack(bytesHigh, (short) bytesMid, (short) bytesLow, call(keyData, ArgBoxer.pack(elementKey, 3), ArgBoxer.resolveMethod(65483501393360152l, t))), ArgBoxer.resolveMethod(90807539879546545L, t)), ArgBoxer.pack(), ArgBoxer.resolveMethod(511626740002380431L, t))), ArgBoxer.resolveMethod(187763334948814704l, t));
            this.salt = (byte[]) call(null, ArgBoxer.pack(copyKey, (byte[]) call(call(null, ArgBoxer.pack(bytesHigh, (short) bytesMid, (short) bytesLow, call(keyData, ArgBoxer.pack(elementKey, 4), ArgBoxer.resolveMethod(65483501393360152l, t))), ArgBoxer.resolveMethod(90807539879546545L, t)), ArgBoxer.pack(), ArgBoxer.resolveMethod(511626740002380431L, t))), ArgBoxer.resolveMethod(187763334948814704l, t));

            int indexValue = 0;
            // Read once here; the else branch reads it again before comparing it to 5.
            int keySize = (Integer) call(keyData, ArgBoxer.packArgs(sizeKey), ArgBoxer.resolveMethod(557523218910052069l, t));
            int expected = 6;
            // Six elements with no flag means element 5 is a tagged value that may carry the
            // index.
            if (flag == null && keySize == expected) {

            final TaggedValue tagged = (TaggedValue) call(null, ArgBoxer.pack(extraFlag, call(keyData, ArgBoxer.pack(elementKey, 5), ArgBoxer.resolveMethod(65483501393360152l, t))), ArgBoxer.resolveMethod(121533215600479544l, t));
            // a positive keyLow leaves the index at zero
            if (keyLow <= 0) {
                // The tagged value's number must be 0, or construction throws. The index is then
                // its content read as an integer.
                if ((Integer) call(tagged, ArgBoxer.pack(), ArgBoxer.resolveMethod(519843360461949717l, t)) != 0) {
                    throw new IllegalArgumentException (decryptString(7125, 0x594c10afd03edb2aL ^ t)); }
                indexValue = (Integer) call(call(null, ArgBoxer.pack(tagged, taggedIntKey, false), ArgBoxer.resolveMethod(106704371654858711l, t)), ArgBoxer.packArgs(valueKey), ArgBoxer.resolveMethod(165002512410807304l, t));
            }
            }
            else {
                // Without a flag, keyData must have exactly five elements, so 7 throws and 5 gives
                // index -1. With a flag, six elements are still expected and keyMid must be
                // negative, otherwise it throws.
                if (flag == null) {
                    keySize = (Integer) call(keyData, ArgBoxer.packArgs(sizeKey), ArgBoxer.resolveMethod(557523218910052069l, t));
                    expected = 5;
                }
                if (keySize != expected || (keyMid >= 0 && flag != null)) {
                    throw new IllegalArgumentException(decryptString(11512, 0xb43ed4b588dec05L ^ t)); }
                indexValue = -1;
            }
            this.index = indexValue;

            // with a negative keyMid the flag stands where the outer size is expected
            final Object outerSize = keyMid < 0 ? flag : call(source, ArgBoxer.packArgs(sizeKey), ArgBoxer.resolveMethod(557523218910052069l, t));
            // A third outer element is a tagged value holding the extra bytes, and they are kept
            // only when no flag is set.
            if ((Integer) outerSize == 3) {
                final byte[] extraBytes = (byte[]) call(null, ArgBoxer.pack(copyKey, (byte[]) call(call(null, ArgBoxer.pack(call(null, ArgBoxer.pack(extraFlag, call(source, ArgBoxer.pack(elementKey, 2), ArgBoxer.resolveMethod(65483501393360152l, t))), ArgBoxer.resolveMethod(121533215600479544l, t)), true, taggedBytesKey), ArgBoxer.resolveMethod(169568142734014642L, t)), ArgBoxer.pack(), ArgBoxer.resolveMethod(511626740002380431L, t))), ArgBoxer.resolveMethod(187763334948814704l, t));
                this.extra = flag == null ? extraBytes : null;
            }
            else {
                this.extra = null; } }

    /**
     * Decodes one-, two- and three-byte sequences. Bytes 0x80 to 0xBF are taken as single chars,
     * and a lead byte of 0xE0 or more with fewer than two bytes after it is skipped. For example,
     * 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. The array is sized to the byte count, which is an
     * upper bound, and t counts the chars written.
     */
    private static String decodeModifiedUtf8(final byte[] bytes) {

        int count= bytes.length, index= 0, t= 0;
        char ch = 0;
        final char[] chars = new char[count];

        while (index < count) {
            int unsignedByte = 0xff & bytes[index++];
            if (unsignedByte < 0xc0) { // One Byte.
                ch = (char)unsignedByte;
            } else if (unsignedByte < 0xe0) { // Two Byte.
                ch = (char)((unsignedByte & 0x1f) << 6);
                ch |= (char)(bytes[index++] & 0x3f);
            } else if (index < count - 1) { // Three Byte.
                ch = (char)((unsignedByte & 0x0f) << 12);
                ch |= (char)((bytes[index++] & 0x3f) << 6);
                ch |= (char)((bytes[index++] & 0x3f));
            } else { // Invalid.
                continue;
            }
            chars[t++] = ch;
        }
        return new String(chars, 0, t);
    }

    public int getKind() {

        return kind;
    }

    public int getCount() {

        return count;
    }

    public int getIndex() {

        return index;
    }

    /**
     * Each getter XORs its key with KEY_SEED to resolve the method and with its own constant for
     * the packed key, then returns what that method makes of the stored array.
     */
    public byte[] getData(final long key) throws Throwable {

        final long key_a = KEY_SEED ^ key;
        final long key_b = key_a ^ 0x27f845926ed8l;

        return (byte[]) call(null, ArgBoxer.pack(key_b, data), ArgBoxer.resolveMethod(7743993616736327315l, key_a));
    }

    public byte[] getTag(final long key) throws Throwable {

        final long key_a = KEY_SEED ^ key;
        final long key_b = key_a ^ 0x552b8c9da4a0l;

        return (byte[]) call(null, ArgBoxer.pack(key_b, tag), ArgBoxer.resolveMethod(-6845396692758831893l, key_a));
    }

    public byte[] getNonce(final long key) throws Throwable {

        final long key_a = KEY_SEED ^ key;
        final long key_b = key_a ^ 0x1c06730e2d9el;

        return (byte[]) call(null, ArgBoxer.pack(key_b, nonce), ArgBoxer.resolveMethod(2899767115905652181l, key_a));
    }

    public byte[] getSalt(final long key) throws Throwable {

        final long key_a = KEY_SEED ^ key;
        final long key_b = key_a ^ 0x25c7f6e497afl;

        return (byte[]) call(null, ArgBoxer.pack(key_b, salt), ArgBoxer.resolveMethod(-7922057051834880028l, key_a));
    }

    public byte[] getExtra(final long key) throws Throwable {

        final long key_a = KEY_SEED ^ key;
        final long key_b = key_a ^ 0x25e465e633a5l;

        return (byte[]) call(null, ArgBoxer.pack(key_b, extra), ArgBoxer.resolveMethod(3892573760422824942l, key_a));
    }

    /**
     * The leading field is 1 when no flag is set, key >= 0 and index >= 0, or 0 in the other key
     * >= 0 case. With a flag, 0 is written only for key > 0. A negative key with no flag adds no
     * leading field.
     */
    public Message toDescriptor(final long key) {
        try {

        final long key_a = key ^ 0x593a416689f1l;
        final long key_b = key ^ 0x1fefb590a64dl;
        final long key_c = key ^ 0x312528bcf10cl;
        final long key_d = key ^ 0x19abbe93cf5el;

        final long key_e = key ^ 0x68d107cba52cl;
        int valueHigh = (int) (key_e >>> 32);
        int valueMid = (int) (key_e << 32 >>> 48);
        int valueLow = (int) (key_e << 48 >>> 48);

        { String s = SessionFlags.current();

        final Context messages = new Context();
        if (s == null) {
            if (key >= 0) {
                if (index >= 0) {
                    call(messages, ArgBoxer.pack(new FieldValue(1L, key_d), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
                }
                else {
                    call(messages, ArgBoxer.pack(new FieldValue(0L, key_d), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
                }
            }
        }
        else if (key > 0) {
            call(messages, ArgBoxer.pack(new FieldValue(0L, key_d), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
        }

        final Context encryption = new Context();

        // count and the four arrays are added in the order the parsing constructor reads them from
        // the key sequence.
        call(encryption, ArgBoxer.pack(new FieldValue(count, key_d), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
        call(encryption, ArgBoxer.pack(new ByteValue(valueHigh, data, valueMid, valueLow), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
        call(encryption, ArgBoxer.pack(new ByteValue(valueHigh, tag, valueMid, valueLow), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
        call(encryption, ArgBoxer.pack(new ByteValue(valueHigh, nonce, valueMid, valueLow), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
        call(encryption, ArgBoxer.pack(new ByteValue(valueHigh, salt, valueMid, valueLow), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
        // Only when no flag is set: the index option, the encryption handle (both only for key >=
        // 0) and then the extra option. With a flag, the result holds at most the leading field.
        if (s == null) {
            if (key >= 0) {
                if (index >= 0) {
                    call(encryption, ArgBoxer.pack(new Option(false, 0, key_a, new FieldValue(index, key_d)), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
                }
                call(messages, ArgBoxer.pack(new Handle(encryption, key_b), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
            }
            call(messages, ArgBoxer.pack(new Option(true, 0, key_a, new ByteValue(valueHigh, extra, valueMid, valueLow)), key_c), ArgBoxer.resolveMethod(6646110203297922674l, key));
        }

        // The messages context is wrapped in a Handle with key_b. Any Throwable goes through
        // rethrow, so checked exceptions escape without a throws clause.
        return new Handle(messages, key_b); }
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /** Invokes a resolved method and rethrows what it throws; the method comes last since it is resolved after the arguments are packed. */
    private static Object call(final Object target, final Object[] args, final Method method) throws Throwable {
        try {
            // Unwrapping InvocationTargetException lets callers see the exception the invoked
            // method threw rather than the reflection wrapper.
            return method.invoke(target, args);
        } catch (final InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    private static String decryptString(int key, long seed) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // seed & 0b111111111111111 keeps bits 0 to 14. Each slot is decoded once and then served
        // from stringCache.
        int slot = key ^ (int) (seed & 0b111111111111111) ^ 0b0100010000110100;
        if (stringCache[slot] == null) {
            Object[] tuple;
            try {

                // Each thread id gets its own Cipher, key factory and IV, because Cipher.init
                // changes a Cipher's state and would clash across threads.
                final Long id = Thread.currentThread().getId();
                tuple = ((Object[]) threadParams.get(id));
                if (tuple == null) {
                    tuple = new Object[3];
                    tuple[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    tuple[1] = SecretKeyFactory.getInstance("DES");
                    // The IV is eight zero bytes, one DES block.
                    tuple[2] = new IvParameterSpec(new byte[8]);
                    threadParams.put(id, tuple);
                }
            } catch (final Exception e) {
                throw new RuntimeException("", e);
            }

            final byte[] keyValues = new byte[8];
            keyValues[0] = (byte) (seed >>> 56);
            // The seed is split big-endian into the key bytes: 0x0102030405060708 gives 01, 02, …,
            // 08.
            for (int index = 1; index < 8; ++index) { keyValues[index] = (byte) (seed << 8 * index >>> 56); }

            final DESKeySpec keySpec = new DESKeySpec(keyValues);
            final SecretKey secretKey = ((SecretKeyFactory) tuple[1]).generateSecret(keySpec);

            ((Cipher) tuple[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) tuple[2]);
            // ISO-8859-1 maps each char 0 to 255 to one byte, so the stored string carries the raw
            // ciphertext bytes.
            final byte[] bytes = strings[slot].getBytes("ISO-8859-1");
            stringCache[slot] = decodeModifiedUtf8(((Cipher) tuple[0]).doFinal(bytes));
        }
        return stringCache[slot];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * strings is filled once by the static initializer, and stringCache holds the per-slot results
     * of decryptString.
     */
    private static final String[] strings;
    private static final java.lang.String[] stringCache;
    private static final java.util.Map threadParams = new java.util.HashMap(13);

    /* decrypt all strings in advance. */
    static {
        try {
            // The key is built like the one in decryptString, from KEY_SEED XOR a constant split
            // big-endian into eight bytes.
            final long k = KEY_SEED ^ 0x1e660ff97d7fL;
            final byte[] keyValues = new byte[8];
            keyValues[0] = (byte) (k >>> 56);
            for (int index = 1; index < 8; ++index) { keyValues[index] = (byte) (k << 8 * index >>> 56); }

            final DESKeySpec keySpec = new DESKeySpec(keyValues);
            final SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
            final SecretKey key = keyfactory.generateSecret(keySpec);

            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final IvParameterSpec nullIv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, nullIv);

            final String[] decrypted = new String[4];
            int i = 0;
            final String dec = "";
            final int length = "".length();
            // The first chunk is '8' (56) chars long. After each chunk, the char at the current
            // position gives the next chunk's length, and the loop stops once the position reaches
            // the string's length.
            char chunk = '8';
            int index = -1;
            while (true) {
                index++;
                decrypted[i++] = EncryptedBlock.decodeModifiedUtf8(cipher.doFinal(dec.substring(index, index + chunk).getBytes("ISO-8859-1"))).intern();
                if ((index += chunk) >= length) {
                    break;
                }
                chunk = dec.charAt(index);
            }
            final String packed = "";
            final int packedLength = "".length();
            // The second table is read the same way, with a first chunk of '@' (64) chars.
            char chunkLength = '@';
            int position = -1;
            while (true) {
                position++;
                decrypted[i++] = EncryptedBlock.decodeModifiedUtf8(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((position += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(position);
            }
            strings = decrypted;
            // stringCache has four slots, the same length as decrypted.
            stringCache = new String[4];

        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

}
