/*
 * Supplies Picasso's image downloads. load runs each request synchronously on a new OkHttpClient
 * and returns its Response, and shutdown has nothing to release. The constructor requires a
 * non-null Volley RequestQueue and keeps it. The nested ImageRequest is a Volley request that
 * turns a response body into an InputStream and records the status and length it received.
 */
package com.nordabex.velvetor.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.squareup.picasso.Downloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VolleyPicassoDownloader implements Downloader {

    private final RequestQueue mRequestQueue;

    VolleyPicassoDownloader(final RequestQueue requestQueue) {
        if (requestQueue == null) {
            throw new IllegalArgumentException("RequestQueue must not be null");
        }

        mRequestQueue = requestQueue;
    }

    @Override
    public Response load(Request request) throws IOException {
        // A new client per call means images share no connection pool or cache;
        // newBuilder().build() passes on a copy of Picasso's request.
        return new OkHttpClient().newCall(request.newBuilder().build()).execute();
    }

    @Override
    public void shutdown() {
        //NOP
    }

    private static final class ImageRequest extends com.android.volley.Request<InputStream> {

        private com.android.volley.Response.Listener<InputStream> mListener;
        private final Object mLock = new Object(); // lock guarding mListener
        private long mContentLenght;
        private int mResponseStatus;
        private boolean resolved = false;

        ImageRequest(int method, String url, com.android.volley.Response.Listener<InputStream> listener,
                     com.android.volley.Response.ErrorListener errorListener) {
            super(method, url, errorListener);

            mListener = listener;
        }

        @Override
        protected com.android.volley.Response<InputStream> parseNetworkResponse(NetworkResponse response) {
            // Set first so the getStatus call just below does not throw.
            resolved = true;
            mResponseStatus = response.statusCode;

            // Any status of 300 or above, for example 301 or 404, becomes a ParseError instead of
            // a stream.
            if (getStatus() >= 300) {
                return com.android.volley.Response.error(new ParseError(response));
            }

            // The whole body is already in memory, and its byte count becomes the content length.
            byte[] data = response.data;
            mContentLenght = data.length;

            return com.android.volley.Response.success(
                    new ByteArrayInputStream(data),
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(InputStream response) {
            com.android.volley.Response.Listener<InputStream> listener;
            // The listener is read under the lock but called outside it, so a slow listener does
            // not hold the lock.
            synchronized (mLock) {
                listener = mListener;
            }
            if (listener != null) {
                listener.onResponse(response);
            }
        }

        /**
         * Both getters work only after parseNetworkResponse has run; before that they throw
         * IllegalStateException.
         */
        long getContentLenght() {
            if (!resolved) {
                throw new IllegalStateException("Request hasn't been resolved yet");
            }

            return mContentLenght;
        }

        int getStatus() {
            if (!resolved) {
                throw new IllegalStateException("Request hasn't been resolved yet");
            }
            return mResponseStatus;
        }
    }
}
