/*
 * Holds Buffer constants that name entries, each built from an id that joins this class name and
 * the constant name. Buffer equality and hashing use only that id, so every constant here is
 * distinct from the others here. It is also distinct from same-named constants in other classes,
 * for example PropertyNames.FIFTH_TIER against ConfigTags.FIFTH_TIER.
 */
package org.app.args.props;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class PropertyNames {

    /**
     * Buffer's constructor keeps only the id, so the second argument has no effect on equality or
     * hashing.
     */
    public static final Buffer BASE_ENTRY = new Buffer("PropertyNames.BASE_ENTRY", 0L);
    /**
     * The COMMON, INNER, LOWER and UPPER constants form numbered sets. Members of different sets
     * with the same number, such as INNER_FIRST and UPPER_FIRST, are still unequal because their
     * ids differ.
     */
    public static final Buffer COMMON_FIFTH = new Buffer("PropertyNames.COMMON_FIFTH", 0L);
    public static final Buffer COMMON_FIRST = new Buffer("PropertyNames.COMMON_FIRST", 0L);
    public static final Buffer COMMON_FOURTH = new Buffer("PropertyNames.COMMON_FOURTH", 0L);
    public static final Buffer COMMON_SECOND = new Buffer("PropertyNames.COMMON_SECOND", 0L);
    public static final Buffer COMMON_SEVENTH = new Buffer("PropertyNames.COMMON_SEVENTH", 0L);
    public static final Buffer COMMON_SIXTH = new Buffer("PropertyNames.COMMON_SIXTH", 0L);
    public static final Buffer COMMON_THIRD = new Buffer("PropertyNames.COMMON_THIRD", 0L);
    public static final Buffer FIFTH_TIER = new Buffer("PropertyNames.FIFTH_TIER", 0L);
    public static final Buffer FOURTH_TIER = new Buffer("PropertyNames.FOURTH_TIER", 0L);
    public static final Buffer INNER_FIRST = new Buffer("PropertyNames.INNER_FIRST", 0L);
    public static final Buffer INNER_FOURTH = new Buffer("PropertyNames.INNER_FOURTH", 0L);
    public static final Buffer INNER_SECOND = new Buffer("PropertyNames.INNER_SECOND", 0L);
    public static final Buffer INNER_THIRD = new Buffer("PropertyNames.INNER_THIRD", 0L);
    public static final Buffer LOWER_FIRST = new Buffer("PropertyNames.LOWER_FIRST", 0L);
    public static final Buffer LOWER_FOURTH = new Buffer("PropertyNames.LOWER_FOURTH", 0L);
    public static final Buffer LOWER_SECOND = new Buffer("PropertyNames.LOWER_SECOND", 0L);
    public static final Buffer LOWER_THIRD = new Buffer("PropertyNames.LOWER_THIRD", 0L);
    public static final Buffer SECOND_TIER = new Buffer("PropertyNames.SECOND_TIER", 0L);
    public static final Buffer THIRD_TIER = new Buffer("PropertyNames.THIRD_TIER", 0L);
    public static final Buffer UPPER_FIRST = new Buffer("PropertyNames.UPPER_FIRST", 0L);
    public static final Buffer UPPER_FOURTH = new Buffer("PropertyNames.UPPER_FOURTH", 0L);
    public static final Buffer UPPER_SECOND = new Buffer("PropertyNames.UPPER_SECOND", 0L);
    public static final Buffer UPPER_THIRD = new Buffer("PropertyNames.UPPER_THIRD", 0L);

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private PropertyNames() {}
}
