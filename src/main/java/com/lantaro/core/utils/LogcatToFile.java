/*
 * Dumps the current logcat buffer into a text file at the root of external storage, after logging
 * a header line with app version, Android release, SDK level and device model. Returns the file,
 * or null on an I/O error.
 */
package com.lantaro.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class LogcatToFile {

  /**
   * The file name is fileName followed by the app's versionName and ".txt", so "log" and "1.2"
   * give log1.2.txt. A failed package lookup leaves the version empty.
   */
  public static File writeLog(@NonNull Context context, @NonNull String fileName) {
    try {
      String mAppVersionName = "";
      String mAndroidVersionName = Build.VERSION.RELEASE;
      int mSdkVersion = Build.VERSION.SDK_INT;
      String mDeviceName = Build.MODEL;

      PackageInfo pInfo = null;
      try {
        pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        mAppVersionName = pInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      final File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName + mAppVersionName + ".txt");

      // Returns false without error if the file already exists; logcat then writes to the same
      // path.
      file.createNewFile();

      Log.i("LogcatToFile",
          String.format("Logfile[%s] : AppVersion:%s; Android:%s(%d); Device:%s. %s\n", file.getName(), mAppVersionName, mAndroidVersionName,
              mSdkVersion, mDeviceName, new Date()));

      // -d dumps the buffer and exits instead of streaming; threadtime adds date, time, pid and
      // tid to each line.
      String[] command = new String[]{"logcat", "-v", "threadtime", "-d", "-f", file.getAbsolutePath()};

      // exec does not wait for the process, so the returned file may still be filling when the
      // caller reads it.
      Runtime.getRuntime().exec(command);
      return file;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

}
