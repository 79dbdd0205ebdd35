package com.eldevex.envy.contacts;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory cache of contact photos, keyed by photo id. It holds up to an eighth of the app's
 * memory and drops the least recently used photos first.
 */
public enum ImageCache {
    INSTANCE;

    private final LruCache<String, Bitmap> mMemoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes are counted in kilobytes
                    return bitmap.getByteCount() / 1024;
                }
            };

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }
}
