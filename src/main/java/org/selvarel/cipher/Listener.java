/*
 * An empty interface; Session keeps one of these as its listener.
 */
package org.selvarel.cipher;

public interface Listener {
}
