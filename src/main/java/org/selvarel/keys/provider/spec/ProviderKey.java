/*
 * An empty interface in the provider spec package declaring no methods.
 */
package org.selvarel.keys.provider.spec;

public interface ProviderKey {
}
