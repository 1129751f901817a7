/*
 * Holds the app's messaging permission name as a string constant.
 */
package com.elvodex.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elvodex.android.gcm.permission.C2D_MESSAGE";
    }
}
