/*
 * Declares an empty package-private class with no fields or methods.
 */
package org.selvarel.cipher;

class Anchor {}
