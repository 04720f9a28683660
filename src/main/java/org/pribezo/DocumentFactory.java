package org.pribezo;

/** Creates the documents of a store. */
class DocumentFactory {

    static final DocumentFactory FACTORY = new DocumentFactory();
}
