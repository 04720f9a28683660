package org.b.h.report;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class ConfigMarkers {

    public static final Buffer DEFAULT_MARKER = new Buffer("ConfigMarkers.DEFAULT_MARKER", 0L);

    private ConfigMarkers() {}
}
