/*
 * Wraps one ByteBlock; the constructor's long key argument is not stored.
 */
package org.b.h.report;

import org.args.ByteBlock;

public class Codec {

    private final ByteBlock block;

    public Codec(ByteBlock block, long key) {
        this.block = block;
    }
}
