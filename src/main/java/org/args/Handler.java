package org.args;

/**
 * The handlers that are registered for the running program; none until one is set.
 */
public class Handler {

    private static Handler[] handlers;

    public static Handler[] getHandlers() {
        return handlers;
    }

    public static void setHandlers(Handler[] active) {
        handlers = active;
    }
}
