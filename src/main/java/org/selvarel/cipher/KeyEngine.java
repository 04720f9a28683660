/*
 * An empty interface in the cipher package declaring no methods at all.
 */
package org.selvarel.cipher;

public interface KeyEngine {
}
