/*
 * Serves a byte array as a ResourceProvider. The static open method is the only way to build one,
 * and its long key is not stored.
 */
package org.pribezo;

import org.base.args.store.ResourceProvider;

/** Provides a document's bytes from memory. */
final class ResourceLoader implements ResourceProvider {

    private final byte[] content;

    private ResourceLoader(byte[] content) {
        this.content = content;
    }

    static ResourceProvider open(byte[] content, long key) {
        return new ResourceLoader(content);
    }
}
