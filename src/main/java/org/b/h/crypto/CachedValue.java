/*
 * An empty class; LazyCacheTest's cache creates new instances of it.
 */
package org.b.h.crypto;

public class CachedValue {
}
