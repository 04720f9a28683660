/*
 * An empty class in the report package declaring no fields or methods.
 */
package org.b.h.report;

public class EncodedKey {
}
