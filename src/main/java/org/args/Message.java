package org.args;

/** A value in its encoded form. */
public abstract class Message extends Handler {
}
