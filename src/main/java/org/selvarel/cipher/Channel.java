/*
 * An empty interface; Session keeps one of these as its source.
 */
package org.selvarel.cipher;

public interface Channel {
}
