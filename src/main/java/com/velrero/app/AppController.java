/*
 * Application subclass that stores itself in a static field when created and owns one lazily built
 * Volley queue that every request passes through.
 */
package com.velrero.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Returns null until Application.onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // One queue for the whole app, with Volley's disk cache under the cache folder
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        // The shared tag lets all requests in the queue be cancelled together by that tag.
        req.setTag(TAG);
        mRequestQueue.add(req);
    }
}
