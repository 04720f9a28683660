/*
 * An empty interface in the text stream package declaring no methods.
 */
package org.braretro.io.stream.text;

public interface Ent {
}
