/*
 * An empty interface in the store package declaring no methods at all.
 */
package org.base.args.store;

public interface Connection {
}
