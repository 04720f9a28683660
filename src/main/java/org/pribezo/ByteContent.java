package org.pribezo;

import org.args.Buffer;

/** Resolves content to bytes that are held in memory. */
class ByteContent implements Resolver {

    private final Buffer name;
    private final byte[] bytes;

    ByteContent(Buffer name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }
}
