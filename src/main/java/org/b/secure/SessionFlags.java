package org.b.secure;

/** The flow marker of the running program; none until it is set. */
final class SessionFlags {

    private static String marker;

    private SessionFlags() {}

    static String current() {
        return marker;
    }

    static void set(String value) {
        marker = value;
    }
}
