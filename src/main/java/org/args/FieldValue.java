/*
 * A Message holding one long value; the key argument is not stored.
 */
package org.args;

/** An integer value. */
public class FieldValue extends Message {

    private final long value;

    public FieldValue(long value, long key) {
        this.value = value;
    }
}
