/*
 * A Message subclass with no fields or methods of its own.
 */
package org.args;

public class Source extends Message {
}
