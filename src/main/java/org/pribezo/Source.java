package org.pribezo;

/** Where a document's bytes come from. */
public interface Source {
}
