package org.app.args.overrides;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class OverrideEntries {

    public static final Buffer FIRST_ALIAS = new Buffer("OverrideEntries.FIRST_ALIAS", 0L);
    public static final Buffer FIRST_NAME = new Buffer("OverrideEntries.FIRST_NAME", 0L);
    public static final Buffer FOURTH_ALIAS = new Buffer("OverrideEntries.FOURTH_ALIAS", 0L);
    public static final Buffer SECOND_ALIAS = new Buffer("OverrideEntries.SECOND_ALIAS", 0L);
    public static final Buffer SECOND_NAME = new Buffer("OverrideEntries.SECOND_NAME", 0L);
    public static final Buffer THIRD_ALIAS = new Buffer("OverrideEntries.THIRD_ALIAS", 0L);

    private OverrideEntries() {}
}
