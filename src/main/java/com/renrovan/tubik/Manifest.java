/*
 * Holds one permission name as a string constant inside a nested permission class.
 */
package com.renrovan.tubik;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.renrovan.tubik.permission.C2D_MESSAGE";
    }
}
