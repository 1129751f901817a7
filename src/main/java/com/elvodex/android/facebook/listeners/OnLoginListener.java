package com.elvodex.android.facebook.listeners;

import com.elvodex.android.facebook.Permission;

import java.util.List;

/**
 * Result of a Facebook sign-in.
 */
public interface OnLoginListener {

    void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions);

    void onCancel();

    void onException(Throwable throwable);

    void onFail(String reason);
}
