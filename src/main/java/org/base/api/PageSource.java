/*
 * An empty interface in the api package; it declares no methods.
 */
package org.base.api;

public interface PageSource {
}
