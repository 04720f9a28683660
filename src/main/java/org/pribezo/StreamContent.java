package org.pribezo;

import org.args.Buffer;
import org.args.Child;

/** Resolves content through a stream of the document. */
class StreamContent implements Resolver {

    private final Buffer name;
    private final Child stream;

    StreamContent(Buffer name, Child stream) {
        this.name = name;
        this.stream = stream;
    }
}
