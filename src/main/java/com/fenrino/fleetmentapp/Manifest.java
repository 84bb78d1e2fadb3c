/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package com.fenrino.fleetmentapp;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.fenrino.fleetmentapp.gcm.permission.C2D_MESSAGE";
    }
}
