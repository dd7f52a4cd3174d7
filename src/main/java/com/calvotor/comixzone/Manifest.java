package com.calvotor.comixzone;

/**
 * Helper class for quick access to manifest scope permissions
 */
public final class Manifest {
    public static final class permission {
        /**
         * Must stay identical to the permission name declared in the app manifest.
         */
        public static final String C2D_MESSAGE = "com.calvotor.comixzone.permission.C2D_MESSAGE";
    }
}
