package org.app.args.extra;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class ExtraEntries {

    public static final Buffer ALIAS_ENTRY = new Buffer("ExtraEntries.ALIAS_ENTRY", 0L);
    public static final Buffer NAMED_ENTRY = new Buffer("ExtraEntries.NAMED_ENTRY", 0L);
    public static final Buffer OTHER_ALIAS_ENTRY = new Buffer("ExtraEntries.OTHER_ALIAS_ENTRY", 0L);
    public static final Buffer OTHER_PAIRED_ENTRY = new Buffer("ExtraEntries.OTHER_PAIRED_ENTRY", 0L);
    public static final Buffer PAIRED_ENTRY = new Buffer("ExtraEntries.PAIRED_ENTRY", 0L);

    private ExtraEntries() {}
}
