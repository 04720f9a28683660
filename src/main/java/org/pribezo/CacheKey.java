package org.pribezo;

import java.util.Objects;

import org.base.args.store.PageEntry;

/** The key that records are grouped by: the entry that they belong to. */
final class CacheKey {

    private final PageEntry entry;

    CacheKey(PageEntry entry) {
        this.entry = entry;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CacheKey && Objects.equals(entry, ((CacheKey) other).entry);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entry);
    }
}
