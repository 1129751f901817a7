/*
 * Gives callers one way to check and request permissions, covering both runtime permissions and
 * the two special permissions that Settings controls. checkSelfPermission decides the state and
 * hasPermission turns it into a boolean. requestPermissions asks for a missing permission through
 * the calling activity, or launches PermissionActivity when only a plain context is at hand.
 */
package com.lantaro.core.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lantaro.core.activities.PermissionActivity;
import com.lantaro.core.base.utils.Device;

@SuppressWarnings("WeakerAccess")
public class PermissionUtils {

	/**
	 * Check if a permission has been granted already.
	 * Overlay and write-settings permissions are checked via {@link Settings} on API 23+.
	 *
	 * @param context {@link Context} for background
	 * @param permission permission Manifest.permission.PERMISSION
	 *
	 * @return {@link PackageManager#PERMISSION_GRANTED}
	 * or {@link PackageManager#PERMISSION_DENIED}
	 */
	public static int checkSelfPermission(@NonNull final Context context, @NonNull final String permission) {
		// Overlay and write-settings access are not granted through the runtime permission dialog
		// on API 23+, so ContextCompat would not report them correctly; below Marshmallow both are
		// simply reported as granted.
		switch (permission) {
			case Manifest.permission.WRITE_SETTINGS: {
				if (Device.hasMarshmallowApi()) {
					return Settings.System.canWrite(context) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
				} else {
					return PackageManager.PERMISSION_GRANTED;
				}
			}
			case Manifest.permission.SYSTEM_ALERT_WINDOW: {
				if (Device.hasMarshmallowApi()) {
					return Settings.canDrawOverlays(context) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
				} else {
					return PackageManager.PERMISSION_GRANTED;
				}
			}
			default: {
				return ContextCompat.checkSelfPermission(context, permission);
			}
		}
	}

	public static void requestPermissions(@NonNull final Context context, @NonNull final String permission) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			// The request code is fixed at 0, so the result reaches this activity's permission
			// callback with code 0, and requests can only be told apart by the permission names
			// returned.
			ActivityCompat.requestPermissions(activity, new String[] { permission }, 0/*requestCode*/);
		} else {
			Intent intent = new Intent(context, PermissionActivity.class);
			intent.putExtra("permission:permission_name", permission);
			// NEW_TASK is required when an activity is started from a context that is not an
			// Activity, such as a service or the application.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static boolean hasPermission(@NonNull final Context context, @NonNull final String permission) {
		return PermissionUtils.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
