/*
 * A subclass of org.args.Handler that adds no members of its own.
 */
package org.args;

public class BaseNode extends Handler {
}
