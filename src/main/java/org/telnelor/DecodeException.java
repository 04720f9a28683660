/*
 * An unchecked decode failure that carries a message and its underlying cause.
 */
package org.telnelor;

public class DecodeException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
