/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package it.velbenor.at.songsmash;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.velbenor.at.songsmash.permission.C2D_MESSAGE";
    }
}
