package org.b.h.crypto;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class MessageSource {

    public static final Buffer COMMON_ENTRY = new Buffer("MessageSource.COMMON_ENTRY", 0L);
    public static final Buffer FIFTH_TIER = new Buffer("MessageSource.FIFTH_TIER", 0L);
    public static final Buffer FIRST_TIER = new Buffer("MessageSource.FIRST_TIER", 0L);
    public static final Buffer FIRST_TIER_COMMON = new Buffer("MessageSource.FIRST_TIER_COMMON", 0L);
    public static final Buffer FOURTH_TIER = new Buffer("MessageSource.FOURTH_TIER", 0L);
    public static final Buffer SECOND_TIER = new Buffer("MessageSource.SECOND_TIER", 0L);
    public static final Buffer THIRD_TIER = new Buffer("MessageSource.THIRD_TIER", 0L);

    private MessageSource() {}
}
