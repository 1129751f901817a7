/*
 * Gathers static helpers for bitmaps, streams and small UI tasks: reading and caching the GL
 * texture size limit, scaling a bitmap to a target size with optional aspect-ratio fitting,
 * downloading a URL into a bitmap or a file, decoding files, and saving bitmaps as JPEG. Other
 * helpers convert dips to pixels, clamp a view's alpha, start AsyncTasks on the thread pool and
 * show a Toast repeatedly. The only shared state is the cached texture size, the static decode
 * options and the public size limits. Many failures are logged and turned into a null, false or
 * unchanged-bitmap result instead of being thrown.
 */
package com.lantaro.core.base.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import timber.log.Timber;

public class ImageUtils {

	private static final boolean LOG_METHOD_NAME = false;
	private static final String  PACKAGE_NAME = "com.elvodex.android";
	private static final String FILE_ANDROID_ASSET = "file:///android_asset/";
	private static final int DEFAULT_MAX_BITMAP_DIMENSION = 2048;
	/**
	 * Zero means the limit has not been read yet; getMaxTextureSize fills it on the first call and
	 * does not ask GL again after that.
	 */
	private static int maxBitmapTextureSize = 0;

	public static int getMaxTextureSize() {
		if (maxBitmapTextureSize == 0) {
			final int[] maxTextureSize = new int[1];
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
			// A non-positive answer, for example when no GL context is current on this thread,
			// falls back to 2048, and that fallback is cached too.
			maxBitmapTextureSize = (maxTextureSize[0] > 0 ? maxTextureSize[0] : DEFAULT_MAX_BITMAP_DIMENSION);
		}
		Timber.i("OpenGLRenderer: GL_MAX_TEXTURE_SIZE=%d", maxBitmapTextureSize);
		return maxBitmapTextureSize;
	}

	public static Bitmap loadImageSafe(String urlStr, int width, int height, boolean isSaveAspectRatio, Context context) {
		return null;
	}

	/**
	 * Delegates with zero width and height, aspect ratio kept and no context.
	 */
	public static Bitmap loadImageSafe(String url) {
		return loadImageSafe(url, 0, 0, true, null);
	}

	// FIXME: OutOfMemoryError
	public static Bitmap scaleBitmapOld(Bitmap bitmap, int width, int height, boolean isSaveAspectRatio) {
		// If both sizes are zero or negative, the bitmap is left untouched. Otherwise, with
		// isSaveAspectRatio, a zero side is derived from the other: a 400x200 source with height
		// 100 gives width 400*100/200 = 200. With both sides given, the wider source side is
		// fitted: 400x200 into 100x100 becomes 100x50. Integer division truncates.
		if (width <= 0 && height <= 0) {
			VLog.w("ScaleBitmap", "Width and height must be > 0");
		} else {
			if (isSaveAspectRatio) {
				// Aspect ratio.
				if (width == 0) {
					width = bitmap.getWidth() * height / bitmap.getHeight();
				} else if (height == 0) {
					height = bitmap.getHeight() * width / bitmap.getWidth();
				} else {
					// fit by the larger side of the source image.
					if (bitmap.getHeight()<bitmap.getWidth()) {
						height = bitmap.getHeight() * width / bitmap.getWidth();
					} else {
						width = bitmap.getWidth() * height / bitmap.getHeight();
					}
				}
			}
			try {
				// We have to RESIZE THE TARGET IMAGE!!
				if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    // Unfiltered scale; the source is recycled, so after a resize the caller must
                    // use only the returned bitmap. If scaling throws, the original comes back.
                    Bitmap temporaryBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
					bitmap.recycle();
					bitmap = temporaryBitmap;
				}
			} catch (Exception ex) {
				Log.e(TAG, "scaleBitmap: some error while scaling bitmap" + ex.getMessage());
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Computes the target size exactly as scaleBitmapOld does, but draws into a new ARGB_8888
	 * bitmap with bitmap filtering and does not recycle the source, so the caller still owns both
	 * bitmaps.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean isSaveAspectRatio) {
		if (width <= 0 && height <= 0) {
			VLog.w("ScaleBitmap", "Width and height must be > 0");
		} else {
			if (isSaveAspectRatio) {
				// Aspect ratio.
				if (width == 0) {
					width = bitmap.getWidth() * height / bitmap.getHeight();
				} else if (height == 0) {
					height = bitmap.getHeight() * width / bitmap.getWidth();
				} else {
					// fit by the larger side of the source image.
					if (bitmap.getHeight()<bitmap.getWidth()) {
						height = bitmap.getHeight() * width / bitmap.getWidth();
					} else {
						width = bitmap.getWidth() * height / bitmap.getHeight();
					}
				}
			}
			try {
				// We have to RESIZE THE TARGET IMAGE!!
				if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    Bitmap temporaryBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					float scaleX = (float) width / bitmap.getWidth();
					float scaleY = (float) height / bitmap.getHeight();
					float pivotX = (float) width / 2;
					float pivotY = (float) height / 2;

                    Matrix matrix = new Matrix();
					matrix.setScale(scaleX, scaleY, pivotX, pivotY);

                    Canvas canvas = new Canvas(temporaryBitmap);
                    canvas.setMatrix(matrix);
                    // The source is drawn centred on the pivot and scaled around that pivot, so it
                    // fills the whole target. Example, 400x200 to 100x50: scale 0.25, pivot
                    // (50,25), drawn at (-150,-75); x spans -150..250, which scales to 0..100.
                    canvas.drawBitmap(bitmap, pivotX - bitmap.getWidth() / 2, pivotY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
					bitmap = temporaryBitmap;
				}
			} catch (Exception ex) {
				Log.e(TAG, "scaleBitmap: some error while scaling bitmap" + ex.getMessage());
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * When external storage is mounted, uses <external storage>/Android/data/<package>/cache,
	 * taking the package from the context or PACKAGE_NAME when the context is null. Otherwise it
	 * uses the context's own cache directory.
	 */
	public static File getCacheDir(Context c) {
		String storageState = Environment.getExternalStorageState();
		String packageName = PACKAGE_NAME;
		if (c != null) {
			packageName = c.getPackageName();
		}
		File cacheDir;
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + packageName + "/cache/");
		} else {
			cacheDir = c.getCacheDir();
		}

		// A directory that does not exist reports length 0, so this branch is what creates it on
		// first use.
		if (cacheDir == null || cacheDir.length() == 0) {
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		}
		return cacheDir;
	}

	/**
	 * Decodes the full image at its original size from the URL's stream. An OutOfMemoryError
	 * during download or decoding is caught and yields null instead of crashing.
	 */
	public static Bitmap loadImageQuick(String url, int width, int height, boolean isSaveAspectRatio) {
		Bitmap bitmap = null;
		try {
			int maxSize;
			if (width > height) {
				maxSize = width;
			} else {
				maxSize = height;
			}
			InputStream is = new URL(url).openStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			if (bitmap!=null) {
				// An image is rejected only when both sides are below MIN_IMAGE_SIZE, so a 3x100
				// image is kept.
				if (bitmap.getWidth()< MIN_IMAGE_SIZE && bitmap.getHeight()< MIN_IMAGE_SIZE) {
					Log.e(TAG, "Image too small " + bitmap.getWidth() + "x" + bitmap.getHeight() + "px");
					bitmap = null;
				} else if (maxSize>0 && bitmap.getHeight()>maxSize){
				}
			}

		} catch (Exception | OutOfMemoryError e) {
			Log.e(TAG, "loadImageSafe: Some error.");
			e.printStackTrace();
		}
		return bitmap;
	}

	public static Bitmap loadImageQuick(String url) {
		return loadImageQuick(url, 0, 0, false);
	}

	/**
	 * Streams the URL body into the file in 512 KiB chunks until read returns -1. True means every
	 * chunk was written and both streams closed without an exception.
	 */
	public static boolean writeToFile(String urlPath, File file) {
		boolean res = false;
		try {
			Log.w(TAG, "Try write to file: " + file.getPath());
			URLConnection uCon = new URL(urlPath).openConnection();

			int bufferLength = 512 * 1024;

			InputStream is;

			is = uCon.getInputStream();

			OutputStream ostream = new FileOutputStream(file);
			byte[] buffer = new byte[bufferLength];
			int size;
			do {
				// Thread.interrupted() also clears the interrupt flag. Stopping here returns false
				// and leaves whatever was already written in the file.
				if (Thread.interrupted()){
					Log.w(TAG, "Thread interrupted.");
					return false;
				}
				size = is.read(buffer, 0, bufferLength);
				Log.i("TRYDECODE", "read = " + size);
				if (size > 0) {
					ostream.write(buffer, 0, size);
				}
			} while (size > 0);
			VLog.d("TRYDECODE", "finished");

			ostream.close();
			is.close();

			res = true;
		} catch (Exception ex) {
			Log.w(TAG, "Cant save contentImage to the file." + file.getPath());
			ex.printStackTrace();
		}
		return res;
	}

    //decodes image from file
    public static Bitmap decodeFile(File f){
        // Returns null when the file cannot be opened or read, or when BitmapFactory cannot decode
        // it; the exception is dropped.
        Bitmap b = null;
        try {
            //Decode the image
            FileInputStream fis = new FileInputStream(f);
            b =BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {}
        return b;
    }

	// Method for copying data from source to output stream
	public static void CopyStream(InputStream is, OutputStream os) {
		// Copies in 1 KiB chunks until end of stream. Neither stream is closed here, and any
		// exception silently ends the copy.
		try {
			final int bufferSize = 1024;
			byte[] bytes = new byte[bufferSize];
			for (;;) {
				int count = is.read(bytes, 0, bufferSize);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	// Create a bitmap with a specific color
	public static Bitmap createColoredBitamp(int color, int width, int height) {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		Bitmap bmp = Bitmap.createBitmap(width, height, conf); // this creates a MUTABLE bitmap
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(color);
		return bmp;
	}

	/**
	 * Reads through an InputStreamReader with the platform default charset, in 512K-character
	 * chunks, and closes the given stream itself before returning.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		StringBuilder total = new StringBuilder();
		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		// Read response until the end
		int bufferSize = 512 * 1024;

		char[] buffer = new char[bufferSize];
		int size;
		do {
			size = rd.read(buffer, 0, bufferSize);
			if (size > 0) {

				total.append(buffer, 0, size);

			}
		} while (size > 0);
		is.close();
		// Convert the entire contents of a Reader into a String
		return total.toString();
	}

	/**
	 * Static options preferring RGB_565, which stores 2 bytes per pixel instead of the 4 of
	 * ARGB_8888.
	 */
	private static BitmapFactory.Options _bitOptions = new BitmapFactory.Options();
	static {
		_bitOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	/**
	 * Public and mutable, so any caller can change these limits for the whole process;
	 * loadImageQuick reads MIN_IMAGE_SIZE.
	 */
	public static int MAX_IMAGE_SIZE = 2048;
	public static int MIN_IMAGE_SIZE = 5;
    /**
     * The log tag comes from CommonUtils, not from this class.
     */
    public final static String TAG = CommonUtils.class.getSimpleName();

	/**
	 * From Honeycomb on, plain execute() runs tasks one at a time on a serial executor;
	 * THREAD_POOL_EXECUTOR lets them run in parallel.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}

	public static int dipsToPixels(int dips, Resources resources) {
		float scale = resources.getDisplayMetrics().density;
		// Rounds to the nearest pixel by adding 0.5 before truncating: 3 dips at density 1.5 gives
		// 4.5 + 0.5 = 5 pixels.
		return (int) (dips * scale + 0.5f);
	}

	public static void setAlpha(View v, float alpha) {
		// Clamps into the 0..1 range that View.setAlpha expects.
		if (alpha < 0.f){
			alpha = 0.f;
		}
		if (alpha > 1.f){
			alpha = 1.f;
		}
		v.setAlpha(alpha);
	}

	/**
	 * Show a string on the screen via Toast for a long period of time OR many short periods of time..
	 *
	 * @param aToast The toast to be displayed.
	 * @param durationInMilliseconds How long to display the message.
	 */
	public static void showToastFor(final Toast aToast, final long durationInMilliseconds) {

		// Set the duration to 0: LENGTH_SHORT. In the thread below, we can loop for x number of seconds.
		aToast.setDuration(Toast.LENGTH_SHORT);

		// Shows the same Toast again every 1750 ms on a background thread and adds the measured
		// time of each round, until the total passes the duration. For 4000 ms it shows at about
		// 0, 1750 and 3500 ms, then stops when the total reaches about 5250.
		new Thread() {
			long timeElapsed = 0;

			@Override
			public void run() {
				try {
					while( timeElapsed <= durationInMilliseconds ) {
						// Now we use the Toast instance sent to this method.
						long start = System.currentTimeMillis();

						aToast.show();

						// Sleep for the toast duration.
						sleep(1750L);

						timeElapsed += System.currentTimeMillis() - start;
					}
				} catch (InterruptedException e) {
					Log.e(TAG, e.toString());
				}
			}
		}.start(); // Don't forget to start the new thread.
	}

	public static String getFavIcon(String webSite) {
		// Inserts webSite into the favicon-service URL template as it is, without URL-encoding.
		return String.format("http://www.google.com/s2/favicons?domain=%s", webSite);
	}

	public static boolean isNotEmpty(String imageUrl) {
			// False for null, for empty, and for "none" or "null" in any letter case, so "NULL"
			// counts as empty.
			return !TextUtils.isEmpty(imageUrl) && !imageUrl.equalsIgnoreCase("none") && !imageUrl.equalsIgnoreCase("null");
	}


	public static boolean saveBitmapToFile(File dir, String fileName, Bitmap bm) {
		File imageFile = new File(dir, fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imageFile);
			// Writes a JPEG at quality 100. A file with the same name is overwritten, and any
			// alpha channel is lost because JPEG has none.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			Timber.e(e, e.getMessage());
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
		// True only means no IOException was thrown while writing and closing.
		return true;
	}
}
