/*
 * An empty class in the data package with no fields or methods.
 */
package org.selvarel.args.data;

public class KeyContainer {
}
