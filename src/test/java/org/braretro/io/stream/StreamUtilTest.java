/*
 * Tests StreamUtil.readInto against a stream that returns one byte per read, so readInto must loop
 * to fill a request. Also tests copyStream on a 10000-byte input that must come out unchanged.
 */
package org.braretro.io.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StreamUtilTest {

    /** Hands out at most one byte a read, as a slow stream does. */
    private static InputStream trickle(byte[] bytes) {
        return new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Capping len at 1 makes every read deliver at most one byte.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    @Test
    void readIntoReadsUntilTheLengthOrTheEnd() throws IOException {
        byte[] source = {1, 2, 3, 4, 5};
        byte[] buffer = new byte[7];
        // Asks for 4 bytes at offset 2, so only slots 2 to 5 receive 1, 2, 3 and 4, and the
        // returned count is 4.
        assertEquals(4, StreamUtil.readInto(trickle(source), 0, 0L, buffer, 2, 4));
        assertArrayEquals(new byte[] {0, 0, 1, 2, 3, 4, 0}, buffer);
        // Asking for 9 bytes when only 5 are available returns 5, the count read before the end of
        // the stream.
        assertEquals(5, StreamUtil.readInto(trickle(source), 0, 0L, new byte[9], 0, 9));
    }

    @Test
    void copyStreamCopiesEveryByte() throws IOException {
        byte[] source = new byte[10000];
        // The run of 7s at indexes 3000 to 6999 makes dropped or reordered chunks show up as a
        // mismatch.
        Arrays.fill(source, 3000, 7000, (byte) 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.copyStream(new ByteArrayInputStream(source), 0L, out);
        assertArrayEquals(source, out.toByteArray());
    }
}
