/*
 * Device admin receiver with no overrides, so every callback keeps the platform default.
 */
package com.elvodex.android.receivers;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {
}
