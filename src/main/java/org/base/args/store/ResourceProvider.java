/*
 * An empty interface that ResourceLoader implements to serve bytes from memory.
 */
package org.base.args.store;

public interface ResourceProvider {
}
