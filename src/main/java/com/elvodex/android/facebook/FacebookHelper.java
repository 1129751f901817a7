package com.elvodex.android.facebook;

/**
 * Facebook session state. Facebook sign-in is not available in this build, so there is never a
 * session and nothing can be published.
 */
public class FacebookHelper {

    private FacebookHelper() {
    }

    public static boolean isLoggedIn() {
        return false;
    }

    /**
     * True when signed in with the publish permission granted.
     */
    public static boolean isPublishableNow() {
        return isLoggedIn();
    }
}
