/*
 * Base Volley string request for this API. Caching is off, one callback object receives both
 * success and error, and each request sends version-control and language headers, plus Basic
 * authorization when a token is given.
 */
package com.nordabex.velvetor.network;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class that extends {@link StringRequest} to provide an abstract implementation for this network
 * requests
 */
public abstract class VelveTorRequest extends StringRequest {
    private final String mToken;
    private final String mVersion;

    public VelveTorRequest(int method, String url, String token, ClientCallback callback, String version) {
        super(method, url, callback, callback);
        setShouldCache(false);

        mToken = token;
        mVersion = version;

        // Default policy: 7.5 second timeout and one retry; a backoff multiplier of 1 doubles the
        // timeout to 15 seconds for that retry. Subclasses may replace this policy.
        super.setRetryPolicy(new DefaultRetryPolicy(7500, 1, 1f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // With no token, the request goes out unauthenticated and carries only the three shared
        // headers.
        if (mToken == null) {
            Map<String, String> unauthHeaders = new HashMap<>();
            unauthHeaders.put("Velvetor-Version-Control-Key", "ANDROID");
            unauthHeaders.put("Velvetor-Version-Control-Version", mVersion);
            // The language tag is built as language-country, for example en-US; when no country is
            // set it ends with a bare hyphen.
            unauthHeaders.put("Accept-Language", Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry() );

            return unauthHeaders;
        }

        // The token is the Basic username and the password is empty ("token:"), Base64-encoded
        // without line breaks.
        String auth = "Basic " + Base64.encodeToString((mToken + ":").getBytes(), Base64.NO_WRAP);

        Map<String, String> authHeaders = new HashMap<>();
        authHeaders.put("Authorization", auth);
        authHeaders.put("Velvetor-Version-Control-Key", "ANDROID");
        authHeaders.put("Velvetor-Version-Control-Version", mVersion);
        authHeaders.put("Accept-Language", Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry() );

        return authHeaders;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        return super.setRequestQueue(requestQueue);
    }
}
