package org.telnelor;

/** Turns bytes into text and back. */
public interface ByteTransform {
}
