package org.pribezo;

/**
 * A document that cannot be loaded.
 */
public class LoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The load marker of the running program: set, so that loads take their full path. */
    static String marker() {
        return LoadException.class.getName();
    }
}
