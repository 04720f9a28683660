package org.args;

/**
 * Derives the key seeds that the classes start their string tables from:
 * two constants are combined into a table, and each step mixes in one more.
 */
public final class ConstantTable {

    private final long base;

    private ConstantTable(long base) {
        this.base = base;
    }

    public static ConstantTable combine(long high, long low, Object context) {
        return new ConstantTable(high ^ Long.rotateLeft(low, 17));
    }

    /** The seed for the step: 48 bits, as the callers split it into their key parts. */
    public long advance(long step) {
        return (base ^ step) & 0xFFFFFFFFFFFFL;
    }
}
