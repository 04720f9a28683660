package org.args;

import java.lang.reflect.Method;

/**
 * Stand-in for the hidden call targets. Packs the arguments of the calls that the classes
 * make through {@link Method#invoke}, and looks up their targets. The targets are methods
 * that the code hides behind ids; they are not in this source, so every look-up fails with
 * an exception that says so.
 */
public final class ArgBoxer {

    private ArgBoxer() {}

    public static Object[] box(Object... args) {
        return args;
    }

    public static Object[] pack(Object... args) {
        return args;
    }

    public static Object[] packArgs(Object... args) {
        return args;
    }

    public static Object[] boxKey(Object... args) {
        return args;
    }

    public static Object[] boxLong(Object... args) {
        return args;
    }

    public static Object[] packKey(Object... args) {
        return args;
    }

    public static Object[] packLong(Object... args) {
        return args;
    }

    public static Object[] boxDecodeArgs(Object... args) {
        return args;
    }

    public static Object[] boxEncodeArgs(Object... args) {
        return args;
    }

    public static Object[] boxRangeArgs(Object... args) {
        return args;
    }

    public static Object[] emptyArgs(Object... args) {
        return args;
    }

    public static Method resolveMethod(long id, long key) {
        throw hidden(id);
    }

    public static Method resolve(long id, long key) {
        throw hidden(id);
    }

    public static Method resolveDirect(long id, long key) {
        throw hidden(id);
    }

    public static Method lookup(long id, long key) {
        throw hidden(id);
    }

    public static Method findMethod(long id, long key) {
        throw hidden(id);
    }

    private static UnsupportedOperationException hidden(long id) {
        return new UnsupportedOperationException("hidden method " + id + " is not in this source");
    }
}
