/*
 * Wraps another ThreadFactory so that every thread it creates gets a formatted name and a fixed
 * daemon flag. Each factory instance takes the next pool number from a class-wide counter and
 * numbers its own threads from 1, and both numbers are passed to the name format. The format
 * string is decrypted with DES during class initialization, and the pool counter is also created
 * in that same block, so both are ready before any instance is built.
 */
package app.http;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.args.ConstantTable;

class NamedThreadFactory implements ThreadFactory {
    private static final AtomicInteger poolCounter;
    /**
     * Taken at construction, so pool numbers follow the order in which factories are created
     * across the whole class: 1, 2, 3 and so on.
     */
    private final int poolId = poolCounter.getAndIncrement();
    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private final ThreadFactory delegate;
    private final boolean daemon;

    NamedThreadFactory(ThreadFactory delegate, boolean daemon) {
        this.delegate = delegate;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = delegate.newThread(runnable);
        // The format gets the pool number first and then this factory's next thread number, for
        // example arguments 2 and 3 for the third thread of the second factory.
        thread.setName(String.format(threadNameFormat, poolId, threadCounter.getAndIncrement()));
        thread.setDaemon(daemon);
        return thread;
    }

    static ThreadFactory create(boolean daemon) { return new NamedThreadFactory(Executors.defaultThreadFactory(), daemon); }

    private static final long seed = ConstantTable.combine(5646392877464880411L, 7374447751949025610L, null).advance(206054640301931L);
    private static final String threadNameFormat;

    // Decrypts the thread name format
    static {
        try {
            long key = seed ^ 0x5e8eeea7d6a0L; javax.crypto.Cipher cipher;
            javax.crypto.SecretKey secretKey = javax.crypto.SecretKeyFactory.getInstance("DES").generateSecret(new javax.crypto.spec.DESKeySpec(new byte[] {
                (byte)(key >>> 56), (byte)(key << 8 >>> 56), (byte)(key << 16 >>> 56), (byte)(key << 24 >>> 56),
                (byte)(key << 32 >>> 56), (byte)(key << 40 >>> 56), (byte)(key << 48 >>> 56), (byte)(key << 56 >>> 56) }));
            (cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding")).init(
                javax.crypto.Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));
            threadNameFormat = decodeUtf8(cipher.doFinal(""
                .getBytes("ISO-8859-1"))).intern();
            poolCounter = new AtomicInteger(1);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }


    /**
     * The cast to T is erased, so the original Throwable is rethrown unchanged without being
     * declared; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Turns 1-, 2- and 3-byte UTF-8 sequences into chars, for example bytes C3 A9 give ((0xC3 &
     * 0x1F) << 6) | (0xA9 & 0x3F) = 0xE9; the output never has more chars than the input has
     * bytes, and j counts the ones filled.
     */
    private static String decodeUtf8(final byte[] bytes) {
        final char[] chars = new char[bytes.length];

        int j = 0;
        for (int i = 0; i < chars.length; i++) {
            final int c = bytes[i] & 0xFF;
            if (c < 0xC0) {
                chars[j++] = (char) c;
            } else if (c < 0xE0) {
                chars[j++] = (char) ((((char) (c & 0x1F)) << 6) | ((char) (bytes[++i] & 0x3F)));
            } else if (i < chars.length - 2) {
                chars[j++] = (char) ((((char) (c & 0x0F)) << 12)
                        | (((char) (bytes[++i] & 0x3F)) << 6) | ((char) (bytes[++i] & 0x3F)));
            }
        }
        return new String(chars, 0, j);
    }
}
