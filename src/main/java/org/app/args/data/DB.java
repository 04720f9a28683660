/*
 * Groups nine public Buffer constants, each created with "DB." followed by its own field name and
 * the value 0L. The private constructor keeps the class from being instantiated, so the constants
 * are reached statically.
 */
package org.app.args.data;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class DB {

    public static final Buffer FIFTH_TIER = new Buffer("DB.FIFTH_TIER", 0L);
    public static final Buffer FIRST_TIER = new Buffer("DB.FIRST_TIER", 0L);
    public static final Buffer FIRST_TIER_PLAIN = new Buffer("DB.FIRST_TIER_PLAIN", 0L);
    public static final Buffer FIRST_TIER_SPECIAL = new Buffer("DB.FIRST_TIER_SPECIAL", 0L);
    public static final Buffer FOURTH_TIER = new Buffer("DB.FOURTH_TIER", 0L);
    public static final Buffer SECOND_TIER = new Buffer("DB.SECOND_TIER", 0L);
    public static final Buffer THIRD_TIER = new Buffer("DB.THIRD_TIER", 0L);
    public static final Buffer THIRD_TIER_PLAIN = new Buffer("DB.THIRD_TIER_PLAIN", 0L);
    public static final Buffer THIRD_TIER_SPECIAL = new Buffer("DB.THIRD_TIER_SPECIAL", 0L);

    private DB() {}
}
