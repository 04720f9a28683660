/*
 * Holds two int version constants, 1 and 2, and cannot be instantiated.
 */
package org.braretro.common;

public final class Constants {

    public static final int FIRST_VERSION = 1;
    public static final int SECOND_VERSION = 2;

    private Constants() {}
}
