/*
 * A subclass of Handler that declares no fields or methods.
 */
package org.args;

public class ByteBlock extends Handler {
}
