/*
 * Turns upload broadcasts into callbacks. Each intent carries a request kind, a result and a
 * payload in its extras. A failure result goes to the failure callback whatever the request kind,
 * while successes go to the gallery or ad callback. Any callback may be null, and its events are
 * then dropped.
 */
package com.nordabex.velvetor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageGallery;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadReceiver extends BroadcastReceiver {
    private final GalleryUploadCallback mGalleryCallback;
    private final AdUploadCallback mAdCallback;
    private final UploadFailureCallback mFailedCallback;

    public UploadReceiver(final AdUploadCallback adCallback, final GalleryUploadCallback galleryCallback, final UploadFailureCallback failureCallback) {
        mFailedCallback = failureCallback;
        mGalleryCallback = galleryCallback;
        mAdCallback = adCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both extras default to -1 when absent.
        final int request = intent.getIntExtra("__request", -1);
        final int result = intent.getIntExtra("__result", -1);

        //A missing result means the upload failed.
        if (result == UploadService.RESULT_FAILURE && mFailedCallback != null) {
            final String errorMsg = intent.getStringExtra("__payload");
            final int errorCode = intent.getIntExtra("__failure_code", -1);
            mFailedCallback.onFailure(errorCode, errorMsg);
            return; //We end here
        }

        // A failure with no failure callback arrives here, matches no success branch, and is
        // dropped.
        switch (request) {
            // SERVICE_CREATE_GALLERY delivers an uploaded gallery image. Any result other than
            // RESULT_SUCCESS is ignored.
            case UploadService.SERVICE_CREATE_GALLERY:
                if (result == UploadService.RESULT_SUCCESS && mGalleryCallback != null) {
                    final XTImageGallery gallery = intent.getParcelableExtra("__payload");
                    // The gallery position is -1 when the sender gives no index.
                    final int index = intent.getIntExtra("__index", -1);
                    mGalleryCallback.onImageUploaded(gallery, index);
                }
                break;
            // SERVICE_CREATE_AD delivers an uploaded ad as a JSON string.
            case UploadService.SERVICE_CREATE_AD:
                if (result == UploadService.RESULT_SUCCESS && mAdCallback != null) {
                    final String adData = intent.getStringExtra("__payload");
                    try {
                        // The ad arrives as JSON text. A parse error is reported to the failure
                        // callback with code -1 and the exception's message.
                        final JSONObject o = new JSONObject(adData);
                        // __up_gallery defaults to true when the extra is missing.
                        mAdCallback.onAdUploaded(new XTAd(o), intent.getBooleanExtra("__up_gallery", true));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        if (mFailedCallback != null) {
                            mFailedCallback.onFailure(-1, e.getMessage());
                        }
                    }
                }
                break;
            // Unknown request kinds are ignored.
            default:
                //Do nothing
        }
    }

    /**
     * Receives the uploaded image and its gallery position, as sent in __index.
     */
    public interface GalleryUploadCallback {
        void onImageUploaded(final XTImageGallery gallery, int galleryPosition);
    }

    public interface AdUploadCallback {
        void onAdUploaded(final XTAd ad, boolean hasSpecificGalleryDm);
    }

    public interface UploadFailureCallback {
        void onFailure(int errorCode, String errorMessage);
    }

}
