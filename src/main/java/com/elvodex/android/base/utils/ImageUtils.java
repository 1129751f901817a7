/*
 * Loads, scales and creates bitmaps, plus a few small view and stream helpers. loadImageSafe opens
 * an asset or HTTP stream twice: a bounds-only decode picks a power-of-two sample size, then a
 * second stream is decoded with it. If no bitmap results, it downloads the URL to a temporary
 * cache file through writeToFile and decodes that file instead. loadImageQuick decodes at full
 * size and only shrinks afterwards through CommonUtils.scaleBitmap. The static fields hold a
 * cached texture limit and public, mutable size thresholds that every loader reads.
 */
package com.elvodex.android.base.utils;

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
import java.util.Date;


import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

public class ImageUtils {
	private static final int DEFAULT_MAX_BITMAP_DIMENSION = 2048;
	private static final String FILE_ANDROID_ASSET = "file:///android_asset/";
	private static final boolean LOG_METHOD_NAME = false;
	private static final String PACKAGE_NAME = "com.elvodex.android";
	/**
	 * Cached GL_MAX_TEXTURE_SIZE; 0 means it has not been queried yet.
	 */
	private static int maxBitmapTextureSize = 0;
	/**
	 * Public and mutable; loadImageSafe uses it as the target size when both requested dimensions
	 * are 0.
	 */
	public static int MAX_IMAGE_SIZE = 2048;
	/**
	 * An image is rejected only when both sides are below this value, so a 3x100 image still
	 * passes.
	 */
	public static int MIN_IMAGE_SIZE = 5;
	public static final String TAG = CommonUtils.class.getSimpleName();
	/**
	 * Queries OpenGL once and caches the result; every call logs the value.
	 */
	public static int getMaxTextureSize() {

		if (maxBitmapTextureSize == 0) {
			final int[] maxSize = new int[1];
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
			// If the query leaves the zero-filled array at 0 or below, 2048 is cached instead, so
			// the query is never retried.
			maxBitmapTextureSize = maxSize[0] > 0 ? maxSize[0] : DEFAULT_MAX_BITMAP_DIMENSION;
		}

		Timber.i("OpenGLRenderer: GL_MAX_TEXTURE_SIZE=%d", maxBitmapTextureSize);

		return maxBitmapTextureSize;
	}

	/**
	 * Returns null for images below MIN_IMAGE_SIZE, for unreadable sources and for non-OOM
	 * failures; an OutOfMemoryError is logged and rethrown.
	 */
	public static Bitmap loadImageSafe(String urlStr, int width, int height, boolean isSaveAspectRatio, Context context) {

		Log.v(TAG, "loadImageSafe: width=" + width + ", height=" + height + ", aspectRatio=" + isSaveAspectRatio
				+ ", url=" + urlStr);

		Bitmap bitmap = null;
		InputStream is = null;
		BitmapFactory.Options _bitOptions = new BitmapFactory.Options();
		String url = urlStr;
		try {
			// A null urlStr is swallowed here, and url stays null, so the startsWith call below
			// throws into the outer catch and null is returned.
			url = urlStr.replaceAll(" ", "+");
		} catch (Exception ignored) {
		}

		try {
			// Only the larger requested side matters; for example, 300x500 gives maxSize 500.
			int maxSize = width > height ? width : height;
			if (maxSize == 0) {
				maxSize = MAX_IMAGE_SIZE;
			}
			// Asset URLs need a non-null context, because the path after the prefix is opened
			// through its AssetManager.
			if (url.startsWith(FILE_ANDROID_ASSET)) {
				String name = url.substring(FILE_ANDROID_ASSET.length());
				is = context.getAssets().open(name);
			} else {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				HttpResponse response = httpClient.execute(request);
				is = response.getEntity().getContent();
			}

			// The per-call options object is first used for a bounds-only pass that fills
			// outWidth/outHeight without allocating pixels. Each call uses its own options, so
			// concurrent calls do not overwrite each other's settings.
			_bitOptions.inJustDecodeBounds = true;
			_bitOptions.inSampleSize = 1;
			BitmapFactory.decodeStream(is, null, _bitOptions);
			// The bounds pass consumes the stream, so the source is opened again below for the
			// real decode.
			is.close();
			int scale = 1;
			boolean isLoadFromFile = true;
			int width_tmp = _bitOptions.outWidth;
			int height_tmp = _bitOptions.outHeight;
			if (_bitOptions.outWidth > 0 && _bitOptions.outHeight > 0){
				if (_bitOptions.outWidth < MIN_IMAGE_SIZE && _bitOptions.outHeight < MIN_IMAGE_SIZE) {
					Log.e(TAG, "loadImageSafe: Image too small " + _bitOptions.outWidth + "x" + _bitOptions.outHeight
                        + "px");
					return null;
				}
				// Halves while both halved sides stay at or above maxSize; for example, 2000x1500
				// with maxSize 500 gives 1000x750 and scale 2, then stops because 375 < 500.
				while (true) {
					if (width_tmp / 2 < maxSize || height_tmp / 2 < maxSize) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;

				}
				_bitOptions.inJustDecodeBounds = false;
				_bitOptions.inSampleSize = scale;
				_bitOptions.inPreferredConfig = Bitmap.Config.RGB_565;

				Log.v(TAG, "loadImageSafe: outWidth=" + _bitOptions.outWidth + ", outHeight="
						+ _bitOptions.outHeight + ", inSampleSize=" + _bitOptions.inSampleSize);
				// A second, independent request is made for the same URL; the content may differ
				// between the two requests.
				if (url.startsWith(FILE_ANDROID_ASSET)) {
					String name = url.substring(FILE_ANDROID_ASSET.length());
					is = context.getAssets().open(name);
				} else {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet(url);
					HttpResponse response = httpClient.execute(request);
					is = response.getEntity().getContent();

				}
				if (scale > 1) {
					bitmap = BitmapFactory.decodeStream(is, null, _bitOptions);
				} else {
					// With scale 1, the options, including RGB_565, are not applied, and
					// the platform default config is used.
					bitmap = BitmapFactory.decodeStream(is);
				}
				is.close();
				if (bitmap != null) {

					return bitmap;
				}

			}
			// Reached when the bounds pass reported no size or the decode returned null; the file
			// path gets a second chance with a separate sizing rule.
			if (isLoadFromFile) {
				// The name uses the current time in milliseconds, and the file is deleted both
				// before writing and after decoding.
				File temp = new File(CommonUtils.getCacheDir(context) + "/tempbitmap" + new Date().getTime());
				if (temp.exists())
					temp.delete();

				try {
					if (writeToFile(url, temp)) {
						_bitOptions.inJustDecodeBounds = true;
						_bitOptions.inSampleSize = 1;
						BitmapFactory.decodeFile(temp.toString(), _bitOptions);

						Log.i("TRYDECODE", "file = " + temp.toString());

						width_tmp = _bitOptions.outWidth;
						height_tmp = _bitOptions.outHeight;
						scale = 1;
						Log.i("TRYDECODE", "width = " + width_tmp + " height = " + height_tmp);
						// Only the larger image side is compared; for example, 4000x3000 with
						// maxSize 2048 stops at once because 2000 < 2048.
						if (height_tmp > width_tmp) {
							width_tmp = height_tmp;
						}
						while (true) {
							if (width_tmp / 2 < maxSize)
								break;
							width_tmp /= 2;
							scale *= 2;
						}

						// This path always samples by at least 2, so the file-decoded bitmap is at
						// most half size on each side.
						if (scale == 1)
							scale = 2;

						_bitOptions.inJustDecodeBounds = false;
						_bitOptions.inSampleSize = scale;
						_bitOptions.inPreferredConfig = Bitmap.Config.RGB_565;

						Log.i(TAG, "loadImageSafe: outWidth=" + _bitOptions.outWidth + ", outHeight="
								+ _bitOptions.outHeight + ", inSampleSize=" + _bitOptions.inSampleSize);
						bitmap = BitmapFactory.decodeFile(temp.toString(), _bitOptions);
						if (temp.exists()) {
							temp.delete();
						}

					} else {
						bitmap = null;
						if (temp.exists()) {
							temp.delete();
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "loadImageSafe: Some error.");
					ex.printStackTrace();
				}

			}

		} catch (Exception ex) {
			Log.e(TAG, "loadImageSafe: Some error.");
			ex.printStackTrace();
		}

		catch (java.lang.OutOfMemoryError ex) {
			Log.e(TAG, "loadImageSafe: Some error.");
			ex.printStackTrace();
			throw ex;
		}

		return bitmap;
	}

	public static Bitmap loadImageSafe(String url) {
		// Zero sizes make maxSize fall back to MAX_IMAGE_SIZE; with a null context, asset URLs end
		// in the outer catch and return null.
		return loadImageSafe(url, 0, 0, true, null);
	}

	/**
	 * Resizes with createScaledBitmap without filtering; the input is recycled when a new bitmap
	 * is made, so callers must use only the returned one.
	 */
	public static Bitmap scaleBitmapOld(Bitmap bitmap, int width, int height, boolean isSaveAspectRatio) {
		if (width > 0 || height > 0) {
			// The aspect ratio is fitted to the bitmap's longer side, using truncating integer
			// math; for example, 800x600 with target 400x400 becomes 400x300.
			if (isSaveAspectRatio) {
				if (width == 0) {
					width = bitmap.getWidth() * height / bitmap.getHeight();
				} else if (height == 0) {
					height = bitmap.getHeight() * width / bitmap.getWidth();
				} else {
					if (bitmap.getHeight() < bitmap.getWidth()) {
						height = bitmap.getHeight() * width / bitmap.getWidth();
					} else {
						width = bitmap.getWidth() * height / bitmap.getHeight();
					}
				}
			}
			try {
				// Scaling is skipped only when both dimensions already match the target.
				if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
					// if needed, scale image
					Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
					bitmap.recycle();
					bitmap = tempBitmap;
				}
			} catch (Exception ex) {
				Log.e(TAG, "scaleBitmap: some error while scaling bitmap" + ex.getMessage());
				ex.printStackTrace();
			}
		}
		else {
			// Both sizes 0 (or negative) leave the bitmap untouched.
			VLog.w("ScaleBitmap", "Width and height must be > 0");
		}
		return bitmap;
	}

	/**
	 * Same size rules as scaleBitmapOld, but it draws the result onto a new ARGB_8888 bitmap
	 * through a matrix with bitmap filtering.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean isSaveAspectRatio) {
		if (width > 0 || height > 0) {
			if (isSaveAspectRatio) {
				if (width == 0) {
					width = bitmap.getWidth() * height / bitmap.getHeight();
				} else if (height == 0) {
					height = bitmap.getHeight() * width / bitmap.getWidth();
				} else {
					if (bitmap.getHeight() < bitmap.getWidth()) {
						height = bitmap.getHeight() * width / bitmap.getWidth();
					} else {
						width = bitmap.getWidth() * height / bitmap.getHeight();
					}
				}
			}
			try {
				// The bitmap is redrawn only when both its width and its height differ from the
				// target.
				if ((bitmap.getWidth() != width) && (bitmap.getHeight() != height)) {
					Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					
					float ratioX = width / (float) bitmap.getWidth();
					float ratioY = height / (float) bitmap.getHeight();
					
					float middleX = width / 2.0f;
					float middleY = height / 2.0f;
					
					Matrix scaleMatrix = new Matrix();
					// The source is drawn centred at the target's middle, and then the whole
					// canvas is scaled about that point; for example, 800x600 to 400x300 draws at
					// (-200,-150), and a scale of 0.5 about (200,150) maps it to 0..400 by 0..300.
					scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
					
					Canvas canvas = new Canvas(scaledBitmap);
					canvas.setMatrix(scaleMatrix);
					canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2,
							middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
					
					bitmap.recycle();
					bitmap = scaledBitmap;
				}
			} catch (Exception ex) {
				Log.e(TAG, "scaleBitmap: some error while scaling bitmap" + ex.getMessage());
				ex.printStackTrace();
			}
		}
		else {
			VLog.w("ScaleBitmap", "Width and height must be > 0");
		}
		return bitmap;
	}

	/**
	 * Uses the context's package name when one is given, otherwise PACKAGE_NAME, to build the
	 * external cache path.
	 */
	public static File getCacheDir(Context c) {
		File cacheDir = null;
		String packageName = PACKAGE_NAME;
		if (c != null) {
			packageName = c.getPackageName();
		}

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + packageName + "/cache/");

		} else {
			// When external storage is not mounted, this path needs a non-null context.
			cacheDir = c.getCacheDir();

		}
		if ((cacheDir == null || cacheDir.length() == 0) && !cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		return cacheDir;
	}

	/**
	 * Decodes the whole image before any resize, so memory use follows the source size rather than
	 * the request.
	 */
	public static Bitmap loadImageQuick(String url, int width, int height, boolean isSaveAspectRatio) {
		Bitmap bitmap = null;
		try {
			int maxSize = width > height ? width : height;
			InputStream is = new URL(url).openStream();
			bitmap = BitmapFactory.decodeStream(is);

			is.close();

			if (bitmap != null) {
				if ((bitmap.getWidth() < MIN_IMAGE_SIZE) && (bitmap.getHeight() < MIN_IMAGE_SIZE)) {
					Log.e(TAG, "Image too small " + bitmap.getWidth() + "x" + bitmap.getHeight() + "px");
					bitmap = null;
				} else if (maxSize > 0 && (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize)) {
					bitmap = CommonUtils.scaleBitmap(bitmap, width, height, isSaveAspectRatio);
				}
			}

		} catch (java.lang.OutOfMemoryError ex) {
			Log.e(TAG, "loadImageSafe: Some error.");
			ex.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "loadImageSafe: Some error.");
			e.printStackTrace();

		}

		return bitmap;
	}

	public static Bitmap loadImageQuick(String url) {
		// maxSize is 0, so the image is never scaled, only checked against MIN_IMAGE_SIZE.
		return loadImageQuick(url, 0, 0, false);
	}

	/**
	 * Streams the URL into file in 512 KB chunks; it returns true only after the full copy and a
	 * successful close, and false on any exception.
	 */
	public static boolean writeToFile(String urlPath, File file) {
		boolean success = false;
		try {
			Log.w(TAG, "Try write to file: " + file.getPath());
			URLConnection connection = new URL(urlPath).openConnection();
			InputStream input = connection.getInputStream();

			byte data[] = new byte[1024 * 512];

			OutputStream ostream = new FileOutputStream(file);
			int read = 0;
			do {
				// Thread.interrupted clears the interrupt flag; the method returns false and
				// leaves a partial file, which loadImageSafe deletes.
				if (Thread.interrupted()) {
					Log.w(TAG, "Thread interrupted.");
					return success;
				}

				read = input.read(data, 0, data.length);
				Log.i("TRYDECODE", "read = " + read);
				if (read > 0) {
					ostream.write(data, 0, read);
				}
			} while (read > 0);

			VLog.d("TRYDECODE", "finished");

			ostream.close();
			input.close();

			success = true;
		} catch (Exception ex) {
			Log.w(TAG, "Cant save image to the file." + file.getPath());
			ex.printStackTrace();
				
		}
		
		return success;
	}
	
	/**
	 * Returns null when the file cannot be opened or its content is not a decodable image.
	 */
	public static Bitmap decodeFile(File f) {
		Bitmap b = null;

		try {
			FileInputStream fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
		}

		return b;
	}
	
	/**
	 * Copies in 1 KB chunks until end of stream; it closes neither stream, and errors end the copy
	 * silently.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
	    try {

	        final int buffer_size = 1024;
	        byte[] bytes = new byte[buffer_size];
	        for (;;) {
	            int count = is.read(bytes, 0, buffer_size);
	            if (count == -1)
	                break;
	            os.write(bytes, 0, count);
	        }
	    } catch (Exception ex) {
	    }
	}
	
	public static Bitmap createColoredBitamp(int color, int width, int height) {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		Bitmap bmp = Bitmap.createBitmap(width, height, conf); // this creates a
																// MUTABLE
																// bitmap
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(color);
		return bmp;
	}
	
	/**
	 * Decodes with the platform default charset and closes the given stream once reading stops at
	 * a read of 0 or less.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    char[] buffer = new char[1024 * 512];
	    int read;
	    do {
            read = reader.read(buffer, 0, buffer.length);
            if (read > 0) {
                sb.append(buffer, 0, read);
            }
        } while (read > 0);
		
		is.close();
		return sb.toString();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
 	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
	    // From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool executor
	    // is chosen to let tasks run in parallel.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    } else {
	        asyncTask.execute(params);
	    }
	}

	public static int dipsToPixels(int dips, Resources resources) {
	    float scale = resources.getDisplayMetrics().density;
	    // Adding 0.5 before truncation rounds to nearest; for example, 11 dips at density 1.5
	    // gives 16.5 + 0.5 = 17 px.
	    return (int) (dips * scale + 0.5f);
	}
	
	/**
	 * Clamps alpha into [0, 1] before applying it.
	 */
	public static void setAlpha(View v, float alpha) {
	    if (alpha < 0)
	        alpha = 0;
	    if (alpha > 1)
	        alpha = 1;
	    v.setAlpha(alpha);
	}
	
	/**
	 * Shows the toast repeatedly on a background thread until the requested time is exceeded.
	 */
	public static void showToastFor (final Toast aToast, final long durationInMilliseconds) { //you can give any duration here
	    aToast.setDuration(Toast.LENGTH_SHORT);
	    Thread t = new Thread() {
	        long timeElapsed = 0;

	        public void run() {
	            try {
	                while (timeElapsed <= durationInMilliseconds) {
	                    long startTime = System.currentTimeMillis();
	                    aToast.show();
	                    // Each round waits 1750 ms; for example, 5000 ms gives shows at about 0,
	                    // 1750 and 3500 ms, then stops once 5250 exceeds 5000.
	                    sleep(1750);
	                    timeElapsed += (System.currentTimeMillis() - startTime);
	                }
	            } catch (InterruptedException e) {
	                Log.e(TAG, e.toString());
	            }
	        }
	    };
	    t.start();
	}
}
