package com.velrero.util;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Hands the raw response to its listener and keeps every answer in Volley's cache: asked again
 * within SOFT_TTL it comes from the cache alone; later, from the cache first (networkTimeMs 0) and
 * then from the network.
 */
public class CacheRequest extends Request<NetworkResponse> {

    private static final long SOFT_TTL = 3 * 60 * 1000;
    private static final long TTL = 24 * 60 * 60 * 1000;
    private final Response.Listener<NetworkResponse> mListener;

    public CacheRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        long now = System.currentTimeMillis();
        cacheEntry.softTtl = now + SOFT_TTL;
        cacheEntry.ttl = now + TTL;
        return Response.success(response, cacheEntry);
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }
}
