/*
 * An empty interface in the api package declaring no methods at all.
 */
package org.base.api;

public interface Document {
}
