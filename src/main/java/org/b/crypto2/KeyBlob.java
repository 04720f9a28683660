package org.b.crypto2;

/** The bytes of a key, from an offset on. */
public class KeyBlob {

    private final byte[] bytes;
    private final int offset;

    public KeyBlob(byte[] bytes, int offset) {
        this.bytes = bytes;
        this.offset = offset;
    }
}
