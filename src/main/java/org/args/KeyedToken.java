/*
 * A subclass of Child, and so of Handler, adding no members.
 */
package org.args;

public class KeyedToken extends Child {
}
