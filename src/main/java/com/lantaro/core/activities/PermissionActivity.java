/*
 * Asks for the single permission named in the EXTRA_PERMISSION extra. If it is already granted,
 * the activity finishes without showing anything. Otherwise it shows a layout whose OK button
 * starts the request. Overlay and write-settings permissions use their own system settings
 * screens, opened for this package with startActivityForResult. Every other permission goes
 * through ActivityCompat.requestPermissions. Both paths use the same request code.
 */
package com.lantaro.core.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.lantaro.core.Appz;
import com.lantaro.core.R;
import com.lantaro.core.base.CoreActivity;

import timber.log.Timber;

/** Helper activity that requests a single permission passed in {@link #EXTRA_PERMISSION}.
 */
public class PermissionActivity extends CoreActivity {

    @NonNull
    public static final String EXTRA_PERMISSION = "permission:permission_name";

    /**
     * One code shared by the settings-screen path and the runtime-request path.
     */
    private static final int REQUEST_PERMISSIONS = 21;

    private static void requestPermissions(@NonNull Activity activity, @NonNull String permission) {
        switch (permission) {
            case Manifest.permission.SYSTEM_ALERT_WINDOW: {
                // The "package:" URI opens the settings screen for this app.
                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri);
                activity.startActivityForResult(intent, REQUEST_PERMISSIONS);
                break;
            }
            case Manifest.permission.WRITE_SETTINGS: {
                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri);
                activity.startActivityForResult(intent, REQUEST_PERMISSIONS);
                break;
            }
            default: {
                // Wraps the one permission in a single-element array.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSIONS);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null when the extra is missing; the value goes straight to
        // hasPermission.
        final String permissionName = getIntent().getStringExtra(EXTRA_PERMISSION);
        if (Appz.hasPermission(PermissionActivity.this, permissionName)) {
            // Finishes before setContentView, so no UI is shown.
            finish();
        } else {
            setContentView(R.layout.permissions);

            findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timber.d("Requesting the " + permissionName + " permission.");
                    // Uses the permission name captured from the starting intent.
                    PermissionActivity.requestPermissions(PermissionActivity.this, permissionName);
                }
            });
        }
    }

}
