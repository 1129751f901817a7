/*
 * Keeps one chosen wallpaper as a private file. setWallpaper copies an image from a Uri into the
 * app's files directory and announces the change with a local broadcast, and getWallpaper decodes
 * that file back into a Drawable. Both resolve the folder through ensureStorageRoot and lock the
 * single shared instance, so a read does not overlap a copy. The changed flag is raised after each
 * successful copy and is left for callers to clear.
 */
package com.lantaro.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

public class WallpapersStatic {
	private static final String TAG = "Wallpapers";
	private static final String DIR = ".wallpapers";
	public static final String INTENT_WALLPAPER_CHANGED = "wallpaper_changed";

	private static WallpapersStatic sWallpapers = null;
	private boolean mChanged;

	private WallpapersStatic() {
	}

	public static synchronized WallpapersStatic getInstance() {
		if (sWallpapers == null) {
			sWallpapers = new WallpapersStatic();
		}
		return sWallpapers;
	}

	private static File sImageStorageRoot;

	static void ensureStorageRoot(@NonNull Context context) {
		if (sImageStorageRoot == null) {
			sImageStorageRoot = new File(context.getFilesDir(), DIR);
			// mkdirs returns false when the folder already exists, so isDirectory accepts an
			// existing root. The field is assigned before these checks, so they run at most once
			// per process, whatever their outcome.
			if (!(sImageStorageRoot.mkdirs() || sImageStorageRoot.isDirectory())) {
				Timber.tag(TAG).w("Failed to create wallpaper storage root.");
				return;
			}
			if (PermissionUtils.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				PermissionUtils.requestPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			} else {
				try {
					new File(sImageStorageRoot, ".nomedia").createNewFile();
				} catch (IOException e) {
					// Don't care about it
				}
			}
		}
	}

	@NonNull
	static File getStoredFileForUri(@NonNull Context context, @NonNull Uri uri) {
		ensureStorageRoot(context);
		return new File(sImageStorageRoot, IOUtil.getCacheFilenameForUri(uri));
	}

	@NonNull
	static File getStoredFile(@NonNull Context context) {
		ensureStorageRoot(context);
		// Because the name is fixed, each new wallpaper overwrites the previous one.
		return new File(sImageStorageRoot, "wallpaper");
	}

	/**
	 * Tries to copy wallpaper to local storage
	 *
	 * @param uri source of the wallpaper; requires Storage permission
	 */
	@SuppressWarnings("UnusedReturnValue")
	public boolean setWallpaper(@NonNull Context context, @NonNull Uri uri) {
		synchronized (this) {
			// Without the permission no copy is attempted: a request is started and false is
			// returned, so the caller has to call again once the permission is granted.
			if (PermissionUtils.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				PermissionUtils.requestPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				return false;
			}

			File destFile = getStoredFile(context);
			{
				try {
					InputStream in = IOUtil.openUri(context, uri, null);

					IOUtil.readFullyWriteToFile(in, destFile);
				} catch (IOUtil.OpenUriException | IOException e) {
					Timber.tag(TAG).e("Error downloading gallery image: uri=" + uri);
					return false;
				}

				// The flag and the broadcast come only after the file has been fully written, so
				// listeners are not told about a partial copy.
				setChanged(true);
				Intent intent = new Intent(INTENT_WALLPAPER_CHANGED);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}

			return true;
		}
	}

	/**
	 * Get wallpaper
	 *
	 * @return {@link Drawable} or null in case of failure
	 */
	@Nullable
	public Drawable getWallpaper(Context context) {
		synchronized (this) {
			Drawable wallpaper = null;
			try {
				File file = getStoredFile(context);
				// createFromPath returns null when the file is missing or cannot be decoded, and a
				// large image may throw OutOfMemoryError instead; both cases are caught here, so
				// null is returned.
				wallpaper = Drawable.createFromPath(file.getAbsolutePath());
			} catch (OutOfMemoryError oom) {
				// ignored, null is returned
			} catch (Exception e) {
				// ignored, null is returned
			}
			return wallpaper;
		}
	}

	public void setChanged(boolean changed) {
		mChanged = changed;
	}

	public boolean isChanged() {
		return mChanged;
	}
}
