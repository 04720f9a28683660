/*
 * An empty interface in the api package declaring no methods at all.
 */
package org.braretro.api;

public interface Encodable {
}
