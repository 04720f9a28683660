package org.selvarel.cipher;

/** The flow flags of the running program; none are set. */
final class BasePatcher {

    private BasePatcher() {}

    static String[] getFlags() {
        return null;
    }
}
