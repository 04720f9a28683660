/*
 * An empty interface that VariableOutputHandler extends; it declares no methods.
 */
package org.selvarel.engine;

public interface Handler {
}
