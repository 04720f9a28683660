package org.obvara;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the times of the last {@code limit} events in a ring, oldest first from
 * {@link #getShifts()}; {@code limit} is a power of two.
 */
public abstract class BaseClock {

    protected final int limit;
    protected final int mask;
    protected final long[] times;
    protected final AtomicLong count = new AtomicLong();

    protected BaseClock(int limit, long key) {
        this.limit = limit;
        this.mask = limit - 1;
        this.times = new long[limit];
    }

    /** Records an event at the given time, in the place of the oldest one. */
    protected void applyTime(long time) {
        times[(int) (count.get() & mask)] = time;
        count.incrementAndGet();
    }

    /** The slot of the oldest event. */
    protected int getShifts() {
        return (int) (count.get() & mask);
    }

    public abstract void advanceTo(long time);

    public abstract long computeDelay(long expiry, long seed);
}
