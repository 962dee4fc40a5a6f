package com.nordabex.velvetor.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base class for all the callbacks of the network client.
 */
abstract class ClientCallback implements Response.Listener<String>, Response.ErrorListener {
    @Override
    public void onResponse(final String response) {
        // An empty body counts as success with an empty object.
        if (response != null && response.length() == 0) {
            onSuccess(new JSONObject());
            return;
        }
        try {
            final JSONTokener t = new JSONTokener(response);
            final Object r = t.nextValue();
            // A top-level array is wrapped under "__d__" so onSuccess always gets an object;
            // getJSONArray reads it back. Any other top-level value, such as a bare string or
            // number, invokes neither callback.
            if (r instanceof JSONObject) {
                onSuccess((JSONObject) r);
            }
            else if (r instanceof JSONArray) {
                final JSONObject o = new JSONObject();
                o.put("__d__", r);
                onSuccess(o);
            }
        }
        catch (final JSONException ex) {
            // Malformed JSON goes to onError with a default error whose status is -1.
            ex.printStackTrace();
            onError(new NetworkError());
        }
    }


    /**
     * Tries to extract and return a JSONArray from the response's __d__ parameter.
     * @param response typically a successful response from the server.
     * @return the JSONArray or null if no such field is found.
     */
    protected JSONArray getJSONArray(final JSONObject response) {
        // Null when the response is null, lacks "__d__", or "__d__" is not an array.
        if (response != null && response.has("__d__")) {
            try {
                return response.getJSONArray("__d__");
            }
            catch (final JSONException ex) {
                ex.printStackTrace();
            }
        }
        //Otherwise...
        return null;
    }


    @Override
    public void onErrorResponse(final VolleyError error) {
        final NetworkError er = new NetworkError(error);
        // -1 when the body could not be parsed, 0 when the JSON body had no "code".
        int internalCode = er.getInternalCode();

        /* FOOTNOTE
        * If an error is returned by the server with an internal code different than 100 (CLIENT_UNSUPPORTED_VERSION),
        * then it's deemed an expected or standard error, and the #onError callback is invoked. Otherwise, a dialog
        * is created and no callbacks are invoked.
        */
        if (internalCode != 100) {
            onError(er);
        }

    }

    public abstract void onError(NetworkError error);

    public abstract void onSuccess(final JSONObject response);
}
