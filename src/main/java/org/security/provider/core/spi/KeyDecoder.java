/*
 * An empty interface in the provider SPI package declaring no methods.
 */
package org.security.provider.core.spi;

public interface KeyDecoder {
}
