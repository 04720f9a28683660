/*
 * A Message subclass with no fields, constructors or methods of its own.
 */
package org.braretro.encoding;

import org.args.Message;

public class TaggedValue extends Message {
}
