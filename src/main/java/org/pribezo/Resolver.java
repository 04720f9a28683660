package org.pribezo;

/** Resolves the content that a document's entries refer to. */
public interface Resolver {
}
