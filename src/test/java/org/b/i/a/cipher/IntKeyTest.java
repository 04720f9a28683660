/*
 * Checks that IntKey equality depends on its int alone, that hashCode returns that int, and that
 * an Integer with the same value is not equal.
 */
package org.b.i.a.cipher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class IntKeyTest {

    @Test
    void keysAreEqualByValueOnly() {
        assertEquals(new IntKey(7), new IntKey(7));
        assertEquals(7, new IntKey(7).hashCode());
        assertNotEquals(new IntKey(7), new IntKey(8));
        assertNotEquals(new IntKey(7), Integer.valueOf(7));
    }
}
