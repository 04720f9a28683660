package org.app.args.graded;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class GradedEntries {

    public static final Buffer EXTRA_TIER = new Buffer("GradedEntries.EXTRA_TIER", 0L);
    public static final Buffer FIFTH_TIER = new Buffer("GradedEntries.FIFTH_TIER", 0L);
    public static final Buffer FIRST_TIER = new Buffer("GradedEntries.FIRST_TIER", 0L);
    public static final Buffer FOURTH_TIER = new Buffer("GradedEntries.FOURTH_TIER", 0L);
    public static final Buffer SECOND_TIER = new Buffer("GradedEntries.SECOND_TIER", 0L);
    public static final Buffer THIRD_TIER = new Buffer("GradedEntries.THIRD_TIER", 0L);

    private GradedEntries() {}
}
