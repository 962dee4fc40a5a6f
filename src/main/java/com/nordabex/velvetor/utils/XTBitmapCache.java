/*
 * Keeps bitmaps in one process-wide LRU cache keyed by string, sized to an eighth of the maximum
 * heap and measured in kilobytes; null keys and bitmaps are ignored so they never reach LruCache.
 */
package com.nordabex.velvetor.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class XTBitmapCache {
    private static XTBitmapCache instance;
    private final LruCache<String, Bitmap> bitmapCache;

    private XTBitmapCache() {
        // Example: a 256 MB max heap gives 262144 KB and a 32768 KB cache; sizeOf also counts
        // kilobytes, so a 1920x1080 ARGB_8888 bitmap counts as 8100 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static XTBitmapCache getInstance() {
        XTBitmapCache service;
        if (instance == null) {
            synchronized (XTBitmapCache.class) {
                if (instance == null)
                    instance = new XTBitmapCache();
                service = instance;
            }
        }
        else
            service = instance;
        return service;
    }

    public void init() {
        getInstance();
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if(key == null || bitmap == null)
            return;
        bitmapCache.put(key, bitmap);
    }

    public void removeBitmap(String key) {
        if(key == null)
            return;
        bitmapCache.remove(key);
    }

    public Bitmap getBitmap(String key) {
        if(key == null)
            return null;
        return bitmapCache.get(key);
    }

    public void clearMemory() {
        bitmapCache.evictAll();
    }
}
