package app.http;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.args.ConstantTable;

class NamedThreadFactory implements ThreadFactory {
    private static final AtomicInteger poolCounter;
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
        Thread p = delegate.newThread(runnable);
        p.setName(String.format(threadNameFormat, poolId, threadCounter.getAndIncrement()));
        p.setDaemon(daemon);
        return p;
    }

    static ThreadFactory create(boolean daemon) { return new NamedThreadFactory(Executors.defaultThreadFactory(), daemon); }

    private static final long seed = ConstantTable.combine(5646392877464880411L, 7374447751949025610L, null).advance(206054640301931L);
    private static final String threadNameFormat;

    // Decrypts the thread name format
    static {
        try {
            long k = seed ^ 0x5e8eeea7d6a0L; javax.crypto.Cipher d;
            javax.crypto.SecretKey s = javax.crypto.SecretKeyFactory.getInstance("DES").generateSecret(new javax.crypto.spec.DESKeySpec(new byte[] {
                (byte)(k >>> 56), (byte)(k << 8 >>> 56), (byte)(k << 16 >>> 56), (byte)(k << 24 >>> 56),
                (byte)(k << 32 >>> 56), (byte)(k << 40 >>> 56), (byte)(k << 48 >>> 56), (byte)(k << 56 >>> 56) }));
            (d = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding")).init(
                javax.crypto.Cipher.DECRYPT_MODE, s, new javax.crypto.spec.IvParameterSpec(new byte[8]));
            threadNameFormat = decodeUtf8(d.doFinal(""
                .getBytes("ISO-8859-1"))).intern();
            poolCounter = new AtomicInteger(1);
        } catch (Throwable __ex) {
            throw rethrow(__ex);
        }
    }


    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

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
