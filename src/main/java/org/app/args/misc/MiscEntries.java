package org.app.args.misc;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class MiscEntries {

    public static final Buffer NAMED_ENTRY = new Buffer("MiscEntries.NAMED_ENTRY", 0L);
    public static final Buffer SINGLE_ENTRY = new Buffer("MiscEntries.SINGLE_ENTRY", 0L);
    public static final Buffer THIRD_TIER = new Buffer("MiscEntries.THIRD_TIER", 0L);

    private MiscEntries() {}
}
