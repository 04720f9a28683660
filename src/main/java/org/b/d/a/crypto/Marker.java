/*
 * Declares an empty interface, so implementing it only adds a type.
 */
package org.b.d.a.crypto;

public abstract interface Marker
{
}
