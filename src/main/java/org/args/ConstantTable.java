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

    public static ConstantTable create(long high, long low, Object context) {
        return combine(high, low, context);
    }

    public static ConstantTable of(long high, long low, Object context) {
        return combine(high, low, context);
    }

    public static ConstantTable open(long high, long low, Object context) {
        return combine(high, low, context);
    }

    public static ConstantTable lookup(long high, long low, Object context) {
        return combine(high, low, context);
    }

    /** The seed for the step: 48 bits, as the callers split it into their key parts. */
    public long advance(long step) {
        return (base ^ step) & 0xFFFFFFFFFFFFL;
    }

    public long decode(long step) {
        return advance(step);
    }

    public long derive(long step) {
        return advance(step);
    }

    public long get(long step) {
        return advance(step);
    }

    public long value(long step) {
        return advance(step);
    }

    public long resolve(long step) {
        return advance(step);
    }
}
