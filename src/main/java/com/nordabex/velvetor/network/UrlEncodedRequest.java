/*
 * Volley request with a form URL-encoded UTF-8 body type and version header 90, which replaces its
 * parent's retry policy with its own.
 */
package com.nordabex.velvetor.network;

import com.android.volley.DefaultRetryPolicy;

/**
 * Class that extends {@link VelveTorRequest} to implement the application/x-www-form-urlencoded;
 * charset=UTF-8 request
 */
public class UrlEncodedRequest extends VelveTorRequest {

    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    UrlEncodedRequest(int method, String url, String token, ClientCallback callback) {
        super(method, url, token, callback, String.valueOf(90));

        // 10 second timeout and zero retries, so a failed form request reaches the error callback
        // after its first attempt.
        setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }
}
