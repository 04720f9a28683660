package org.b.i.d.crypto;

/** The flow flags of the running program; none are set. */
final class ConfigHolder {

    private ConfigHolder() {}

    static String[] getFlags() {
        return null;
    }
}
