package org.args;

/** A sequence of values, built from a {@link Context}. */
public class Handle extends Message {

    private final Context values;

    public Handle(Context values, long key) {
        this.values = values;
    }
}
