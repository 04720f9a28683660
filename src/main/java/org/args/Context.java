package org.args;

import java.util.ArrayList;

/** The values that a {@link Handle} is built from, in order. */
public class Context extends ArrayList<Object> {

    public Context() {
    }

    public Context(int high, short middle, char low, int capacity) {
        super(capacity);
    }
}
