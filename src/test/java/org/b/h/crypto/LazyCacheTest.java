/*
 * Tests LazyCache.resolve with a subclass whose create returns a new CachedValue. With a registry
 * set, resolve returns null; without one, it throws UnsupportedOperationException.
 */
package org.b.h.crypto;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.args.Handler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LazyCacheTest {

    private final LazyCache cache = new LazyCache() {
        @Override
        protected CachedValue create(long seed) {
            return new CachedValue();
        }
    };

    /**
     * Clears the static registry after each test, so one test's setting cannot leak into the next.
     */
    @AfterEach
    void clearRegistry() {
        LazyCache.setRegistry(null);
    }

    @Test
    void handsBackTheHeldValueWhileARegistryIsSet() throws Throwable {
        LazyCache.setRegistry(new Handler[1]);
        assertNull(cache.resolve(0, '\0', 0));
    }

    @Test
    void creatingTheValueGoesThroughTheHiddenFactory() {
        assertThrows(UnsupportedOperationException.class, () -> cache.resolve(0, '\0', 0));
    }
}
