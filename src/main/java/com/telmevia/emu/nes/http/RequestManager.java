/*
 * Holds one static Volley request queue and one image loader, both created by init. The loader is
 * backed by an in-memory bitmap cache limited by bytes. Requests are queued under a caller's tag
 * so that cancelRequest can drop every request with that tag at once.
 */
package com.telmevia.emu.nes.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the whole app; init is called once by the Application.
 */
public class RequestManager {

    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    /**
     * Must run before any other method here, because each of them reads the fields set here; a
     * second call replaces both fields with new instances.
     */
    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache());
    }

    /**
     * The tag is set before the request is queued, because cancelAll matches requests by it; all
     * requests given an equal tag are cancelled together.
     */
    public static void startRequest(Request<?> request, Object tag) {
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    public static void cancelRequest(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        public BitmapCache() {
            // The limit is counted in bytes, 4 * 1024 * 1024 = 4194304, because sizeOf returns
            // each bitmap's byte count; a 512x512 ARGB_8888 bitmap takes 1048576 bytes, so four
            // such bitmaps fill the cache and a fifth evicts the least recently used one.
            super(4 * 1024 * 1024);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
