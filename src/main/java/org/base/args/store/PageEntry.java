/*
 * An empty interface whose instances are what CacheKey groups CacheRecords by.
 */
package org.base.args.store;

public interface PageEntry {
}
