package org.pribezo;

/** Resolves content through the source of a store. */
class SourceResolver implements Resolver {

    private final DocumentStore store;
    private final Source source;

    SourceResolver(DocumentStore store, Source source) {
        this.store = store;
        this.source = source;
    }
}
