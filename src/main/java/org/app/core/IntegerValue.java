/*
 * A Message holding one int; the long key argument is not stored.
 */
package org.app.core;

import org.args.Message;

/** An integer value. */
public class IntegerValue extends Message {

    private final int value;

    public IntegerValue(long key, int value) {
        this.value = value;
    }
}
