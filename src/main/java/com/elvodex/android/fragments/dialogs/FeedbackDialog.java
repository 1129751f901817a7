/*
 * Collects a feedback type and message and hands them to a mail app as a prefilled message. On
 * Send, the spinner position and typed text become a subject from createTitle and a body from
 * createBody. send then builds a mailto intent for two fixed recipients, attaching a logcat dump
 * file when storage write permission is already granted. The body ends with a JSON block of app,
 * device and settings values so each report carries its context.
 */
package com.elvodex.android.fragments.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.KeyguardUtils;
import com.lantaro.core.utils.LogcatToFile;
import com.lantaro.core.utils.PermissionUtils;
import com.elvodex.android.App;
import com.elvodex.android.R;
import com.elvodex.android.fragments.dialogs.base.DialogFragment;
import com.elvodex.android.services.MediaService;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FeedbackDialog extends DialogFragment {

    /**
     * The three type constants match the order of the subject labels in createTitle, where
     * position 0 is "issue", 1 "suggestion" and 2 "other".
     */
    static final int TYPE_ISSUE = 0;

    static final int TYPE_FEEDBACK = 1;

    static final int TYPE_OTHER = 2;

    private Spinner mSpinner;

    private EditText mEditText;

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        View view = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_feedback, null, false);

        mSpinner = (Spinner) view.findViewById(R.id.type);
        mEditText = (EditText) view.findViewById(R.id.message);

        return new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.drawer_feedback)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selected spinner position is used directly as the type index in
                        // createTitle.
                        int type = mSpinner.getSelectedItemPosition();
                        CharSequence msg = mEditText.getText();

                        CharSequence title = createTitle(getActivity(), type, msg);
                        CharSequence body = createBody(getActivity(), msg);

                        send(title, body, type);
                    }
                })
                .create();
    }

    private void send(@NonNull CharSequence title, @NonNull CharSequence body, int type) {
        final String[] recipients = new String[] {
                "feedback+board@boards.example",
                "support@app.example"
        };

        Intent intent = new Intent()
                .putExtra(Intent.EXTRA_EMAIL, recipients)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, body);
        // ACTION_SENDTO with a bare mailto: URI targets apps that handle mail; the addresses come
        // from EXTRA_EMAIL.
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        Context context = getActivity();

        // Without storage permission, the request is made and this mail is sent without the log.
        File logFile = null;
        if (!App.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // Runs only when the permission is already held; a null result is handled below by
            // sending without an attachment.
            logFile = LogcatToFile.writeLog(context, "corgi_log");
        }

        if (logFile != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
        }

        // If no activity can take the intent, the failure is only logged and the user sees
        // nothing.
        try {
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Timber.w("Failed to start the `Send feedback` intent.");
        }
    }

    @NonNull
    private CharSequence createTitle(@NonNull Context context, int type, @NonNull CharSequence msg) {
        CharSequence osVersion = Device.API_VERSION_NAME_SHORT;
        CharSequence[] types = {"issue", "suggestion", "other"};

        return String.format("%s[%s:%s]: %s", AboutDialog.getVersionName(context), osVersion, types[type], msg);
    }

    @NonNull
    private CharSequence createBody(@NonNull Context context, @NonNull CharSequence msg) {
        String extra = "Failed to getInstance package info.";

        build: {
            PackageInfo packageInfo;

            try {
                packageInfo = context.getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);

            } catch (PackageManager.NameNotFoundException e) {
                // Leaving the labeled block keeps the current error text as extra.
                break build;
            }

            JSONObject obj = new JSONObject();
            // Set before any put so that a JSONException leaves this text, not the earlier one.
            extra = "Failed to build JSON.";

            try {
                obj.put("app_version_code", packageInfo.versionCode);
                obj.put("app_version_name", packageInfo.versionName);

                obj.put("language", Locale.getDefault().getLanguage());

                obj.put("android_version_release", Build.VERSION.RELEASE);
                obj.put("android_version_sdk_int", Build.VERSION.SDK_INT);

                obj.put("android_build_display", Build.DISPLAY);
                obj.put("android_build_brand", Build.BRAND);
                obj.put("android_build_model", Build.MODEL);

                obj.put("app_service_feedly", Cfg.getInstance().isFeedlyUserSignedIn());
                obj.put("app_service_instagram", Cfg.getInstance().isInstaUserSignedIn());

                obj.put("keyguard_enabled", Cfg.getInstance().isKeyguardEnabled());
                obj.put("notifies_enabled", Cfg.getInstance().isNotifiesEnabled());
                // Notification access is only queried on API 18 and later; older devices get the
                // string "not_supported" instead of a boolean.
                if (Device.hasJellyBeanMR2Api()) {
                    obj.put("app_notify_has_access", MediaService.hasNotifiesAccess(context));
                } else {
                    obj.put("app_notify_has_access", "not_supported");
                }

                obj.put("app_system_keyguard_locked", KeyguardUtils.isDeviceLocked(context));

                // Any feed style other than the vertical constant is reported as magazine.
                obj.put("feed_style", (Cfg.getInstance().getInt("feed_style") == Cfg.FEED_STYLE_VERTICAL) ? "Vertical Feed" : "Magazine Feed");

                obj.put("ui_images_color_tint", Cfg.getInstance().getBoolean("ui_images_color_tint"));
                obj.put("ui_headers_color_tint", Cfg.getInstance().getBoolean("ui_headers_color_tint"));

            } catch (JSONException e) {
                break build;
            }

            // Adds a space after each comma that begins a new key, so {"a":1,"b":2} becomes
            // {"a":1, "b":2}; a comma followed by a quote inside a string value is changed the
            // same way.
            extra = obj.toString().replaceAll(",\"", ", \"");
        }

        return msg + "\n\n" + "Extras; DO NOT CHANGE!:\n" + extra;
    }
}
