package org.b.h.report;

/** The flow marker of the running program; none is set. */
final class Flags {

    private Flags() {}

    static String marker() {
        return null;
    }
}
