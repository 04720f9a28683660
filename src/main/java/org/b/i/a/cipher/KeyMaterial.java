/*
 * An empty class in the cipher package with no fields or methods.
 */
package org.b.i.a.cipher;

public class KeyMaterial {
}
