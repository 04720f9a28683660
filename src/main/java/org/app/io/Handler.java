/*
 * Empty marker interface, separate from the org.args.Handler class.
 */
package org.app.io;

public interface Handler {
}
