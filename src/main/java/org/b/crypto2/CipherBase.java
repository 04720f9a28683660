package org.b.crypto2;

/** A key, private or public. */
public class CipherBase {

    private final boolean privateKey;

    public CipherBase(boolean privateKey) {
        this.privateKey = privateKey;
    }

    /** The flow flags of the running program; none are set. */
    protected static int[] getFlags() {
        return null;
    }
}
