package org.app.args.keys;

import org.args.Buffer;

/** Stand-in: names of entries whose real values are hidden; each is identified by its own constant's name. */
public final class ConfigKeys {

    public static final Buffer ALIAS_KEY = new Buffer("ConfigKeys.ALIAS_KEY", 0L);
    public static final Buffer BASE_KEY = new Buffer("ConfigKeys.BASE_KEY", 0L);
    public static final Buffer EXTRA_KEY = new Buffer("ConfigKeys.EXTRA_KEY", 0L);
    public static final Buffer GRADED_KEY = new Buffer("ConfigKeys.GRADED_KEY", 0L);
    public static final Buffer LABEL_KEY = new Buffer("ConfigKeys.LABEL_KEY", 0L);
    public static final Buffer LAST_KEY = new Buffer("ConfigKeys.LAST_KEY", 0L);
    public static final Buffer NAME_KEY = new Buffer("ConfigKeys.NAME_KEY", 0L);

    private ConfigKeys() {}
}
