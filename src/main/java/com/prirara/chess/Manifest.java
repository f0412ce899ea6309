/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.prirara.chess;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.prirara.chess.permission.C2D_MESSAGE";
    }
}
