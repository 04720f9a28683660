/*
 * An Iterable of T that declares no methods beyond Iterable's own.
 */
package org.base.api;

public interface RecordCollection<T> extends Iterable<T> {
}
