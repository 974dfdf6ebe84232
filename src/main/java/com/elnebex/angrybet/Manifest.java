/*
 * Holds the package-specific C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.elnebex.angrybet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elnebex.angrybet.permission.C2D_MESSAGE";
    }
}
