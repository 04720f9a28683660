package org.obvara;

/** The hub whose events a clock listens to. */
public class EventHub {
}
