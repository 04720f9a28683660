package org.telnelor;

/** Counts the encodings that have run. */
final class FlowCounter {

    private static int count;

    private FlowCounter() {}

    static int get() {
        return count;
    }

    static void set(int value) {
        count = value;
    }
}
