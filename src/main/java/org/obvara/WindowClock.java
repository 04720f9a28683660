/*
 * A sliding-window clock built on BaseClock that tracks recorded delays in a fixed ring of 32
 * slots, each holding a deadline and a duration. The sum of live durations is kept in windowTime.
 * recordSample appends to the ring at tailIndex. expireOldEntries drops entries from headIndex
 * once their deadline falls behind the window edge. computeDelay and toString call
 * expireOldEntries first, then read the base class's times array through searchIndex and
 * bucketTime, so all of them depend on windowTime being current. The state-changing methods are
 * synchronized on the instance; lastSeen is volatile so toString can reuse the last expiry passed
 * to computeDelay.
 */
package org.obvara;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ConstantTable;

public class WindowClock extends BaseClock {
    /**
     * Starting value of windowTime, so windowTime minus origin is the total duration of the
     * samples still in the ring.
     */
    private final long origin;
    private final WeakListener sampler;
    private long windowTime;
    private volatile long lastSeen = 0L;
    /**
     * A slot holding Long.MAX_VALUE is empty; expireOldEntries relies on this to stop, because
     * MAX_VALUE is never below an edge.
     */
    private AtomicLongArray deadlines = new AtomicLongArray(32);
    private AtomicLongArray durations;
    private int headIndex, tailIndex;
    /**
     * Shared value that is XORed with per-use constants to derive cipher keys and the base
     * constructor argument.
     */
    static final long SEED = ConstantTable.combine(4348580577577012227L, 637125223577558423L, null).advance(257722828468327L);
    private static final String[] ENCRYPTED_STRINGS;
    private static final String[] DECRYPTED_STRINGS;
    private static final Map CIPHER_CACHE = new HashMap<>(13);

    static {
        try {
            // The 64-bit key is split into 8 big-endian bytes for the DES key spec, for example
            // 0x0102030405060708 becomes bytes 01 through 08.
            long key = SEED ^ 0x3b51bed1fe20L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (key << n * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[13];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            char chunk = '(';
            int pos = -1;
            // Reads length-prefixed chunks: the char at pos gives the length of the next chunk.
            // Each chunk is decrypted into the next table slot. Once one data block runs out, a
            // second block is read with stage 0, and the end of that block publishes the table.
            outer: while (true) {
                pos++;
                String part = data.substring(pos, pos + chunk);
                int stage = -1;
                while (true) {
                    String decoded = decodeBytes(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0:
                            strings[count++] = decoded;
                            if ((pos += chunk) < length) {
                                chunk = data.charAt(pos);
                                break;
                            }
                            ENCRYPTED_STRINGS = strings;
                            DECRYPTED_STRINGS = new String[13];
                            break outer;
                        default:
                            strings[count++] = decoded;
                            if ((pos += chunk) < length) {
                                chunk = data.charAt(pos);
                                continue outer;
                            }
                            data = "";
                            length = ""
                                    .length();
                            chunk = '@';
                            pos = -1;
                            break;
                    }
                    pos++;
                    part = data.substring(pos, pos + chunk);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            // Passes any checked failure out of the initializer unchanged, without wrapping it.
            throw rethrow(thrown);
        }
    }

    public WindowClock(int limit, long frame, long context, EventHub hub) {
        // The base receives a value derived from the caller's context, so two clocks built with
        // different contexts start differently.
        super(limit, context ^ SEED ^ 0x2d96f1a6119cL);
        long seed = context ^ SEED;
        this.durations = new AtomicLongArray(32);
        this.tailIndex = this.headIndex = 0;
        this.origin = frame;
        this.windowTime = frame;
        if (hub != null) {
            // A listener is created only when a hub is supplied; otherwise sampler stays null.
            this.sampler = new WeakListener(seed ^ 0x75a87add7c5L, hub, this);
        } else {
            this.sampler = null;
        }
        // Marks every slot empty and gives it zero weight, so windowTime equals origin until the
        // first recordSample.
        for (int n = 0; n < 32; n++) {
            this.deadlines.set(n, Long.MAX_VALUE);
            this.durations.set(n, 0L);
        }
    }

    @Override
    public void advanceTo(long time) {
        super.applyTime(time);
    }

    @Override
    public synchronized long computeDelay(long expiry, long key) {
        // Kept for toString, which recomputes its figures at this same time.
        this.lastSeen = expiry;
        expireOldEntries(expiry);

        long events = this.count.get();
        // Below the limit, MAX_VALUE is returned before any slot search.
        if (events < this.limit) {
            return Long.MAX_VALUE;
        }
        int index = this.searchIndex(expiry);

        long delay;
        // Retry until the event count is stable while the window is measured.
        while (true) {
            long previousEvents = events;
            // Picks a slot by wrapping with mask, for example events 10, limit 4, mask 7 gives
            // (10+3)&7 = 5.
            int i = (int) ((events + this.limit - 1) & this.mask);
            long winStart = this.bucketTime(expiry);
            if (winStart == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            long effPerLast = Math.max(this.times[i], expiry);
            delay = effPerLast - winStart;
            events = this.count.get();
            // A concurrent change to count during the reads forces another pass, so delay is never
            // based on a count that moved in between.
            if (events == previousEvents && delay >= 0L) {
                break;
            }
        }

        long elapsed = this.windowTime - this.origin;
        // A positive key spreads the remaining delay, minus elapsed time, over the slots left
        // after index. For example, delay 100, elapsed 20, limit 4 and index 1 give (100-20)/2 =
        // 40. A non-positive result becomes MAX_VALUE.
        if (key > 0L) {
            int remain = this.limit - index - 1;
            if (remain <= 0) {
                return Long.MAX_VALUE;
            }
            long spacing = (delay - elapsed) / remain;
            return spacing <= 0L ? Long.MAX_VALUE : spacing;
        }
        // A zero or negative key returns just the summed live duration.
        return elapsed;
    }

    /**
     * Stores deadline as effectiveDelay minus actualDelay, for example 50 and 20 store 30, and
     * adds actualDelay to windowTime.
     */
    final synchronized void recordSample(long actualDelay, long effectiveDelay, long key) {
        // Reusing an occupied slot drops its duration and moves the head past it.
        if (this.deadlines.get(this.tailIndex) != Long.MAX_VALUE) {
            this.windowTime -= this.durations.get(this.tailIndex);
            // When the ring is full, the oldest entry is the one being overwritten, so the head
            // moves just past it to stay the oldest live slot.
            this.headIndex = (this.tailIndex + 1) % 32;
        }
        this.windowTime += actualDelay;
        this.deadlines.set(this.tailIndex, effectiveDelay - actualDelay);
        this.durations.set(this.tailIndex, actualDelay);
        this.tailIndex = (this.tailIndex + 1) % 32;
    }

    @Override
    public synchronized String toString() {
        // Printing is not read-only: it runs expiry at lastSeen and calls computeDelay, which can
        // change windowTime and the head.
        long seed = SEED ^ 0x25ef1f82e35dL;
        long t = this.lastSeen;
        expireOldEntries(t);
        int index = this.searchIndex(t);
        long bucketStart = this.bucketTime(t);
        long sinceBucket = t - bucketStart;
        long elapsed = this.windowTime - this.origin;
        int remaining = this.limit - index - 1;
        long spacing = Long.MAX_VALUE;
        if (remaining > 0) {
            // The same spacing formula as computeDelay, with the time since the bucket start in
            // place of delay.
            spacing = (sinceBucket - elapsed) / remaining;
        }
        StringBuilder buf = new StringBuilder();
        buf.append(decryptString(22616, 0x57bc57c3247f54d8L ^ seed)).append(computeDelay(t, seed ^ 0x1fedb644cb5cL))
                .append(decryptString(25302, 0xd34abad9307ee57L ^ seed)).append(t)
                .append(decryptString(31076, 0x612366662bcdf5eeL ^ seed))
                .append(decryptString(7364, 0x5e1771f019729041L ^ seed)).append(this.windowTime)
                .append(decryptString(23257, 0x30e0be11fb16d65eL ^ seed)).append(this.count.get())
                .append(decryptString(9557, 0xd6e5789604f29ddL ^ seed)).append(this.getShifts()).append("\n")
                .append(decryptString(5208, 0x10d4cd6f135b98dbL ^ seed)).append(t - this.windowTime)
                .append(decryptString(18891, 0x6748736c84154542L ^ seed)).append(index).append("\n")
                .append(decryptString(11376, 0x38b01f61621ba0f2L ^ seed)).append(bucketStart)
                .append(decryptString(28150, 0x5c4dcf3a42f6e172L ^ seed)).append(sinceBucket)
                .append(decryptString(29735, 0x5c9040955566f8a9L ^ seed)).append(remaining).append("\n")
                .append(decryptString(6494, 0x4477e4ec801a15d8L ^ seed)).append(elapsed)
                .append(decryptString(29356, 0x2a0c5aa0c0a37e27L ^ seed)).append(spacing).append("\n");
        return buf.toString();
    }

    private void expireOldEntries(long currentTime) {
        long oldestBucketTime = this.bucketTime(currentTime);
        // Advance past every head entry whose deadline lies before the edge,
        // then repeat while the bucket boundary keeps moving.
        while (true) {
            long bucket = oldestBucketTime;
            // Each removal lowers windowTime, which raises currentTime minus windowTime, so the
            // edge is recomputed inside the loop.
            long edge = Math.max(currentTime - this.windowTime, bucket);
            while (this.deadlines.get(this.headIndex) < edge) {
                this.windowTime -= this.durations.get(this.headIndex);
                edge = Math.max(currentTime - this.windowTime, bucket);
                this.deadlines.set(this.headIndex, Long.MAX_VALUE);
                this.durations.set(this.headIndex, 0L);
                this.headIndex = (this.headIndex + 1) % 32;
            }
            // A smaller windowTime shifts the searchIndex threshold and can move the bucket
            // boundary, so the scan repeats until the boundary holds still.
            oldestBucketTime = this.bucketTime(currentTime);
            if (bucket == oldestBucketTime) {
                return;
            }
        }
    }

    private long bucketTime(long time) {
        int index = this.searchIndex(time);
        // When every slot is below the threshold there is no bucket, and MAX_VALUE tells callers
        // to give up.
        if (index == this.limit) {
            return Long.MAX_VALUE;
        }
        // The index is relative to getShifts() and wraps with mask, the same way searchIndex walks
        // the slots.
        return this.times[(this.getShifts() + index) & this.mask];
    }

    // Binary search for the first window slot whose time is not below target - windowTime.
    private int searchIndex(long target) {
        int start = this.getShifts();
        long threshold = target - this.windowTime;
        // Fast path when the very first slot already qualifies.
        if (this.times[start] >= threshold) {
            return 0;
        }
        int low = 0;
        int high = this.limit;
        // This assumes the times are non-decreasing in circular order starting at start. It
        // returns limit if none reaches the threshold.
        while (low < high) {
            int half = (low + high) >>> 1;
            int idx = (start + half) & this.mask;
            if (this.times[idx] < threshold) {
                low = half + 1;
            } else {
                high = half;
            }
        }
        return low;
    }

    // Decodes the modified UTF-8 produced for the string table.
    private static String decodeBytes(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int n = 0; n < length; n++) {
            int value;
            // Bytes below 192, including lone continuation bytes, become chars directly.
            if ((value = 0xff & bytes[n]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                n++;
                // Two-byte form: for example 0xC3 0xA9 gives (3<<6)|0x29 = 0xE9.
                char combined = (char) (high | (char) (bytes[n] & 0x3f));
                chars[count++] = combined;
            } else if (n < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                n++;
                char middle = (char) (high | (char) (bytes[n] & 0x3f) << 6);
                n++;
                char combined = (char) (middle | (char) (bytes[n] & 0x3f));
                chars[count++] = combined;
            }
        }
        // The char array is sized to the byte count, and only the filled prefix becomes the
        // string.
        return new String(chars, 0, count);
    }

    // Lazily decrypts an entry of the string table, caching ciphers per thread.
    private static String decryptString(int id, long key) {
        try {
            // The low 15 bits of key, mixed with id, pick the table slot. A slot is decrypted only
            // while its cached entry is still null.
            int index = id ^ (int) (key & 0x7fffL) ^ 0x4e04;
            if (DECRYPTED_STRINGS[index] == null) {
                Object[] cached;
                try {
                    // Cipher objects are not shareable between threads, so each thread id gets its
                    // own cipher, key factory and zero IV.
                    Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) CIPHER_CACHE.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        cached[2] = new IvParameterSpec(new byte[8]);
                        CIPHER_CACHE.put(threadId, cached);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("org/a/K", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int n = 1; n < 8; n++) {
                    keyBytes[n] = (byte) (key << n * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                ((Cipher) cached[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cached[2]);
                byte[] bytes = ENCRYPTED_STRINGS[index].getBytes("ISO-8859-1");
                // The decoded result is stored in DECRYPTED_STRINGS, so later calls for the same
                // index return it without decrypting again.
                DECRYPTED_STRINGS[index] = decodeBytes(((Cipher) cached[0]).doFinal(bytes));
            }
            return DECRYPTED_STRINGS[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, escape without a throws clause.
     * Declaring a return type lets callers write throw rethrow(x), so the compiler sees the branch
     * end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
