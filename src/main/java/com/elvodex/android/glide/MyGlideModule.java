/*
 * Configures Glide when it initialises. It sets a disk cache of DISC_CACHE_SIZE bytes in Glide's
 * photo cache directory. It sizes the memory cache and bitmap pool at the device-computed default
 * or the fixed cap, whichever is smaller, and logs the defaults first. registerComponents adds
 * nothing.
 */
package com.elvodex.android.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;
import com.elvodex.android.base.utils.VLog;

import java.io.File;

public class MyGlideModule implements GlideModule
{
    /**
     * Caps are in bytes: 40 MiB, 20 MiB and 20 MiB.
     */
    public static final int LRU_CACHE_SIZE = 40 * 1024 * 1024;
    public static final int LRU_BITMAP_POOL_SIZE = 20 * 1024 * 1024;
    public static final int DISC_CACHE_SIZE = 20 * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new MyDiscCacheFactory(context));

        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();
        VLog.i("GlideModule", "LruCacheSize = " + defaultMemoryCacheSize + ", LruBitmapPoolSize = " + defaultBitmapPoolSize);
        // Taking the minimum only ever lowers the default; for example, a 60 MiB default gives 40
        // MiB, while a 30 MiB default stays at 30 MiB.
        builder.setMemoryCache(new LruResourceCache(Math.min(defaultMemoryCacheSize, LRU_CACHE_SIZE)));
        builder.setBitmapPool(new LruBitmapPool(Math.min(defaultBitmapPoolSize, LRU_BITMAP_POOL_SIZE)));
    }

    @Override public void registerComponents(Context context, Glide glide) {
    }

    /**
     * Holds the context only until build runs, since build clears the field after it has used it.
     */
    public static class MyDiscCacheFactory implements DiskCache.Factory
    {
        Context context;

        public MyDiscCacheFactory(Context context)
        {
            this.context = context;
        }

        @Override
        public DiskCache build() {
            File cacheDir = Glide.getPhotoCacheDir(context);
            DiskCache diskCache = DiskLruCacheWrapper.get(cacheDir, DISC_CACHE_SIZE);

            // dereference the context.
            context = null;

            return diskCache;
        }
    }
}
