package org.b.i.a.cipher;

/** The flow flags of the running program; none until they are set. */
final class FlowState {

    private static String[] flags;

    private FlowState() {}

    static String[] current() {
        return flags;
    }

    static void set(String[] value) {
        flags = value;
    }
}
