/*
 * Keeps one Volley request queue and one image loader for the whole app, built lazily the first
 * time getInstance() is called. The constructor runs init(), which creates the queue from the
 * application context and wires an image loader over it with a memory cache sized from the
 * device's memory class. Callers queue requests under an optional tag and later cancel every
 * request sharing that tag through cancelAll.
 */
package com.edu.school.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.edu.school.AnyvApplication;

public class RequestManager {
    private static RequestManager mInstance;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;

    public static RequestManager getInstance() {
        if (mInstance == null) {
            mInstance = new RequestManager();
        }

        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    /**
     * A null tag leaves the request untagged, so cancelAll(tag) with a non-null tag cannot reach
     * it.
     */
    public void addRequest(Request<?> request, Object tag) {
        if (tag != null) {
            request.setTag(tag);
        }

        mRequestQueue.add(request);
    }

    public void cancelAll(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader != null) {
            return mImageLoader;
        } else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }

    private RequestManager() {
        init();
    }

    @SuppressWarnings("deprecation")
	private void init() {
        Context context = AnyvApplication.getApplicationInstance();
        mRequestQueue = Volley.newRequestQueue(context);

        // Image cache takes an eighth of the app's memory class
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // With a memory class of 64 this gives 1024 * 1024 * 64 / 8 = 8,388,608.
        int cacheSize = 1024 * 1024 * memClass / 8;
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(cacheSize));
    }
}
