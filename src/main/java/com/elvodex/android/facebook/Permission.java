package com.elvodex.android.facebook;

/**
 * Facebook permissions a sign-in can be granted or refused.
 */
public enum Permission {
    PUBLIC_PROFILE,
    PUBLISH_ACTION
}
