package app.http;

import java.io.ByteArrayOutputStream;

/**
 * Per-thread output buffer with an initial capacity of 1 MiB.
 */
class ThreadBuffer extends ThreadLocal<ByteArrayOutputStream> {

    ThreadBuffer() {}

    @Override
    protected ByteArrayOutputStream initialValue() {
        return new ByteArrayOutputStream(1<<20);
    }

    /** Package-level access to the no-argument constructor. */
    ThreadBuffer(ServerStarter starter) {
        this();
    }
}
