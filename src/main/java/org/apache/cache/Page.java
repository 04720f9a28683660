package org.apache.cache;

/** A page of a cache. */
public interface Page {

    String getName();
}
