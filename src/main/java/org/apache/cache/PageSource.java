package org.apache.cache;

/** Where the pages of a cache are read from. */
public interface PageSource {

    String getLabel(long key);
}
