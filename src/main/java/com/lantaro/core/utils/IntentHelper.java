/*
 * Builds intents for the home screen, system settings screens, Chrome, plain URLs, sharing and app
 * launch, and starts them only after checking that some activity resolves them. Most open* methods
 * try a specific settings screen first and fall back to the generic security settings, log each
 * miss through Timber, and return whether anything started. Context-based launches go through
 * open, which adds FLAG_ACTIVITY_NEW_TASK so a non-Activity context can start them. Activity-based
 * overloads go through openForResult, so the caller receives the result under its requestCode.
 */
package com.lantaro.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import timber.log.Timber;

/**
 * helper class is used to check possibility of launch Activity
 */
public class IntentHelper {

  /**
   * Returns false and logs a warning when no activity handles the home intent or starting it
   * throws.
   */
  public static boolean openHomeLauncher(@NonNull Context context) {
    if (!open(homeLauncherIntent(), context)) {
      Timber.w("Can not open Home Launcher");
      return false;
    } else {
      return true;
    }
  }

  /**
   * Targets whichever app is registered for the home category. NEW_TASK is set here as well as
   * being added again in open.
   */
  public static Intent homeLauncherIntent() {
    final Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /**
   * Tries the ChooseLockGeneric screen of the settings app by explicit component, and falls back
   * to ACTION_SECURITY_SETTINGS if that screen does not resolve or fails to start. Returns false
   * only when both attempts fail.
   */
  public static boolean openSecurityLockSettings(@NonNull Context context) {
    if (!open(chooseLockSecurityTypeIntent(), context)) {
      Timber.w("Can not open System screen lock settings: com.android.settings.ChooseLockGeneric");
      if (!open(securitySettingsIntent(), context)) {
        Timber.w("Can not open System screen lock settings: ACTION_SECURITY_SETTINGS");
        return false;
      }
    }
    return true;
  }

  /**
   * Same two-step fallback as the Context overload, but both attempts use openForResult, so the
   * outcome comes back to activity under requestCode.
   */
  public static boolean openSecurityLockSettings(@NonNull Activity activity, final int requestCode) {
    if (!openForResult(chooseLockSecurityTypeIntent(), activity, requestCode)) {
      Timber.w("Can not open System screen lock settings: com.android.settings.ChooseLockGeneric");
      if (!openForResult(securitySettingsIntent(), activity, requestCode)) {
        Timber.w("Can not open System screen lock settings: ACTION_SECURITY_SETTINGS");
        return false;
      }
    }
    return true;
  }

  /**
   * Tries the explicit fingerprint settings component first, then the generic security settings.
   */
  public static boolean openFingerprintSettings(@NonNull Context context) {
    if (!open(fingerprintSettingsIntent(), context)) {
      Timber.w("Can not open Fingerprint settings: com.android.settings.fingerprint.FingerprintSettings");
      if (!open(securitySettingsIntent(), context)) {
        Timber.w("Can not open System screen lock settings: ACTION_SECURITY_SETTINGS");
        return false;
      }
    }
    return true;
  }

  public static boolean openFingerprintSettingsForResult(@NonNull Activity activity, final int requestCode) {
    if (!openForResult(fingerprintSettingsIntent(), activity, requestCode)) {
      Timber.w("Can not open Fingerprint settings: com.android.settings.fingerprint.FingerprintSettings");
      if (!openForResult(securitySettingsIntent(), activity, requestCode)) {
        Timber.w("Can not open System screen lock settings: ACTION_SECURITY_SETTINGS");
        return false;
      }
    }
    return true;
  }

  /**
   * When the notification listener access screen cannot be opened, this falls back to the security
   * settings rather than to another notifications screen.
   */
  public static boolean openNotificationsSettings(@NonNull Context context) {
    if (!open(notificationsAccessIntent(), context)) {
      Timber.w("Can not open Notifications access settings");
      if (!open(securitySettingsIntent(), context)) {
        Timber.w("Can not open System screen lock settings: ACTION_SECURITY_SETTINGS");
        return false;
      }
    }
    return true;
  }

  public static boolean openNotificationsSettings(@NonNull Activity activity, final int requestCode) {
    if (!openForResult(notificationsAccessIntent(), activity, requestCode)) {
      Timber.w("Can not open Notifications access settings");
      if (!openForResult(securitySettingsIntent(), activity, requestCode)) {
        Timber.w("Can not open System screen lock settings: ACTION_SECURITY_SETTINGS");
        return false;
      }
    }
    return true;
  }

  /**
   * An explicit component in the settings app package resolves only where that class exists, which
   * open checks before starting.
   */
  public static Intent fingerprintSettingsIntent() {

    final Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.android.settings",
        "com.android.settings.fingerprint.FingerprintSettings"));
    return intent;
  }

  public static Intent chooseLockSecurityTypeIntent() {

    final Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.android.settings",
        "com.android.settings.ChooseLockGeneric"));
    return intent;
  }

  public static Intent securitySettingsIntent() {
    return new Intent(Settings.ACTION_SECURITY_SETTINGS);
  }

  /**
   * The action is given as a raw string rather than as a Settings constant.
   */
  public static Intent notificationsAccessIntent() {
    return new Intent(
        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
  }

  /**
   * try launch Activity, return success
   */
  public static boolean open(@NonNull Intent intent, @NonNull Context context) {
    // resolveActivity returns null when no activity matches, which avoids an
    // ActivityNotFoundException. Any exception from startActivity is logged and turned into false.
    // The flag is added to the caller's own Intent object.
    if (intent.resolveActivity(context.getPackageManager()) != null) {
      try {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
      } catch (Exception ex) {
        Timber.e(ex, "open %s, %s", intent, context);
      }
    }
    return false;
  }

  /**
   * NEW_TASK is not added here, because a result request started in a new task is cancelled by the
   * platform instead of being delivered.
   */
  private static boolean openForResult(
      @NonNull Intent intent,
      @NonNull Activity activity,
      final int requestCode) {
    if (intent.resolveActivity(activity.getPackageManager()) != null) {
      try {
        activity.startActivityForResult(intent, requestCode);
        return true;
      } catch (Exception ex) {
        Timber.e(ex, "openForResult %s, %s, requestCode=%d", intent, activity, requestCode);
      }
    }
    return false;
  }

  /**
   * Pinning the package to Chrome makes resolution fail where Chrome is not installed.
   */
  public static Intent openInChromeIntent(@NonNull String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.setPackage("com.android.chrome");
    return intent;
  }

  /**
   * If the Chrome intent does not resolve, this returns false without trying other browsers. An
   * ActivityNotFoundException after a successful resolve clears the package and retries with any
   * handler of the URL. Other exceptions are only logged.
   */
  public static boolean openInChrome(@NonNull String url, Context context) {
    Timber.d("openInChrome [%s]", url);
    final Intent intent = openInChromeIntent(url);
    // setFlags replaces all existing flags rather than adding to them.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (intent.resolveActivity(context.getPackageManager()) != null) {
      try {
        context.startActivity(intent);
        return true;
      } catch (ActivityNotFoundException ex) {
        Timber.w("Can NOT find Chrome to open url [%s]", url);
        intent.setPackage(null);
        try {
          context.startActivity(intent);
          return true;
        } catch (Exception ex1) {
          Timber.e(ex1, "Can NOT open url [%s]", url);
        }
      } catch (Exception ex) {
        Timber.e(ex, "Can NOT open in Chrome url [%s]", url);
      }
    }
    return false;
  }

  public static Intent openUrlIntent(@NonNull String url) {
    return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
  }

  @NonNull
  public static Intent shareIntent(@NonNull String shareText) {
    final Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    sendIntent.setType("text/plain");
    return sendIntent;
  }

  /**
   * A null context counts as not installed. GET_ACTIVITIES only widens what is fetched; whether
   * the package exists is decided by NameNotFoundException.
   */
  public static boolean isPackageInstalled(@Nullable Context context, @NonNull String packageName) {
    if (context == null) {
      return false;
    }
    final PackageManager pm = context.getPackageManager();
    try {
      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Only checks resolution and starts nothing.
   */
  public static boolean foundActivity(@NonNull Intent intent, @NonNull Context context) {
    return intent.resolveActivity(context.getPackageManager()) != null;
  }

  /**
   * Starts the package's launcher entry through open, so NEW_TASK is added and a failed start
   * returns false.
   */
  public static boolean launchApp(@NonNull final Context context, final String packageName) {
    final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(
        packageName);
    // no launcher entry for this package
    if (launchIntent == null) {
      return false;
    }
    return open(launchIntent, context);
  }
}
