/*
 * Answers questions about installed apps and the running process through PackageManager and
 * ActivityManager, and installs an APK through a root shell. isPrevSystemApp first asks
 * isSystemApp. It then repeats the same installed-package scan to check where the APK lives.
 * getProcessName matches the current pid against the running processes. Lookups that find no match
 * return false or an empty string rather than throwing.
 */
package com.lantaro.core.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.List;

import timber.log.Timber;

public class SystemUtils {

	/**
	 * @param context
	 * @param packageName
	 * @return true if package name is system app
	 */
	public static boolean isSystemApp(@NonNull Context context, @NonNull String packageName) {
		// Scans every installed package for an exact name match, then reads its ApplicationInfo;
		// the app counts as system when the FLAG_SYSTEM bit is set. A package that is not
		// installed gives false.
		final PackageManager pm = context.getPackageManager();
		List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
		for (PackageInfo pi : installedPackages) {
			if (!pi.packageName.equals(packageName)) {
				continue;
			}
			try {
				ApplicationInfo ai = pm.getApplicationInfo(pi.packageName, 0);
				Timber.v("pakage is %s", ai.publicSourceDir);
				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					Timber.v("pakage is %s is SYSTEM", ai.publicSourceDir);
					return true;
				} else {
					return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// If the package disappears between the scan and this lookup, the scan simply
				// continues.
				continue;
			}
		}

		return false;
	}

	/**
	 * @param context
	 * @param packageName
	 * @return true if package name is system prev-app
	 */
	public static boolean isPrevSystemApp(@NonNull Context context, @NonNull String packageName) {
		// Only for a system app, and only when Device.hasKitKatApi() is true, does the answer
		// narrow to whether the APK path contains system/priv-app. In every other case, including
		// the package not being found on the second scan, the isSystemApp result is returned.
		boolean systemApp = isSystemApp(context, packageName);
		if (systemApp && Device.hasKitKatApi()) {
			final PackageManager pm = context.getPackageManager();
			List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
			for (PackageInfo pi : installedPackages) {
				if (!pi.packageName.equals(packageName)) {
					continue;
				}
				try {
					ApplicationInfo ai = pm.getApplicationInfo(pi.packageName, 0);
					Timber.v("pakage is %s", ai.publicSourceDir);
					if (ai.publicSourceDir.contains("system/priv-app")) {
						Timber.v("pakage is %s is SYSTEM PREV-APP", ai.publicSourceDir);
						return true;
					} else {
						return false;
					}
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}
			}
		}
		return systemApp;
	}

	/**
	 * @param context
	 * @return current process name
	 */
	public static String getProcessName(Context context) {
		// Returns an empty string when no running process has this pid.
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == pid) {
				return processInfo.processName;
			}
		}
		return "";
	}

	public static void installApk(String path){
		File file;
		file = new File(path);
		if(file.exists()){
			try {
				Timber.d("installApk %s start", path);
				String command;
				// quote the path for the shell started by su
				command = "pm install -r '" + path.replace("'", "'\\''") + "'";
				// su runs pm through its -c argument, and waitFor blocks the calling thread until
				// that process exits.
				Process proc = Runtime.getRuntime().exec(new String[] { "su", "-c", command });
				proc.waitFor();
				Timber.d("installApk %s installed!", path);
			} catch (Exception e) {
				e.printStackTrace();
				Timber.e(e, "installApk %s failed!", path);
			}
		} else {
			Timber.e("installApk %s not found", path);
		}
	}
}
