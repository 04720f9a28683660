package org.selvarel.cipher;

/** A block cipher key, private or public. */
public abstract class BlockCipherBase {

    private final boolean privateKey;

    protected BlockCipherBase(boolean privateKey, long key) {
        this.privateKey = privateKey;
    }
}
