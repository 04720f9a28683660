/*
 * Extends this package's Handler interface without adding any methods.
 */
package org.selvarel.engine;

public interface VariableOutputHandler extends Handler {
}
