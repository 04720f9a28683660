/*
 * An empty interface in the cipher package; it declares no methods.
 */
package org.selvarel.cipher;

public interface KeyedValue {
}
