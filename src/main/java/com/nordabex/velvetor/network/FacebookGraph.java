package com.nordabex.velvetor.network;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.nordabex.velvetor.application.VelveTorApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Facebook Graph address, from the manifest's meta-data FACEBOOK_GRAPH_URL as BASE_URL is, in
 * place of the SDK's own graph.facebook.com.
 */
public final class FacebookGraph {

    private final static String _graphUrl = VelveTorApplication.getApplicationMetadata().getString("FACEBOOK_GRAPH_URL");

    private FacebookGraph() {
    }

    /** A path under the Graph address, e.g. url("42/picture"). */
    public static String url(String path) {
        return _graphUrl + path;
    }

    /**
     * Sends the request the SDK built (path, version, parameters, access token) to the Graph
     * address; the SDK reads the answer and calls the request's callback as executeAsync does.
     */
    public static void executeAsync(GraphRequest request) {
        try {
            URL sdkUrl = GraphRequest.toHttpConnection(request).getURL();
            URL url = new URL(url(sdkUrl.getFile().substring(1)));
            GraphRequest.executeConnectionAsync((HttpURLConnection) url.openConnection(), new GraphRequestBatch(request));
        } catch (IOException e) {
            throw new IllegalStateException("FACEBOOK_GRAPH_URL", e);
        }
    }
}
