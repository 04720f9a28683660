package app.server.web;

import java.util.Set;

/**
 * Renders the page for the parameter values of a request.
 */
public interface PageRenderer {

    Object render(char keyHigh, long keyLow, Set parameters);
}
