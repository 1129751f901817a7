/*
 * Glide module that sets Glide's cache sizes. The disk cache is a fixed-size cache in Glide's
 * photo cache directory. The memory cache and bitmap pool each get the smaller of Glide's computed
 * default and a fixed cap. No components are registered.
 */
package com.elvodex.android.images.glide;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class MyGlideModule implements GlideModule {

    /**
     * Sizes are in bytes: 20 * 1024 * 1024 = 20,971,520.
     */
    public static final int DISC_CACHE_SIZE = 20 * 1024 * 1024;
    public static final int LRU_CACHE_SIZE = 40 * 1024 * 1024;
    public static final int LRU_BITMAP_POOL_SIZE = 20 * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        builder.setDiskCache(new MyDiscCacheFactory(context));
        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();

        Log.i("GlideModule",
                "LruCacheSize = " + defaultMemoryCacheSize + ", LruBitmapPoolSize = " +
                        defaultBitmapPoolSize);

        // Caps the default. Example: a computed 60 MiB becomes 40 MiB, while a computed 25 MiB
        // stays 25 MiB.
        builder.setMemoryCache(new LruResourceCache(Math.min(defaultMemoryCacheSize, LRU_CACHE_SIZE)));

        builder.setBitmapPool(new LruBitmapPool(Math.min(defaultBitmapPoolSize, LRU_BITMAP_POOL_SIZE)));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }

    public static class MyDiscCacheFactory implements DiskCache.Factory {
        Context context;

        public MyDiscCacheFactory(Context context) {
            this.context = context;
        }

        @Override
        public DiskCache build() {
            DiskCache diskCache = DiskLruCacheWrapper.get(
                    Glide.getPhotoCacheDir(context), DISC_CACHE_SIZE);

            // The Context is released once the cache is built, so the factory no longer holds it.
            context = null;
            return diskCache;
        }
    }
}
