package org.b.crypto;

/** The flow marker of the running program; none is set. */
final class FlowState {

    private FlowState() {}

    static String current() {
        return null;
    }
}
