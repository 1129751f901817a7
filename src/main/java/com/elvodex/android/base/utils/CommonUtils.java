package com.elvodex.android.base.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Toast;

import com.elvodex.android.widget.URLSpanNoUnderline;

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

import timber.log.Timber;

/**
 * This class is a collection of various utility methods. Also can be used as liblary for android
 * projects.
 *
 */
public class CommonUtils {

    public static final String TAG = CommonUtils.class.getSimpleName();
    /**
     * This parameter can be changed by the other developers
     */
    public static int MAX_IMAGE_SIZE = 1200;
    public static int MIN_IMAGE_SIZE = 5;
    /**
     * This parameter should not be changed.
     */
    private static final String FILE_ANDROID_ASSET = "file:///android_asset/";
    /**
     * for some performance and debug issues
     */
    private static final boolean LOG_METHOD_NAME = false;

    private static final String PACKAGE_NAME = "com.elvodex.android";

    /**
     * A safe replacement for Android's facilities for loading images from URLs does all of the hard
     * work for you and also helps you with memory efficiency
     *
     * @param urlStr
     * @param width
     * @param height
     * @param isSaveAspectRatio
     * @param context
     * @return
     */
    public static Bitmap loadImageSafe(String urlStr, int width, int height,
                                       boolean isSaveAspectRatio, Context context) {

        Timber.v("loadImageSafe: width=" + width
                + ", height=" + height
                + ", aspectRatio=" + isSaveAspectRatio
                + ", url=" + urlStr);

        Bitmap bitmap = null;

        InputStream is = null;
        BitmapFactory.Options _bitOptions = new BitmapFactory.Options();
        String url = urlStr;
        try {
            // Spaces are turned into '+' before the URL is used; on failure (for example a null
            // urlStr) the original value is kept.
            url = urlStr.replaceAll(" ", "+");
        } catch (Exception ex) {
        }

        try {
            // The larger requested side bounds the decode; when both width and height are 0,
            // MAX_IMAGE_SIZE is used instead.
            int maxSize = width > height ? width : height;
            if (maxSize == 0) {
                maxSize = MAX_IMAGE_SIZE;
            }

            // Asset URLs are opened from the APK assets with the prefix stripped, which needs a
            // non-null context; every other URL is fetched over HTTP.
            if (url.startsWith(FILE_ANDROID_ASSET)) {
                String name = url.substring(FILE_ANDROID_ASSET.length());
                is = context.getAssets().open(name);
            } else {

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response = httpClient.execute(request);
                is = response.getEntity().getContent();

            }

            // _bitOptions is a per-call instance, so concurrent calls do not overwrite each
            // other's inJustDecodeBounds, inSampleSize and out sizes.
            _bitOptions.inJustDecodeBounds = true;
            _bitOptions.inSampleSize = 1;
            BitmapFactory.decodeStream(is, null, _bitOptions);
            is.close();

            // zoom or decrease image to get not bigger then MAX_IMAGE_SIZE bitmap
            int scale = 1;
            int width_tmp = _bitOptions.outWidth;
            int height_tmp = _bitOptions.outHeight;
            boolean isLoadFromFile = true;
            // First decode pass reads only the header into outWidth/outHeight; no pixels are
            // allocated. If the header could not be read (both sizes 0 or negative) the code skips
            // straight to the temp-file path below.
            if (_bitOptions.outWidth > 0 && _bitOptions.outWidth > 0) {

                // Images smaller than MIN_IMAGE_SIZE on both sides are rejected with null before
                // any full decode.
                if (_bitOptions.outWidth < MIN_IMAGE_SIZE
                        && _bitOptions.outHeight < MIN_IMAGE_SIZE) {
                    Timber.e("loadImageSafe: Image too small "
                            + _bitOptions.outWidth + "x" + _bitOptions.outHeight + "px");
                    return null;
                }

                // Halves both sides while each half is still at least maxSize, so inSampleSize
                // stays a power of two and the result never drops below maxSize on either side.
                // Example: 4000x3000 with maxSize 1200 gives scale 2 (2000x1500), since 1000 would
                // fall below 1200.
                while (width_tmp / 2 >= maxSize && height_tmp / 2 >= maxSize) {
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                // decode with inSampleSize
                _bitOptions.inJustDecodeBounds = false;
                _bitOptions.inSampleSize = scale;
                _bitOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                Timber.v("loadImageSafe: outWidth=" + _bitOptions.outWidth
                        + ", outHeight=" + _bitOptions.outHeight
                        + ", inSampleSize=" + _bitOptions.inSampleSize);

                InputStream imageStream = null;

                if (url.startsWith(FILE_ANDROID_ASSET)) {
                    String name = url.substring(FILE_ANDROID_ASSET.length());
                    imageStream = context.getAssets().open(name);
                } else {

                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(url);
                    HttpResponse response = httpClient.execute(request);
                    imageStream = response.getEntity().getContent();

                }
                // With scale 1 the shared options are not passed, so the decode uses the default
                // config rather than RGB_565.
                if (scale > 1) {
                    bitmap = BitmapFactory.decodeStream(imageStream, null,
                            _bitOptions);
                } else {
                    bitmap = BitmapFactory.decodeStream(imageStream);
                }
                imageStream.close();
                if (bitmap != null) {
                    // Image loaded -- no need to load it from file.
                    return bitmap;
                }
            } else {
                isLoadFromFile = true;
            }

            // Loading from file
            if (isLoadFromFile) {

                // The file name carries the current time in milliseconds so successive calls get
                // distinct names; it is deleted after decoding on both success and failure paths.
                File temp = new File(getCacheDir(context) + "/tempbitmap" + new Date().getTime());
                if (temp.exists()) {
                    temp.delete();
                }
                try {
                    if (writeToFile(url, temp)) {

                        // calculate samplesize
                        _bitOptions.inJustDecodeBounds = true;
                        _bitOptions.inSampleSize = 1;
                        BitmapFactory.decodeFile(temp.toString(), _bitOptions);
                        Timber.d("file = " + temp.toString());
                        width_tmp = _bitOptions.outWidth;
                        height_tmp = _bitOptions.outHeight;
                        scale = 1;
                        Timber.d("width = " + width_tmp + " height = " + height_tmp);
                        // Only the larger side is compared against maxSize here, unlike the
                        // network path which requires both sides to exceed it.
                        if (height_tmp > width_tmp) {
                            width_tmp = height_tmp;
                        }
                        while (width_tmp / 2 >= maxSize) {
                            width_tmp /= 2;
                            scale *= 2;
                        }
                        // The file path never decodes at full size: a scale of 1 is forced to 2,
                        // halving both sides.
                        if (scale == 1) {
                            scale = 2;
                        }

                        _bitOptions.inJustDecodeBounds = false;
                        _bitOptions.inSampleSize = scale;
                        _bitOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        Timber.i("loadImageSafe: outWidth=" + _bitOptions.outWidth
                                + ", outHeight=" + _bitOptions.outHeight
                                + ", inSampleSize=" + _bitOptions.inSampleSize);

                        bitmap = BitmapFactory.decodeFile(temp.toString(), _bitOptions);
                        if (temp.exists()) {
                            temp.delete();
                        }

                        return bitmap;
                    } else {
                        if (temp.exists()) {
                            temp.delete();
                        }
                        bitmap = null;
                    }
                } catch (Exception ex) {
                    Timber.e(TAG, "loadImageSafe: Some error.");
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            Timber.e("loadImageSafe: Some error.");
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            Timber.e("loadImageSafe: Some error.");
            ex.printStackTrace();
            throw ex;
        }

        return bitmap;
    }

    /** A safe replacement for Android's facilities for loading images from URLs does all of the hard
     * work for you and also helps you with memory efficiency
     *
     * @param url The attribute
     * @return loaded bitmap
     */
    public static Bitmap loadImageSafe(String url) {
        // Passing a null context means asset URLs cannot be opened and the cache dir falls back to
        // external storage.
        return loadImageSafe(url, 0, 0, true, null);
    }

    /**
     * Resize bitmap to fit the target size. If the bitmap is already in the required size no bitmap
     * will be created.
     *
     * @param bitmap
     * @param width
     * @param height
     * @param isSaveAspectRatio
     * @return
     */
    public static Bitmap scaleBitmapOld(Bitmap bitmap, int width, int height,
                                        boolean isSaveAspectRatio) {

        // At least one target side must be positive. With aspect ratio kept, a 0 side is derived
        // from the other; when both are given, the shorter source side is recomputed. Example:
        // 800x600 to width 400 gives height 600*400/800 = 300.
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

                // Size defined in attributes
                if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, width,
                            height, false);
                    // The source bitmap is recycled, so callers must not use the bitmap they
                    // passed in after this returns a scaled one.
                    bitmap.recycle();
                    bitmap = tempBitmap;
                }

            } catch (Exception ex) {
                Timber.e("scaleBitmap: some error while scaling bitmap" + ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            Timber.w("ScaleBitmap", "Width and height must be > 0");
        }

        return bitmap;
    }

    /**
     * Scale a bitmap into a different sized bitmap.
     *
     * @param bitmap The original bitmap
     * @param width
     * @param height
     * @return Bitamp The scaled bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height,
                                     boolean isSaveAspectRatio) {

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
                // Size defined in attributes
                if (bitmap.getWidth() != width || bitmap.getHeight() != height) {

                    // Draws the source centered under a scale matrix about the target's middle,
                    // with bitmap filtering, into a new ARGB_8888 bitmap; the source is then
                    // recycled.
                    final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    float ratioX = (float) width / bitmap.getWidth();
                    float ratioY = (float) height / bitmap.getHeight();
                    float middleX = width / 2.0f;
                    float middleY = height / 2.0f;

                    Matrix scaleMatrix = new Matrix();
                    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

                    Canvas canvas = new Canvas(result);
                    canvas.setMatrix(scaleMatrix);
                    canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2,
                            middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
                    bitmap.recycle();

                    bitmap = result;
                }

            } catch (Exception ex) {
                Timber.e("scaleBitmap: some error while scaling bitmap" + ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            Timber.w("Width and height must be > 0");
        }
        return bitmap;
    }

    /**
     * @param c the context used to resolve the package name and the internal cache dir
     * @return the absolute path to application cache dir.
     */
    public static File getCacheDir(Context c) {
        File cacheDir;

        String packageName = PACKAGE_NAME;
        if (c != null) {
            packageName = c.getPackageName();
        }
        // External storage is preferred when mounted; otherwise the context's internal cache is
        // used, which requires a non-null context.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            cacheDir = new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/" + packageName + "/cache/");
        } else {
            cacheDir = c.getCacheDir();
        }
        // The directory is only created when its File length is 0, which is the usual case for a
        // directory that does not exist yet.
        if (cacheDir == null || cacheDir.length() == 0) {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }

        return cacheDir;
    }


    /**
     * A simple method for loading images from URLs. Consider using more stable
     * {@link #loadImageSafe(java.lang.String, int, int, boolean, android.content.Context)} method
     * instead.
     *
     * @param url               The attribute
     * @param width             The requested width
     * @param height            The requested height
     * @param isSaveAspectRatio The attribute
     * @return Bitmap
     */
    public static Bitmap loadImageQuick(String url, int width, int height,
                                        boolean isSaveAspectRatio) {

        Bitmap bitmap = null;
        try {
            int maxSize = width > height ? width : height;

            InputStream is = new URL(url).openStream();

            bitmap = BitmapFactory.decodeStream(is);
            is.close();

            if (bitmap != null) {

                if (bitmap.getWidth() < MIN_IMAGE_SIZE
                        && bitmap.getHeight() < MIN_IMAGE_SIZE) {
                    Timber.e("Image too small " + bitmap.getWidth() + "x"
                            + bitmap.getHeight() + "px");
                    bitmap = null;
                } else if (maxSize > 0 && bitmap.getHeight() > maxSize) {
                    bitmap = scaleBitmap(bitmap, width, height,
                            isSaveAspectRatio);
                }
            }
        } catch (Exception | OutOfMemoryError ex) {
            Timber.e("loadImageSafe: Some error.");
            ex.printStackTrace();
        }

        return bitmap;
    }

    /**
     * A simple method for loading images from URLs. Consider using more stable
     * {@link #loadImageSafe(java.lang.String, int, int, boolean, android.content.Context)} method
     * instead.
     *
     * @param url The attribute
     * @return Bitmap
     */
    public static Bitmap loadImageQuick(String url) {
        return loadImageQuick(url, 0, 0, false);

    }

    /**
     * Writes to file/ buffer by buffer. Adjust the BUFFERSIZE to see the changes in download speed.
     * Use this method to avoid out of memory exceptions
     *
     * @param urlPath - takes resource from it
     * @param file    - writes data to
     * @return bool success flag
     */
    public static boolean writeToFile(String urlPath, File file) {
        boolean success = false;
        try {

            Timber.d("Try write to file: " + file.getPath());
            URL url = new URL(urlPath);
            URLConnection connection = url.openConnection();
            int readBytes = 0;


            final int BUFFERSIZE = 512 * 1024;

            InputStream input = connection.getInputStream();
            OutputStream ostream = new FileOutputStream(file);

            byte[] buffer = new byte[BUFFERSIZE];

            // Reads in 512 KB chunks until read returns 0 or -1; an interrupted thread stops the
            // copy early and returns false, leaving a partial file and open streams.
            do {
                if (Thread.interrupted()) {
                    Timber.d("Thread interrupted.");
                    return success;
                }
                readBytes = input.read(buffer, 0, BUFFERSIZE);
                Timber.d("read = " + readBytes);
                if (readBytes > 0) {
                    ostream.write(buffer, 0, readBytes);
                }
            }
            while (readBytes > 0);
            VLog.d("TRYDECODE", "finished");

            ostream.close();
            input.close();
            // Success is reported only after the whole stream is copied and both streams are
            // closed.
            success = true;

        } catch (Exception ex) {
            Timber.w("Cant save image to the file." + file.getPath());
            ex.printStackTrace();
        }

        return success;
    }

    /**
     * Create a bitmap from an image stored in a file.
     *
     * @param f The file containing the bitmap information.
     * @return Bitmap The bitmap
     */
    public static Bitmap decodeFile(File f) {
        Bitmap b = null;
        try {
            FileInputStream fis = new FileInputStream(f);
            try {
                b = BitmapFactory.decodeStream(fis);
            } finally {
                fis.close();
            }
        } catch (IOException fnfex) {
        }
        return b;
    }

    /**
     * Simple method to copy one stream to another.
     *
     * @param is The input stream to read from.
     * @param os The output stream to write to.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];
            // Copies in 1 KB chunks until end of stream; any exception ends the copy silently, so
            // a caller cannot tell a partial copy from a complete one.
            while (true) {
                int count = is.read(bytes, 0, 1024);
                if (count == -1)
                    return;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Method to return the response as a buffered stream given an url
     *
     * @param url - The URL used in the request.
     * @return InputStream - The response represented as an InputStream.
     */
    public static InputStream fetch(String url) throws MalformedURLException,
            IOException {
        HttpGet httpRequest = new HttpGet(URI.create(url));
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(httpRequest);
        HttpEntity entity = response.getEntity();
        // The entity is buffered fully in memory, so the returned stream no longer depends on the
        // connection.
        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        InputStream instream = bufHttpEntity.getContent();
        return instream;
    }

    public static String TAG(String tag) {
        return tag;
    }

    /**
     * Create a bitmap filled with the given color.
     *
     * @param color  The fill color.
     * @param width  The width of the bitmap.
     * @param height The height of the bitmap.
     * @return
     */
    public static Bitmap createColoredBitamp(int color, int width, int height) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(width, height, conf);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(color);
        return bmp;
    }

    /**
     * Method to convert to string an url given a display name.
     *
     * @param url         - The url as a string.
     * @param displayName - The display name of the url.
     * @return String - The html format.
     */
    public static String getHtmlLink(String url, String displayName) {
        String result = "<a href='" + url + "'>" + displayName + "</a>";
        return result;
    }

    public static void openURL(Context context, String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, "Can not open url", Toast.LENGTH_LONG).show();
        }
    }


    public static class Operator {
        public static boolean bitAnd(int v, int target) {
            // True when every bit of target is set in v. Example: v 0b0110, target 0b0100 gives
            // true.
            return (v & target) == target;
        }


        public static boolean bitOr(int v, int target) {
            // True when v adds no bits outside target, meaning v is a subset of target's bits.
            return (v | target) == target;
        }
    }

    public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }
        // A length that cannot fit in an int is rejected before reading; an unknown length of -1
        // passes.
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        String charset = getContentCharSet(entity);
        if (charset == null) {
            // Without a charset parameter in the Content-Type header, the body is decoded as
            // ISO-8859-1.
            charset = "ISO-8859-1";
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
            reader.close();
        }
        return buffer.toString();
    }

    /**
     * Obtains character set of the entity, if known.
     *
     * @param entity must not be null
     * @return the character set, or null if not found
     * @throws org.apache.http.ParseException if header elements cannot be parsed
     * @throws IllegalArgumentException       if entity is null
     */
    public static String getContentCharSet(final HttpEntity entity) throws ParseException {

        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                // Only the first element of the Content-Type header is inspected for a charset
                // parameter.
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        final int BUFFERSIZE = 512 * 1024;
        char[] ch = new char[BUFFERSIZE];
        int len;
        // A read returning 0 also ends the loop, so the string holds everything up to the first
        // empty read. The platform default charset is used.
        do {
            len = reader.read(ch, 0, BUFFERSIZE);
            if (len > 0)
                sb.append(ch, 0, len);
        } while (len > 0);

        is.close();

        return sb.toString();

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        // From Honeycomb on, execute() runs tasks one after another, so the thread pool executor
        // is chosen explicitly to let tasks run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    public static long getRowCount(ContentResolver resolver, Uri uri) {
        return getRowCount(resolver, uri, null, null, null);
    }

    public static long getRowCount(ContentResolver resolver, Uri uri, String selection,
                                   String[] whereArgs, String order) {
        // Asks the provider for count(*) as a single column; a null cursor yields 0.
        String[] proj = {"count(*)"};
        Cursor mCount = resolver.query(uri, proj, selection, whereArgs, order);
        long count = 0;
        if (mCount != null) {
            mCount.moveToFirst();
            count = mCount.getInt(0);
            mCount.close();
        }

        return count;
    }

    public static boolean isTablet(Context context) {
        // Large and extra-large screen layouts both count as tablets.
        boolean isXLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return isXLarge || isLarge;
    }

    /**
     * Search all {@link URLSpan}s in specified {@link android.text.Spannable} and swap it to {@link
     * com.elvodex.android.widget.URLSpanNoUnderline} with specified color. This
     * method can be useful for backward compatibility with old android versions.
     *
     * @param entrySpan
     * @param color
     * @return
     */

    public static Spannable removeUnderlineFromSpan(Spannable entrySpan, int color,
                                                    URLSpanNoUnderline.OnUrlSpanClickedListener listener) {
        URLSpan[] spans = entrySpan.getSpans(0, entrySpan.length(), URLSpan.class);
        // Each URLSpan is removed and replaced over the same range by a URLSpanNoUnderline
        // carrying the same URL, color and listener; the spannable is changed in place.
        for (URLSpan span : spans) {
            int start = entrySpan.getSpanStart(span);
            int end = entrySpan.getSpanEnd(span);
            entrySpan.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL(), color, listener);
            entrySpan.setSpan(span, start, end, 0);
        }

        return entrySpan;
    }

    public static void setTopMargin(View view, int topMarginInDips) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = topMarginInDips;
        view.requestLayout();
    }

    public static int dipsToPixels(int dips, Resources resources) {
        float scale = resources.getDisplayMetrics().density;
        // Adds 0.5 before truncating so the result rounds to the nearest pixel. Example: 10 dips
        // at density 1.5 gives 15; at 1.33 gives 13.8 and rounds to 13.
        return (int) (dips * scale + 0.5f);
    }

    public static Point intersection(Point p1, Point p2, Point p3, Point p4) {
        VLog.d("intersection", String.format("intersection {%s,%s} - {%s, %s}", p1, p2, p3, p4));
        // Determinant of the two direction vectors; 0 means the lines are parallel or coincident,
        // and null is returned.
        int d = (p1.x - p2.x) * (p3.y - p4.y) - (p1.y - p2.y) * (p3.x - p4.x);
        VLog.d("intersection", "intersection d=" + d);
        if (d == 0) return null; //parallel lines

        // Line-line intersection by determinants in integer arithmetic; the division truncates
        // toward zero, and large coordinates can overflow int.
        int xi = ((p3.x - p4.x) * (p1.x * p2.y - p1.y * p2.x) - (p1.x - p2.x) * (p3.x * p4.y - p3.y * p4.x)) / d;
        int yi = ((p3.y - p4.y) * (p1.x * p2.y - p1.y * p2.x) - (p1.y - p2.y) * (p3.x * p4.y - p3.y * p4.x)) / d;
        VLog.d("intersection", (String.format("intersection p=(%d,%d)", xi, yi)));
        Point p = new Point(xi, yi);
        return p;
    }

    public static Point interseptionSegment(Point p1, Point p2, Point p3, Point p4) {
        return interseptionSegment(p1, p2, p3, p4, false);
    }

    private static void swapPoints(Point p1, Point p2) {
        Point p_swap = new Point(p1.x, p1.y);
        p1.x = p2.x;
        p1.y = p2.y;

        p2.x = p_swap.x;
        p2.y = p_swap.y;
    }

    public static Point interseptionSegment(Point p1, Point p2, Point p3, Point p4, boolean isSegment) {
        float s1_x = p2.x - p1.x;
        float s1_y = p2.y - p1.y;
        float s2_x = p4.x - p3.x;
        float s2_y = p4.y - p3.y;

        float s = (-s1_y * (p1.x - p3.x) + (p1.y - p3.y) * s1_x) / (-s2_x * s1_y + s1_x * s2_y);
        float t = (s2_x * (p1.y - p3.y) - s2_y * (p1.x - p3.x)) / (-s2_x * s1_y + s1_x * s2_y);

        VLog.d("interseptionSegment", " s - t:" + s + "-" + t);
        // s and t are tested as computed, so only a hit inside both segments passes the 0..1
        // check.
        if (isSegment && !(s >= 0 && s <= 1 && t >= 0 && t <= 1)) {
            // No collision within the segments
            return null;
        }
        // The point is found along the first line at parameter t and truncated to integer
        // coordinates.
        float i_x = p1.x + (t * s1_x);
        float i_y = p1.y + (t * s1_y);
        VLog.d("interseptionSegment", "collision detected:" + i_x + "-" + i_y);
        Point p = new Point();
        p.x = (int) i_x;
        p.y = (int) i_y;
        return p;
    }

    public static void showToastFor(final Toast aToast,
                                    final long durationInMilliseconds) {
        aToast.setDuration(Toast.LENGTH_SHORT);

        Thread thread = new Thread() {
            long timeElapsed = 0;

            public void run() {
                try {
                    // Re-shows the toast every 1750 ms until the requested duration has passed, so
                    // the total shown time is rounded up to the next 1750 ms step.
                    while (timeElapsed <= durationInMilliseconds) {
                        long start = System.currentTimeMillis();
                        aToast.show();
                        sleep(1750);
                        timeElapsed += System.currentTimeMillis() - start;
                    }
                } catch (InterruptedException e) {
                    Timber.e(e, "showToastError");
                }
            }

        };

        thread.start();
    }

    /**
     * Animates the view from zero height up to its measured height.
     *
     * @param v
     * @param duration animation duration in ms, or 0 to derive it from the view height
     */
    public static void expand(final View v, long duration) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();

        // The height starts at 0 and the view is made visible so the animation grows it from
        // nothing to the measured height.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                // At the last frame the height goes back to WRAP_CONTENT so later content changes
                // can still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        if (duration > 0) {
            animation.setDuration(duration);
        } else {
            // Expansion speed of 1dp/ms
            animation.setDuration((int) (targtetHeight / v.getContext()
                    .getResources().getDisplayMetrics().density));
        }
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        v.startAnimation(animation);
    }

    public static void collapse(final View v, long duration) {
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                // At the last frame the view is hidden with GONE instead of being left at height
                // 0.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight
                            - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        if (duration > 0) {
            animation.setDuration(duration);
        } else {

            // Collapse speed of 1dp/ms
            animation.setDuration((int) (initialHeight / v.getContext()
                    .getResources().getDisplayMetrics().density));
        }

        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        v.startAnimation(animation);
    }

    @Nullable
    public static Context createContext(@NonNull Context context, @NonNull String packageName) {
        try {
            // A restricted context cannot load the other package's code; a missing package returns
            // null.
            return context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.w("Failed to create notification's context");
            return null;
        }
    }

    public static String getPackageName(@NonNull Context context) {
        return context.getApplicationInfo().packageName;
    }

    public static String choppedStr(String s, int maxLength) {
        // Cuts the string to at most maxLength characters; a null string gives the text "null",
        // and a negative maxLength throws.
        return s != null ? s.substring(0, Math.min(s.length(), maxLength)) : "null";
    }
}
