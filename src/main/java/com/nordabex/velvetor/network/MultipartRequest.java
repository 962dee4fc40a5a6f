/*
 * Sends files and text fields as a multipart/form-data body. getFiles supplies the file parts,
 * which are written first, and Volley's getParams supplies the text parts after them. The
 * per-instance boundary appears both in the content type header and between the parts. The body is
 * rebuilt on every getBody call, which reopens each file's stream.
 */
package com.nordabex.velvetor.network;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.nordabex.velvetor.utils.StringFormatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A multiparted request to the server.
 */
public class MultipartRequest extends VelveTorRequest {
    /**
     * Appending System.nanoTime gives requests created at different moments different boundaries;
     * the value stays fixed for the life of this request.
     */
    private final String mBoundary = "VELVETOR-CLIENT" + System.nanoTime();

    private static final String LINE_END = "\r\n";
    private static final String HYPHENS = "--" ;

    private final Context mContext;


    MultipartRequest(final Context context, int method, String url, String token, ClientCallback clientCallback) {
        super(method, url, token, clientCallback,String.valueOf(90));
        this.mContext = context.getApplicationContext();
        // Allows 25000 ms per attempt, with Volley's default retry count and backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    private byte[] buildBody() {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        try {
            Map<String, Uri> fp = getFiles();
            for (String k : fp.keySet()) {
                Uri uri = fp.get(k);

                //Fix missing filenames for ALL uris
                String fileName = null;
                // The file name is the Uri's last path segment, plus an extension when the
                // resolver reports a MIME type that MimeTypeMap knows. For example, .../images/42
                // with image/jpeg becomes 42.jpg, while an unknown type leaves 42.
                final String mType = mContext.getContentResolver().getType(uri);
                if (mType == null) {
                    fileName = uri.getLastPathSegment();
                }
                else {
                    final MimeTypeMap mime = MimeTypeMap.getSingleton();
                    final String ext = mime.getExtensionFromMimeType(mType);
                    fileName = ext == null ? uri.getLastPathSegment() : uri.getLastPathSegment() + "." + ext;
                }


                InputStream fileStream = mContext.getContentResolver().openInputStream(uri);

                try {
                    dos.writeBytes(HYPHENS + mBoundary + LINE_END);
                    // Each file part has only a content-disposition header and no Content-Type of
                    // its own, then the blank line that ends the part headers.
                    dos.writeBytes("content-disposition: form-data; name=\"" + k + "\"; filename=\"" + fileName + "\"" + LINE_END);
                    dos.writeBytes(LINE_END);

                    final byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fileStream.read(buffer)) > 0) {
                        dos.write(buffer, 0, len);
                    }
                } finally {
                    fileStream.close();
                }

                dos.writeBytes(LINE_END);
            }

            final Map<String, String> params = getParams();
            // Volley's Request.getParams returns null by default, and then no text parts are
            // written.
            if (params != null) {
                for (final String k : params.keySet()) {

                    final String v = params.get(k);
                    dos.writeBytes(HYPHENS + mBoundary + LINE_END);
                    dos.writeBytes("content-disposition: form-data; name=\"" + k + "\";" + LINE_END);
                    dos.writeBytes(LINE_END);
                    // writeBytes keeps only the low byte of each char of what convertStringToUTF8
                    // returns.
                    dos.writeBytes(StringFormatter.convertStringToUTF8(v));
                    dos.writeBytes(LINE_END);
                }
            }

            // The closing delimiter has two trailing hyphens to mark the end of the body.
            dos.writeBytes(HYPHENS + mBoundary + HYPHENS + LINE_END);
            dos.close();
        }
        catch (final IOException | AuthFailureError ex) {
            // On failure the request fails instead of sending a partial body.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return bos.toByteArray();
    }


    /**
     * Override to attach files, keyed by form field name; the default attaches none.
     */
    Map<String, Uri> getFiles() {
        return new HashMap<>();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return buildBody();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return super.getHeaders();
    }

}
