/*
 * Loads bitmaps for ImageViews on one background thread and keeps them in an in-memory map keyed
 * by url and size, with full-size images also kept as files in the cache folder. DisplayImage
 * checks the memory map first and sets a hit at once; on a miss, queuePhoto pushes a PhotoToLoad
 * onto a shared stack, wakes the loader thread and starts it on first use. The thread pops the
 * newest request and fetches the bitmap through getBitmap, which tries the file cache and then
 * CommonUtils. It stores the result and posts the view update and listener call to the Handler
 * made in the constructor. Each new cache file triggers pruneIfNeeded, which deletes the oldest
 * files once the folder passes its size limit.
 */
package com.elvodex.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.elvodex.android.Appz;
import com.elvodex.android.base.utils.CommonUtils;
import com.elvodex.android.base.utils.VLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Description: Load image from url and store the bitmap into cache of memory and file.
 */
public class ImageLoaderSV {
    
    public static final String TAG = "ImageLoader";
    /**
     * Value of mCacheType that selects the soft-reference map, which the garbage collector may
     * empty under memory pressure.
     */
    private static int WEAK_CACHE = 1;/* soft refereces */
    /**
     * Value of mCacheType that selects the strong map, whose bitmaps stay until clearCache.
     */
    private static int STRONG_CACHE = 2;/* strong refereces */
    public static final int REQUIRED_SIZE = 48;/* default image size */
    public static final int MAX_SIZE = 1000;
    public static final int MAX_RELOADS = 3;
    /**
     * Static, so every instance uses the same choice; every lookup and store branches on it, so a
     * bitmap is only found in the map it was stored in.
     */
    private static int mCacheType = WEAK_CACHE;/* default caching type */
    /* temp bitmap data */
    public static final String TEMPBITMAP = "/tempbitmap";
    /**
     * Keyed by generateKey, so the same url at two sizes has two entries.
     */
    private HashMap<String, Bitmap> mStrongCache = new HashMap<String, Bitmap>();// strong refereces
    private HashMap<String, SoftReference<Bitmap>> mWeakCache = new HashMap<String, SoftReference<Bitmap>>();// soft reference
    private int requiredSize = REQUIRED_SIZE;
    private int maxHieghtSize = MAX_SIZE;
    private int maxWidthSize = MAX_SIZE;
    /**
     * Pruning stops only when the total falls below 90% of the limit, e.g. 20 MB * 0.9 = 18 MB,
     * leaving headroom so each write does not prune again.
     */
    private static final float HYSTERESIS_FACTOR = 0.9f;
    /**
     * 20 * 1024 * 1024 = 20971520 bytes.
     */
    public static final long DISC_CACHE_SIZE = (20 * 1024 * 1024);// 20mb
    private long mMaxCacheSizeInBytes;
    private Handler mHandler;
    PhotosQueue mPhotosQueue = new PhotosQueue();
    volatile boolean isCanceledLoading = false;
    /**
     * Reference position read by PhotoToLoadComparator.
     */
    private int currentPos = 0;
    /**
     * Counts OutOfMemoryError retries inside getBitmap; the loader resets it before each request.
     */
    private int _reloadsCount = 0;
    
    public int getCurrentPos() {
        return currentPos;
    }
    
    public void setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
    }
    
    /**
     * Set as the ImageView tag; the loader sets a loaded bitmap on the view only if isValidUrl
     * accepts the request's url, so a recycled view is not given an image it no longer shows.
     */
    public interface ImageViewTagObject {
        /**
         * check the url and image holder is valid or not.
         * @param url
         * @return
         */
        public abstract boolean isValidUrl(String url);
    }
    
    /**
     * Called through the Handler; from the loader path imageView is null when the view's tag no
     * longer accepts the url.
     */
    public interface OnBitmapLoadedListener {
        /**
         * notify the bitmap is loaded.
         * @param url
         * @param bitmap
         * @param imageView
         */
        void onBitmapLoaded(String url, Bitmap bitmap, ImageView imageView);
    }
    
    /**
     * The loader's run loop continues only while this is non-null; destroy sets it to null.
     */
    volatile PhotosLoader photoLoaderThread = null;
    
    /**
     * A requiredSize of zero or less keeps the default 48; the maximum sizes are stored as given
     * and bound only full (non-thumbnail) downloads. The thread is created here but started by
     * queuePhoto.
     */
    public ImageLoaderSV(int requiredSize, int maxWidth, int maxHeight) {
        if (requiredSize > 0) {
            this.requiredSize = requiredSize;
        }
        maxWidthSize = maxWidth;
        maxHieghtSize = maxHeight;
        if (photoLoaderThread == null) {
            VLog.i(TAG, "Create PhotosLoader");
            photoLoaderThread = new PhotosLoader();
        }
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY);
        photoLoaderThread.setName("ImageLoaderThead");
        // A Handler made with no argument posts to the calling thread's Looper, so the constructor
        // must run on the thread that may touch the views.
        mHandler = new Handler();
        mMaxCacheSizeInBytes = DISC_CACHE_SIZE;
        VLog.i(TAG, "Create image loader with"
                + (mCacheType == STRONG_CACHE ? "STRONG_CACHE" : "WEAK_CACHE"));
    }
    
    /**
     * Changes the image size at runtime.
     * @param requiredSize
     */
    public void setImageSize(int requiredSize) {
        if (requiredSize > 0) {
            this.requiredSize = requiredSize;
        }
    }
    
    /**
     * Uses requiredSize for both width and height, so the key is url_NxN.
     */
    public void DisplayImage(String url, ImageView imageView, boolean isThumbnail,
            OnBitmapLoadedListener onBitmapLoaded, int pos) {
        DisplayImage(url, imageView, isThumbnail, requiredSize, requiredSize, onBitmapLoaded, pos);
    }
    
    public void DisplayImage(String url, ImageView imageView, boolean isThumbnail, int pos) {
        DisplayImage(url, imageView, isThumbnail, requiredSize, requiredSize, null, pos);
    }
    
    /**
     * Generate key
     * @param url
     * @param imageWidth
     * @param imageHeight
     * @return key
     */
    public String generateKey(String url, int imageWidth, int imageHeight) {
        // E.g. url "img" at 48 by 48 gives "img_48x48".
        return url + "_" + imageWidth + "x" + imageHeight;
    }
    
    /**
     * Display image from url
     * @param url
     * @param imageView
     * @param isThumbnail
     * @param imageWidth
     * @param imageHeight
     * @param onBitmapLoaded
     * @param pos
     */
    public void DisplayImage(final String url,
            final ImageView imageView, final boolean isThumbnail, final int imageWidth,
            final int imageHeight, final OnBitmapLoadedListener onBitmapLoaded, final int pos) {
        // A cache hit sets the bitmap on the caller's thread, so this must be called from the UI
        // thread; the listener is still posted rather than called directly. Exceptions are printed
        // and swallowed.
        try {
            VLog.d("imageLoader", "DisplayImage url = " + url);
            String key = generateKey(url, imageWidth, imageHeight);
            if (mCacheType == STRONG_CACHE) {
                // A key that maps to null is neither shown nor queued.
                if (mStrongCache.containsKey(key)) {
                    if (mStrongCache.get(key) != null) {
                        final Bitmap bmp = mStrongCache.get(key);
                        imageView.setImageBitmap(bmp);// show immediately if we have image in cache
                        if (onBitmapLoaded != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onBitmapLoaded.onBitmapLoaded(url, bmp, imageView);
                                }
                            });
                        }
                    }
                } else {
                    queuePhoto(url, imageView, isThumbnail, imageWidth, imageHeight,
                            onBitmapLoaded, pos);
                }
            } else {/** WEAK_CACHE **/
                if (mWeakCache.containsKey(key)) {
                    if (mWeakCache.get(key) != null) {
                        // The soft reference was cleared by the garbage collector, so the image is
                        // loaded again.
                        if (mWeakCache.get(key).get() == null) {
                            queuePhoto(url, imageView, isThumbnail, imageWidth, imageHeight,
                                    onBitmapLoaded, pos);
                        } else {
                            final Bitmap bmp = mWeakCache.get(key).get();
                            imageView.setImageBitmap(bmp);// show immediately if we have
                            // image in cache
                            if (onBitmapLoaded != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onBitmapLoaded.onBitmapLoaded(url, bmp, imageView);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    queuePhoto(url, imageView, isThumbnail, imageWidth, imageHeight,
                            onBitmapLoaded, pos);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The same lookup as DisplayImage without touching a view or the queue; isThumbnail is not
     * used. Returns null on a miss or a cleared soft reference.
     */
    public Bitmap getImageFromCache(final String url,
            final boolean isThumbnail, final int imageWidth, final int imageHeight) {
        VLog.d("imageLoader", "DisplayImage url = " + url);
        String key = generateKey(url, imageWidth, imageHeight);
        if (mCacheType == STRONG_CACHE) {
            if (mStrongCache.containsKey(key)) {
                if (mStrongCache.get(key) != null) {
                    return mStrongCache.get(key);
                }
            }
        } else {/** WEAK_CACHE **/
            if (mWeakCache.containsKey(key)) {
                if (mWeakCache.get(key) != null) {
                    if (mWeakCache.get(key).get() != null) {
                        return mWeakCache.get(key).get();
                    }
                }
            }
        }
        return null;
    }
    
    private void queuePhoto(String url, ImageView imageView, boolean isThumbnail, int imageWidth,
            int imageHeight, OnBitmapLoadedListener onBitmapLoaded, int pos) {
        // Drops older pending requests for this view first, so a reused view loads only its latest
        // url.
        mPhotosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView, isThumbnail, imageWidth, imageHeight,
                onBitmapLoaded, pos);
        synchronized (mPhotosQueue.photosToLoad) {
            mPhotosQueue.photosToLoad.add(p);
            // Pushing and notifying under the same lock wakes the loader if it is waiting in run.
            mPhotosQueue.photosToLoad.notifyAll();
        }
        // A thread can be started only once, so start is called only while it is still NEW.
        if (photoLoaderThread.getState() == Thread.State.NEW) {
            photoLoaderThread.start();
        }
    }
    
    /**
     * Full images use a file named after the url's hash code in the cache folder: if decoding it
     * succeeds, the scaled copy is returned. Otherwise the image is loaded within the max sizes,
     * saved as JPEG at quality 90, scaled, and the folder pruned. Thumbnails skip the file cache.
     * On OutOfMemoryError the memory caches and pending queue are cleared and the call retries
     * itself, e.g. the fourth error in a row (count 4 > 3) gives null and resets the count. Any
     * other exception gives null.
     */
    public Bitmap getBitmap(String url, int width, int height, boolean isThumbnail) {
        Bitmap bitmap = null;
        try {
            VLog.d(TAG, "getBitmap:" + url + ": isthumb:" + isThumbnail);
            File f = null;
            if (!isThumbnail) {
                // load item (not thumbnail) image info from file system first
                String filename = String.valueOf(url.hashCode());
                f = new File(CommonUtils.getCacheDir(Appz.getAppContext()), filename);
                bitmap = CommonUtils.decodeFile(f);
                if (bitmap != null) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, width, height, true);
                }
                if (bitmap != null) {
                    return bitmap;
                }
            }// endif not thumbnail
            if (!isThumbnail) {
                bitmap = CommonUtils.loadImageSafe(url, maxWidthSize, maxHieghtSize, true, Appz.getAppContext());
            } else {
                bitmap = CommonUtils.loadImageQuick(url);
            }
            // The file is written before scaling, so it holds the loaded size and later requests
            // at other sizes rescale from it.
            if (!isThumbnail && bitmap != null) {// write item (not thumbnail) image to local file system
                VLog.d(TAG, "file path:" + f.getAbsolutePath());
                OutputStream os = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                os.close();
                if (bitmap != null) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, width, height, true);
                }
                // Runs after writing so the new file's length counts as the space needed.
                pruneIfNeeded(f);
            }
        } catch (java.lang.OutOfMemoryError e) {
            // Also empties the pending stack and sets isCanceledLoading.
            clearCache();// clear current cache and try to reload
            _reloadsCount++;
            if (_reloadsCount > MAX_RELOADS) {
                Log.i(TAG, "max reloads");
                _reloadsCount = 0;
                return null;
            } else {
                bitmap = getBitmap(url, width, height, isThumbnail);
            }
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
    
    /**
     * Task for the queue
     */
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;
        public boolean isThumbnail;
        public int imageWidth;
        public int imageHeight;
        public OnBitmapLoadedListener listener;
        public int position;
        public String key;
        
        public PhotoToLoad(String url, ImageView imageView, boolean isThumbnail, int imageWidth,
                int imageHeight, OnBitmapLoadedListener listener, int pos) {
            this.url = url;
            this.imageView = imageView;
            this.isThumbnail = isThumbnail;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.key = generateKey(url, imageWidth, imageHeight);
            this.listener = listener;
            this.position = pos;
        }
    }
    
    /**
     * The loader sees the interrupt either as an InterruptedException from wait or through
     * Thread.interrupted() at the end of an iteration.
     */
    public void stopThread() {
        VLog.i(TAG, "stopThread!");
        /** notify thread to stop */
        photoLoaderThread.interrupt();
    }
    
    /**
     * Clears caches and pending work, interrupts the thread, then nulls the field so the run
     * loop's condition fails.
     */
    public void destroy() {
        clearCache();
        mPhotosQueue.Clean();
        stopThread();
        photoLoaderThread = null;
    }
    
    /**
     * notifyAll wakes a waiting loader, which finds the stack empty and waits again.
     */
    public void clearCache() {
        isCanceledLoading = true;
        // clear required loads
        synchronized (mPhotosQueue.photosToLoad) {
            mPhotosQueue.photosToLoad.clear();
            mPhotosQueue.photosToLoad.notifyAll();
        }
        synchronized (mWeakCache) {
            mWeakCache.clear();
        }
        synchronized (mStrongCache) {
            mStrongCache.clear();
        }
    }
    
    /**
     * Deletes all files in the image cache folder.
     * @param context
     */
    public static void clearFileCache(Context context) {
        VLog.i(TAG, "Clear cached images.");
        File cacheDir = CommonUtils.getCacheDir(context);
        File[] files = cacheDir.listFiles();
        for (File f : files) {
            f.delete();
        }
        if (!cacheDir.exists()) {
            cacheDir.delete();
        }
    }
    
    /**
     * Queue of pending image loads
     */
    class PhotosQueue {
        /**
         * Stack order means pop returns the most recently queued request, so the latest requested
         * image loads first.
         */
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
        /**
         * Removes all pending loads for the given view from the queue
         */
        public void Clean(ImageView image) {
            // j advances only when nothing is removed, because remove shifts later elements down
            // into slot j.
            for (int j = 0; j < photosToLoad.size();) {
                if (photosToLoad != null && photosToLoad.get(j).imageView == image)
                    photosToLoad.remove(j);
                else
                    ++j;
            }
        }
        
        public void Clean() {
            if (photosToLoad != null) {
                photosToLoad.clear();
            }
        }
    }
    
    /**
     * Background thread that loads the queued images
     */
    class PhotosLoader extends Thread {
        
        @Override
        public void run() {
            
            try {
                while (photoLoaderThread != null) {
                    // thread waits until there are any images to load in the queue
                    VLog.d(TAG, "mPhotosQueue.photosToLoad.size()=" + mPhotosQueue.photosToLoad.size());
                    // Waits only when empty; wait returns on notifyAll from queuePhoto or
                    // clearCache, or throws when interrupted.
                    if (mPhotosQueue.photosToLoad.size() == 0) {
                        synchronized (mPhotosQueue.photosToLoad) {
                            mPhotosQueue.photosToLoad.wait();
                        }
                    }
                    // Checked again because clearCache can wake the thread with the stack still
                    // empty.
                    if (mPhotosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad = null;
                        synchronized (mPhotosQueue.photosToLoad) {
                            photoToLoad = mPhotosQueue.photosToLoad.pop();
                            VLog.d(TAG,
                                    "photoToLoad:" + photoToLoad + ", pos=" + photoToLoad.position
                                    + ", currentPos=" + currentPos);
                        }
                        _reloadsCount = 0;
                        final Bitmap bmp = getBitmap(photoToLoad.url, photoToLoad.imageWidth,
                                photoToLoad.imageHeight, photoToLoad.isThumbnail);
                        
                        // A failed load is dropped: nothing is cached and the listener is not
                        // called.
                        if (bmp == null) {
                            continue;
                        }
                        // got bitmap, add into cache and return bitmap
                        if (mCacheType == STRONG_CACHE) {
                            mStrongCache.put(photoToLoad.key, bmp);
                        } else {/** WEAK_CACHE **/
                            mWeakCache.put(photoToLoad.key, new SoftReference<Bitmap>(bmp));
                        }
                        if (photoToLoad.imageView == null)
                            return;
                        final ImageViewTagObject tag = (ImageViewTagObject) photoToLoad.imageView.getTag();
                        // Without a tag the bitmap is only cached; neither the view nor the
                        // listener is updated.
                        if (tag != null) {
                            try {
                                ImageView iv = photoToLoad.imageView;
                                // If the tag does not accept this url, iv becomes null and the
                                // listener receives a null view.
                                if (tag != null && tag.isValidUrl(photoToLoad.url)) {
                                    final PhotoToLoad loaded = photoToLoad;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Fades alpha from 0 to 1 over 500 ms, slowing
                                                // toward the end.
                                                Animation fadeIn = new AlphaAnimation(0, 1);
                                                fadeIn.setInterpolator(new DecelerateInterpolator());
                                                fadeIn.setDuration(500);
                                                loaded.imageView.setAnimation(fadeIn);
                                                loaded.imageView.setImageBitmap(bmp);// set image to ui
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    iv = null;
                                }
                                final ImageView listenerImageView = iv;
                                if (photoToLoad.listener != null) {
                                    final PhotoToLoad loaded = photoToLoad;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loaded.listener.onBitmapLoaded(loaded.url,
                                                    bmp, listenerImageView);
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Log.e("imageLoader",
                                        "some error while try to runOnUiThread");
                                ex.printStackTrace();
                            }
                        }// if tag != null
                    }
                    // interrupted() also clears the flag; breaking here ends the loop and the
                    // thread.
                    if (Thread.interrupted()) {
                        break;
                    }
                }// end while
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            VLog.i("imageLoader", "Exit from Thread!");
            mPhotosQueue = null;
        }// end run
    }
    
    /**
     * Compare the loading orders relative to the current position.
     */
    public class PhotoToLoadComparator implements Comparator<PhotoToLoad> {
        
        /**
         * Positions before currentPos rank before those at or after it; on the same side, the one
         * nearer currentPos ranks after. E.g. with currentPos 10: x=5, y=12 gives -1; x=12, y=15
         * gives 1 since 2 < 5.
         */
        @Override
        public int compare(PhotoToLoad x, PhotoToLoad y) {
            if (x.position == y.position) {
                return 0;
            } else if (x.position < currentPos && y.position >= currentPos) {
                return -1;
            } else if (x.position >= currentPos && y.position < currentPos) {
                return 1;
            } else if (Math.abs(x.position - currentPos) < Math.abs(y.position - currentPos)) {
                return 1;
            } else {
                return -1;
            }
        }
        
    }
    
    /**
     * Runs the action on the Handler's thread rather than the loader's.
     */
    private void runOnUiThread(Runnable action) {
        mHandler.post(action);
    }
    
    /**
     * Sums the lengths of all other files; if that plus the new file stays under the limit nothing
     * is deleted. Otherwise files are deleted oldest-modified first until total plus needed falls
     * below 90% of the limit. E.g. others 19.5 MB plus 1 MB new reaches 20 MB, so deletion runs
     * until the others total under 17 MB.
     */
    private void pruneIfNeeded(File target) {
        long neededSpace = target.length();
        File fileDir = CommonUtils.getCacheDir(Appz.getAppContext());
        File[] files = fileDir.listFiles();
        long mTotalSize = 0;
        // oldest files first
        Comparator<File> rationComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        };
        TreeSet<File> cacheFiles = new TreeSet<File>(rationComparator);
        for (File f : files) {
            // The new file is left out so it is never pruned for its own space.
            if (!f.equals(target)) {
                cacheFiles.add(f);// only manage other files
                mTotalSize += f.length();
            }
        }
        VLog.d(TAG,
                "Prune total=" + mTotalSize + " bytes , neededSpace=" + neededSpace
                + " bytes.");
        // see if we need to prune
        if ((mTotalSize + neededSpace) < mMaxCacheSizeInBytes)
        {
            return; // we are OK
        }
        VLog.d(TAG, "Pruning old cache entries.");
        long before = mTotalSize;
        int prunedFiles = 0;
        long startTime = SystemClock.elapsedRealtime();
        Iterator<File> iterator = cacheFiles.iterator();
        while (iterator.hasNext()) {
            File deleteFile = iterator.next();
            VLog.d(TAG,
                    "Try delete cache file=" + deleteFile.getName() + "lastModied="
                    + deleteFile.lastModified());
            long deleteFileSize = deleteFile.length();
            boolean deleted = deleteFile.delete();
            // A file that cannot be deleted keeps its size in the total, so pruning moves on to
            // the next oldest.
            if (deleted) {
                mTotalSize -= deleteFileSize;
            } else {
                VLog.d(TAG,
                        "Could not delete cache entry filename=" + deleteFile.getName()
                        + "lastModied=" + deleteFile.lastModified());
            }
            iterator.remove();
            // Counts attempts, failed deletions included.
            prunedFiles += 1;
            if ((mTotalSize + neededSpace) < ((mMaxCacheSizeInBytes * HYSTERESIS_FACTOR))) {
                break;
            }
        }
        // The byte figure is mTotalSize minus its starting value, so it is zero or negative.
        VLog.d(TAG, "pruned " + prunedFiles + " files, " + (mTotalSize - before)
                + " bytes, " + (SystemClock.elapsedRealtime() - startTime));
    }
    
}
