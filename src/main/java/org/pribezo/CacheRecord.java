package org.pribezo;

import org.args.Buffer;
import org.base.args.store.PageEntry;

/** An entry of a document with the name it is filed under and its content, or the resolver for it. */
public class CacheRecord {

    private final PageEntry entry;
    private final Buffer name;
    private final Resolver resolver;
    private final byte[] content;

    public CacheRecord(PageEntry entry, Buffer name, long key, Resolver resolver, byte[] content) {
        this.entry = entry;
        this.name = name;
        this.resolver = resolver;
        this.content = content;
    }

    CacheKey key() {
        return new CacheKey(entry);
    }
}
