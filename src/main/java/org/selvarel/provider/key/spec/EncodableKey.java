/*
 * An empty interface in the key spec package declaring no methods.
 */
package org.selvarel.provider.key.spec;

public interface EncodableKey {
}
