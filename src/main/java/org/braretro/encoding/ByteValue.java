/*
 * A Message holding a byte array; the three int constructor arguments are not stored.
 */
package org.braretro.encoding;

import org.args.Message;

/** A string of bytes. */
public class ByteValue extends Message {

    private final byte[] bytes;

    public ByteValue(int high, byte[] bytes, int middle, int low) {
        this.bytes = bytes;
    }
}
