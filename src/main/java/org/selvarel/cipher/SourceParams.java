package org.selvarel.cipher;

/** The parameters that a payload block is built from. */
public class SourceParams {

    static SourceParams params(SourceParams source) {
        return source;
    }

    long resolve(long key) {
        return key;
    }
}
