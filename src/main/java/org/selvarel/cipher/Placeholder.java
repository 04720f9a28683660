/*
 * Declares an empty package-private class with no members.
 */
package org.selvarel.cipher;

class Placeholder {
}
