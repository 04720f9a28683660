/*
 * An empty class in the engine params package with no members.
 */
package org.selvarel.keys.engine.params;

public class KeyParameters {
}
