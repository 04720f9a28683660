/*
 * An unchecked encode failure that carries a message and its underlying cause.
 */
package org.telnelor;

public class EncodeException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    public EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
