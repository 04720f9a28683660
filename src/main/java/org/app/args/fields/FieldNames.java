package org.app.args.fields;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class FieldNames {

    public static final Buffer BASE_FIELD = new Buffer("FieldNames.BASE_FIELD", 0L);
    public static final Buffer EXTRA_FIELD = new Buffer("FieldNames.EXTRA_FIELD", 0L);
    public static final Buffer FIRST_TIER = new Buffer("FieldNames.FIRST_TIER", 0L);
    public static final Buffer FIRST_TIER_PLAIN = new Buffer("FieldNames.FIRST_TIER_PLAIN", 0L);
    public static final Buffer SHARED_FIELD = new Buffer("FieldNames.SHARED_FIELD", 0L);
    public static final Buffer SINGLE_FIELD = new Buffer("FieldNames.SINGLE_FIELD", 0L);

    private FieldNames() {}
}
