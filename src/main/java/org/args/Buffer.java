package org.args;

/** A name that identifies an entry; two names are equal when their ids are. */
public class Buffer extends Handler {

    private final String id;

    public Buffer(String id, long key) {
        this.id = id;
    }

    public boolean matches(Buffer other, long key) {
        return equals(other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Buffer && id.equals(((Buffer) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
