/*
 * Static helpers with no instance state, covering four areas: image loading and scaling, stream
 * and HTTP body reading, a few view and UI tweaks, and segment intersection. loadImageSafe opens
 * its source twice. The first pass reads only the bounds and picks a power-of-two sample size, and
 * the second pass decodes. When that path gives no bitmap, it downloads to a temporary file under
 * getCacheDir through writeToFile and decodes from the file. The image loaders read the public
 * MAX_IMAGE_SIZE and MIN_IMAGE_SIZE fields, so changing them affects every later load. scaleBitmap
 * and scaleBitmapOld share the same target-size rules and recycle the input bitmap when they
 * replace it.
 */
package com.elvodex.android.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvodex.android.view.URLSpanNoUnderline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class CommonUtils {
    /**
     * Target size that loadImageSafe uses when both requested dimensions are 0; it is public and
     * non-final, so a change applies to all later calls.
     */
    public static int MAX_IMAGE_SIZE = 1200;
    /**
     * An image is rejected (null result) only when both its width and height fall below this
     * value, e.g. 4x4 is rejected but 3x100 passes.
     */
    public static int MIN_IMAGE_SIZE = 5;
    public static final String TAG = CommonUtils.class.getSimpleName();


    /**
     * A URL with this prefix is read from the app's AssetManager, using the rest of the string as
     * the asset path, instead of over HTTP.
     */
    private static final String FILE_ANDROID_ASSET = "file:///android_asset/";
    /**
     * Fallback package name used by getCacheDir when it is given a null context.
     */
    private static final String PACKAGE_NAME = "com.elvodex.android";
	private static final boolean LOG_METHOD_NAME = false;
    /**
     * Returns a bitmap whose sides stay at or above maxSize after power-of-two downsampling, or
     * null when the image is too small or the download fails. OutOfMemoryError is rethrown, while
     * other exceptions are logged and give whatever bitmap is held, usually null. The context is
     * dereferenced for asset URLs.
     */
    public static Bitmap loadImageSafe(String sUrl, int width, int height, boolean isSaveAspectRatio, Context context) {
        Log.v(TAG, "loadImageSafe: width=" + width + ", height=" + height + ", aspectRatio=" + isSaveAspectRatio + ", url=" + sUrl);
        Bitmap bitImage = null;
        BitmapFactory.Options _bitOptions = new BitmapFactory.Options();
        _bitOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        try {

            // A null sUrl is swallowed here, then fails at startsWith inside the outer try, so the
            // call logs and returns null.
            sUrl = sUrl.replaceAll(" ", "+");
        } catch (Exception ex) {

        }
        try {
            InputStream ins;
            // The larger requested side drives sampling: width 300 and height 500 give 500, and 0
            // and 0 give MAX_IMAGE_SIZE (1200).
            int maxSize = width > height ? width : height;
            if (maxSize == 0) {
                maxSize = MAX_IMAGE_SIZE;
            }
            if (sUrl.startsWith(FILE_ANDROID_ASSET)) {
                String fileName = sUrl.substring(FILE_ANDROID_ASSET.length());
                AssetManager assets = context.getAssets();
                ins = assets.open(fileName);
            } else {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(sUrl);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                ins = entity.getContent();
            }
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. It
            // consumes the stream, which is why a second stream is opened for the real decode.
            _bitOptions.inJustDecodeBounds = true;
            _bitOptions.inSampleSize = 1;
            BitmapFactory.decodeStream(ins, null, _bitOptions);
            ins.close();

            int sampleSize = 1;
            int width_tmp = _bitOptions.outWidth;
            int height_tmp = _bitOptions.outHeight;
            // This flag is never cleared, so the temp-file path below runs whenever the streamed
            // decode does not return a bitmap.
            boolean isLoadFromFile = true;
            // If the bounds pass yields no positive width, the streamed decode is skipped and
            // control goes straight to the temp-file path.
            if (_bitOptions.outWidth > 0 && _bitOptions.outWidth > 0) {
                if (_bitOptions.outWidth >= MIN_IMAGE_SIZE || _bitOptions.outHeight >= MIN_IMAGE_SIZE) {
                    while (true) {
                        // Halve while both halves stay at or above maxSize. For example, 4000x3000
                        // with maxSize 800 goes to 2000x1500 (sample 2), then stops because 750 <
                        // 800.
                        if (((width_tmp / 2) >= maxSize) && ((height_tmp / 2) >= maxSize)) {
                            width_tmp /= 2;
                            height_tmp /= 2;
                            sampleSize *= 2;
                        } else {
                            break;
                        }
                    }

                    _bitOptions.inJustDecodeBounds = false;
                    _bitOptions.inSampleSize = sampleSize;
                    _bitOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                    InputStream ins2;
                    // Reopens the same source: an asset is opened again, and an HTTP URL is
                    // requested a second time.
                    if (sUrl.startsWith(FILE_ANDROID_ASSET)) {
                        String fileName = sUrl.substring(FILE_ANDROID_ASSET.length());
                        AssetManager assets = context.getAssets();
                        ins2 = assets.open(fileName);
                    } else {
                        DefaultHttpClient client = new DefaultHttpClient();
                        HttpGet get = new HttpGet(sUrl);
                        HttpResponse response = client.execute(get);
                        HttpEntity entity = response.getEntity();
                        ins2 = entity.getContent();
                    }
                    // With sample size 1, the image is decoded without options, so it gets the
                    // decoder's default config rather than RGB_565.
                    if (sampleSize > 1) {
                        bitImage = BitmapFactory.decodeStream(ins2, null, _bitOptions);
                    } else {
                        bitImage = BitmapFactory.decodeStream(ins2);
                    }
                    ins2.close();

                    // A null decode falls through to the temp-file path.
                    if (bitImage != null) {
                        return bitImage;
                    }

                } else {
                    Log.e(TAG, "loadImageSafe: Image too small " + _bitOptions.outWidth + "x" + _bitOptions.outHeight + "px");
                    return null;
                }
            }
            if (isLoadFromFile) {
                // Fall back to downloading into a temporary file and decoding from there
                File temp = new File(getCacheDir(context) + "/tempbitmap" + new Date().getTime());
                if (temp.exists()) {
                    temp.delete();
                }
                try {
                    // writeToFile returns false on any error or thread interruption, and that ends
                    // this call with null.
                    boolean isWrited = writeToFile(sUrl, temp);
                    if (isWrited) {
                        _bitOptions.inJustDecodeBounds = true;
                        _bitOptions.inSampleSize = 1;
                        BitmapFactory.decodeFile(temp.toString(), _bitOptions);

                        width_tmp = _bitOptions.outWidth;
                        height_tmp = _bitOptions.outHeight;
                        sampleSize = 1;
                        // This pass samples on the longer side only and always at least halves.
                        // For example, 1000x600 with maxSize 1200 does no halving, so the sample
                        // size is forced to 2 and the result is 500x300.
                        width_tmp = height_tmp > width_tmp ? height_tmp : width_tmp;
                        while (true) {
                            if (((width_tmp / 2) >= maxSize)) {
                                width_tmp /= 2;
                                sampleSize *= 2;
                            } else break;
                        }
                        if (sampleSize == 1) {
                            sampleSize = 2;
                        }

                        _bitOptions.inJustDecodeBounds = false;
                        _bitOptions.inSampleSize = sampleSize;
                        _bitOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitImage = BitmapFactory.decodeFile(temp.toString(), _bitOptions);

                        if (temp.exists()) {
                            temp.delete();
                        }
                    } else {
                        return null;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "loadImageSafe: Some error.");
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "loadImageSafe: Some error.");
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "loadImageSafe: Some error.");
            ex.printStackTrace();
            throw ex;
        }
        return bitImage;
    }

    /**
     * With a null context, an asset URL fails inside the try and yields null, and other URLs are
     * sized to MAX_IMAGE_SIZE.
     */
    public static Bitmap loadImageSafe(String sUrl) {
        return loadImageSafe(sUrl, 0, 0, true, null);
    }

    /**
     * Resizes with createScaledBitmap; a positive maxWidth or maxHeight is required, otherwise the
     * input is returned untouched. With keepAspectRatio, a zero bound is derived from the other,
     * or the longer side is fitted. For example, 800x400 with bounds 200x200 gives 200x100. The
     * input is recycled when it is replaced, so callers must use only the returned bitmap.
     */
    public static Bitmap scaleBitmapOld(Bitmap bitmap, int maxWidth, int maxHeight, boolean keepAspectRatio) {
		if ((maxWidth > 0) || (maxHeight > 0)) {
			if (keepAspectRatio) {
				if (maxWidth == 0) {
					maxWidth = bitmap.getWidth() * maxHeight / bitmap.getHeight();
				} else if (maxHeight == 0) {
					maxHeight = bitmap.getHeight() * maxWidth / bitmap.getWidth();
				} else {
					if (bitmap.getHeight() < bitmap.getWidth()) {
						maxHeight = bitmap.getHeight() * maxWidth / bitmap.getWidth();
					} else {
						maxWidth = bitmap.getWidth() * maxHeight / bitmap.getHeight();
					}
				}
			}
			try {
				// Scaling happens only when both dimensions differ from the target; if either
				// already matches, the input is returned unchanged.
				if ((bitmap.getWidth() != maxWidth) && (bitmap.getHeight() != maxHeight)) {
					Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
					bitmap.recycle();
					bitmap = tempBitmap;
				}
			} catch (Exception ex) {
                Log.e(TAG, "scaleBitmap: some error while scaling bitmap" + ex.getMessage());
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

    /**
     * Uses the same target rules as scaleBitmapOld, but draws the input with filtering onto a new
     * ARGB_8888 bitmap through a canvas matrix, then recycles the input.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean keepAspectRatio) {
		if ((maxWidth > 0) || (maxHeight > 0)) {
			if (keepAspectRatio) {
				if (maxWidth == 0) {
					maxWidth = bitmap.getWidth() * maxHeight / bitmap.getHeight();
				} else if (maxHeight == 0) {
					maxHeight = bitmap.getHeight() * maxWidth / bitmap.getWidth();
				} else {
					if (bitmap.getHeight() < bitmap.getWidth()) {
						maxHeight = bitmap.getHeight() * maxWidth / bitmap.getWidth();
					} else {
						maxWidth = bitmap.getWidth() * maxHeight / bitmap.getHeight();
					}
				}
			}
			try {
				if ((bitmap.getWidth() != maxWidth) && (bitmap.getHeight() != maxHeight)) {
                    Bitmap background = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

                    float ratioX = maxWidth / (float) bitmap.getWidth();
                    float ratioY = maxHeight / (float) bitmap.getHeight();
                    float middleX = maxWidth / 2.0f;
                    float middleY = maxHeight / 2.0f;

                    // Scale around the centre of the target bitmap
                    Matrix scaleMatrix = new Matrix();
                    // The bitmap is drawn centred on the target and then scaled about that centre.
                    // For 800x400 into 200x100, the centre is (100,50) and the draw origin is
                    // (-300,-150). At ratio 0.25, x=-300 maps to 100+0.25*(-400)=0 and x=500 maps
                    // to 200, which fills the target exactly.
                    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

                    Canvas canvas = new Canvas(background);
                    canvas.setMatrix(scaleMatrix);
                    canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

					bitmap.recycle();
					bitmap = background;
				}
			} catch (Exception ex) {
                Log.e(TAG, "scaleBitmap: some error while scaling bitmap" + ex.getMessage());
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Returns the app's folder on external storage when it is mounted; otherwise it returns the
	 * context's internal cache dir, which needs a non-null context. A missing directory reports
	 * length 0 and not existing, so it is created with mkdirs.
	 */
	public static File getCacheDir(Context c) {
        String p = PACKAGE_NAME;
		if (c != null) {
			p = c.getPackageName();
		}
		File cacheDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + p + "/cache/");
		else
			cacheDir = c.getCacheDir();
        if ((cacheDir == null || cacheDir.length() == 0) && (!cacheDir.exists())) {
            cacheDir.mkdirs();
        }
		return cacheDir;
	}

    /**
     * Fetches through URL.openStream and decodes at full size, then scales only when the height
     * exceeds maxSize. With both sizes 0, it never scales. OutOfMemoryError is swallowed here, and
     * the result is whatever bitmap was last assigned.
     */
    public static Bitmap loadImageQuick(String url, int width, int height, boolean isSaveAspectRatio) {
		Bitmap bitImage = null;
		try {
            int maxSize = width > height ? width : height;
			InputStream is = new URL(url).openStream();
			bitImage = BitmapFactory.decodeStream(is);
			is.close();
			if (bitImage != null) {
				if (bitImage.getWidth() >= MIN_IMAGE_SIZE || bitImage.getHeight() >= MIN_IMAGE_SIZE) {
					// Only the height is compared. scaleBitmap gets the original width and height,
					// so a zero bound is derived from the other when aspect is kept.
					if ((maxSize > 0) && (bitImage.getHeight() > maxSize)) {
						bitImage = scaleBitmap(bitImage, width, height, isSaveAspectRatio);
					}
				} else {
					Log.e(TAG, "Image too small " + bitImage.getWidth() + "x" + bitImage.getHeight() + "px");
					return null;
				}
			}
		} catch (Exception ex) {
            Log.e(TAG, "loadImageSafe: Some error.");
			ex.printStackTrace();
		} catch (OutOfMemoryError ex) {
            Log.e(TAG, "loadImageSafe: Some error.");
			ex.printStackTrace();
		}
		return bitImage;
	}

	public static Bitmap loadImageQuick(String url) {
		return loadImageQuick(url, 0, 0, false);
	}

	/**
	 * Copies the URL's content into the file in 512 KB chunks. It returns true only after reaching
	 * the end of the stream. An interruption between chunks returns false at once, with the file
	 * partly written.
	 */
	public static boolean writeToFile(String urlPath, File f) {
		boolean isFinished = false;
		try {
			// Get the data.
			URL url = new URL(urlPath);
			URLConnection conn = url.openConnection();
			InputStream input = conn.getInputStream();
			OutputStream ostream = new FileOutputStream(f);
			byte buf[] = new byte[512 * 1024];
			do {
				if (Thread.interrupted()) return isFinished;
				int numread = input.read(buf, 0, buf.length);
				// A non-positive count ends the copy and marks it complete.
				if (numread > 0)
					ostream.write(buf, 0, numread);
				else {
					isFinished = true;
					break;
				}
			} while (true);
			ostream.close();
			input.close();
		} catch (Exception ex) {
            Log.w(TAG, "Cant save image to the file." + f.getPath());
			ex.printStackTrace();
		}
		return isFinished;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded; the stream is closed in every
	 * case once it has opened.
	 */
	public static Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {

			InputStream ins = new FileInputStream(f);
			try {
				b = BitmapFactory.decodeStream(ins);
			} finally {
				try {
					ins.close();
				} catch (IOException e) {
				}
			}

		} catch (FileNotFoundException e) {
		}
		return b;
	}

	/**
	 * Copies in 1 KB chunks until end of stream. Errors stop the copy silently, and neither stream
	 * is closed, so the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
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

	/**
	 * Wraps the response body in a BufferedHttpEntity so it can be read from memory. A malformed
	 * string fails in URI.create with IllegalArgumentException.
	 */
	public static InputStream fetch(String urlString) throws MalformedURLException, IOException {
		HttpGet httpRequest = new HttpGet(URI.create(urlString));
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = (HttpResponse) httpclient.execute(httpRequest);
		HttpEntity entity = response.getEntity();
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		InputStream instream = bufHttpEntity.getContent();
		return instream;
	}
	public static String TAG(String tag) {
		return tag;
	}

	/**
	 * Width and height must be positive for createBitmap, and every pixel is set to the given
	 * colour.
	 */
	public static Bitmap createColoredBitamp(int color, int width, int height) {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;

		Bitmap bmp = Bitmap.createBitmap(width, height, conf); // this creates a MUTABLE bitmap
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(color);
		return bmp;
	}

	/**
	 * Values are inserted as given, e.g. ("u", "t") gives <a href='u'>t</a>.
	 */
	public static String getHtmlLink(String url, String title) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<a href='").append(url).append("'>").append(title).append("</a>");
		return strBuilder.toString();
	}

    /**
     * Any failure to start a viewer, such as no app handling the URI, is caught and shown as a
     * toast.
     */
    public static void openURL(Context mContext, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mContext, "Can not open url", Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Reads the whole body as text. A null entity throws; a null content stream gives "". A
	 * declared length above Integer.MAX_VALUE throws, while an unknown length (-1) is allowed. The
	 * charset comes from Content-Type, with HTTP.DEFAULT_CONTENT_CHARSET as the fallback.
	 */
	public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = entity.getContent();
		if (instream == null) {
			return "";
		}
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}

		String charset = getContentCharSet(entity);
		if (charset == null) {
			charset = HTTP.DEFAULT_CONTENT_CHARSET;
		}

		Reader reader = new InputStreamReader(instream, charset);
		StringBuilder buffer = new StringBuilder();
		try {
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			// Closing the reader also closes the entity's content stream.
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * Takes the charset parameter of the first Content-Type element, e.g. "text/html;
	 * charset=UTF-8" gives "UTF-8". It returns null when there is no header or no such parameter.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {
		String charset = null;

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}

    /**
     * Decodes with the platform default charset and reads until read returns -1. The input stream
     * is closed only when reading succeeds, and exceptions propagate.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[512 * 1024];
        int numRead = 0;
        do {
            numRead = reader.read(buf, 0, buf.length);
            if (numRead > 0) {
                sb.append(buf, 0, numRead);
            }
        } while (numRead > 0);
        is.close();
        return sb.toString();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool executor
        // is chosen to let tasks run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            asyncTask.execute(params);
    }
    public static long getRowCount(ContentResolver contentRes, Uri contentUri){
        return getRowCount(contentRes, contentUri, null, null, null);
    }
    /**
     * The "count(*)" projection asks the provider for a single row holding the count, so the
     * provider must accept that expression. A null cursor gives 0, and the count is read as an
     * int.
     */
    public static long getRowCount(ContentResolver contentRes, Uri contentUri, String selection, String[] selectionArgs, String sortOrder){
        long total=0;
        String[] col = new String[]{"count(*)"};
        Cursor mCount= contentRes.query(contentUri, col, selection, selectionArgs, sortOrder);
        if(mCount!=null){
            mCount.moveToFirst();
            total= mCount.getInt(0);
            mCount.close();
        }
        return total;
    }

    public static boolean isTablet(Context context) {
        // Tablets are taken to be the large and xlarge screen-size buckets; normal and small
        // return false.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Changes the Spannable in place and returns the same object. Each URLSpan is swapped for a
     * URLSpanNoUnderline over the same range with flags 0. The span array is taken before the
     * loop, so the new spans are not revisited.
     */
    public static Spannable removeUnderlineFromSpan(Spannable entrySpan, int linkColor, URLSpanNoUnderline.OnUrlSpanClickedListener listener){
        URLSpan[] spans = entrySpan.getSpans(0, entrySpan.length(), URLSpan.class);

        for(URLSpan span:spans){
            int start = entrySpan.getSpanStart(span);
            int end = entrySpan.getSpanEnd(span);
            entrySpan.removeSpan(span);
            URLSpan url = new URLSpanNoUnderline(span.getURL().toString(), linkColor, listener);
            entrySpan.setSpan(url, start, end, 0);
        }
        return entrySpan;
    }

    public static void setTopMargin(View view, int topMargin){
        // The cast throws ClassCastException unless the view's layout params support margins, and
        // requestLayout makes the new margin take effect.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        layoutParams.topMargin = topMargin;
        view.requestLayout();
        return;
    }

    public static int dipsToPixels(int ndips, Resources res) {
        final float scale = res.getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is
        // 4.5+0.5, giving 5.
        return (int) (ndips * scale + 0.5f);
    }

    /**
     * Solves a1+t*(a2-a1) = b1+s*(b2-b1), and both parameters in [0,1] means the segments cross.
     * For a (0,0)-(10,10) and b (0,10)-(10,0), the denominator is -200 and s=t=0.5, giving (5,5).
     * Parallel segments divide by zero, which produces NaN or infinity, so the range test fails
     * and null is returned.
     */
    public static Point getInterseptionPoint(Point a1, Point a2, Point b1, Point b2) {
        float s1_x = a2.x - a1.x;
        float s1_y = a2.y - a1.y;
        float s2_x = b2.x - b1.x;
        float s2_y = b2.y - b1.y;

        float s, t;
        s = (-s1_y * (a1.x - b1.x) + s1_x * (a1.y - b1.y)) / (-s2_x * s1_y + s1_x * s2_y);
        t = ( s2_x * (a1.y - b1.y) - s2_y * (a1.x - b1.x)) / (-s2_x * s1_y + s1_x * s2_y);

        Point res;
        if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
            // Collision detected
            res = new Point();
            // Coordinates are truncated toward zero when converted to int.
            res.x = (int)(a1.x + (t * s1_x));
            res.y = (int)(a1.y + (t * s1_y));
        } else {
            res = null;
        }
        return res;
    }

    public static void setAlpha(View v, float alpha) {
        float a = alpha;
        // Clamps to the range 0 to 1, e.g. 1.4 becomes 1. NaN passes both tests unchanged.
        if (a < 0.0f) {
            a = 0.0f;
        }
        if (a > 1.0f) {
            a = 1.0f;
        }
        v.setAlpha(a);
    }

    /**
     * Re-shows a short toast from a new thread about every 1750 ms until the measured time exceeds
     * the duration. For 5000 ms, it shows at roughly 0, 1750 and 3500, then stops once the total
     * reaches about 5250.
     */
    public static void showToastFor(final Toast aToast, final long durationInMilliseconds)
    {
        aToast.setDuration(Toast.LENGTH_SHORT);

        final Thread toastThread = new Thread()
        {
            long timeElapsed = 0L;


            @Override
            public void run()
            {
                try {
                    while (timeElapsed <= durationInMilliseconds)
                    {
                        long start = System.currentTimeMillis();
                        aToast.show();
                        sleep(1750);
                        // The time is measured per loop rather than assumed, so a slow show or
                        // sleep still counts toward the limit.
                        timeElapsed += (System.currentTimeMillis() - start);
                    }
                }
                catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
        toastThread.start();
    }
}
