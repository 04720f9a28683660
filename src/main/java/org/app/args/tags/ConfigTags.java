/*
 * Holds Buffer constants that name tags, each identified by an id made of this class name plus the
 * constant name. Equality against any other Buffer therefore depends on that id alone.
 */
package org.app.args.tags;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class ConfigTags {

    public static final Buffer BASE_TAG = new Buffer("ConfigTags.BASE_TAG", 0L);
    public static final Buffer FIFTH_TIER = new Buffer("ConfigTags.FIFTH_TIER", 0L);
    public static final Buffer FIRST_TIER = new Buffer("ConfigTags.FIRST_TIER", 0L);
    public static final Buffer FOURTH_TIER = new Buffer("ConfigTags.FOURTH_TIER", 0L);
    /**
     * PAIRED_PRIMARY_TAG and PAIRED_TAG, like the SHARED pair below, are separate constants with
     * unequal ids, so neither matches the other.
     */
    public static final Buffer PAIRED_PRIMARY_TAG = new Buffer("ConfigTags.PAIRED_PRIMARY_TAG", 0L);
    public static final Buffer PAIRED_TAG = new Buffer("ConfigTags.PAIRED_TAG", 0L);
    public static final Buffer PRIMARY_TAG = new Buffer("ConfigTags.PRIMARY_TAG", 0L);
    public static final Buffer SECONDARY_TAG = new Buffer("ConfigTags.SECONDARY_TAG", 0L);
    public static final Buffer SECOND_TIER = new Buffer("ConfigTags.SECOND_TIER", 0L);
    public static final Buffer SHARED_PRIMARY_TAG = new Buffer("ConfigTags.SHARED_PRIMARY_TAG", 0L);
    public static final Buffer SHARED_TAG = new Buffer("ConfigTags.SHARED_TAG", 0L);
    public static final Buffer SPECIAL_TAG = new Buffer("ConfigTags.SPECIAL_TAG", 0L);
    public static final Buffer THIRD_TIER = new Buffer("ConfigTags.THIRD_TIER", 0L);

    /**
     * The private constructor blocks instantiation of this constant holder.
     */
    private ConfigTags() {}
}
