/*
 * A subclass of Handler with no members; KeyedToken extends it.
 */
package org.args;

public class Child extends Handler {
}
