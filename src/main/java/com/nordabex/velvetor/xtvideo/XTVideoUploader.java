/*
 * Uploads a local video to Cloudinary in two stages: first it asks the app's backend for a
 * signature for the ad and preset, then on success it configures the Cloudinary MediaManager and
 * dispatches a signed video upload. A single listener hears when the signature arrives and when
 * the upload succeeds or fails. A failed signature request, an unresolvable content uri or an
 * upload error all end in onErrorVideoUpload. getPreset chooses the preset from a decoded frame's
 * size, and a private helper turns content uris into file paths.
 */
package com.nordabex.velvetor.xtvideo;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.cloudinary.android.MediaManager;
import com.cloudinary.android.callback.ErrorInfo;
import com.cloudinary.android.callback.UploadCallback;
import com.cloudinary.android.signed.Signature;
import com.cloudinary.android.signed.SignatureProvider;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.CloudinarySignature;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class XTVideoUploader {

    /**
     * onSignatureCreated fires before the upload starts; onSuccessVideoUpload or
     * onErrorVideoUpload report how it ended.
     */
    interface OnVideoUploadListener {
        void onSignatureCreated(XTVideo video, long adId, CloudinarySignature signature);

        void onSuccessVideoUpload();

        void onErrorVideoUpload();
    }

    /**
     * Optional; every call site checks it for null, so uploads work with no listener set.
     */
    private OnVideoUploadListener signatureCreatedListener;

    public void setSignatureCreatedListener(OnVideoUploadListener listener) {
        signatureCreatedListener = listener;
    }

    /**
     * If the signature request fails, nothing is uploaded. The failure is logged and reported to
     * the listener as an upload error.
     */
    public void uploadVideo(XTVideo video, long adId, XTCloudinaryPreset xtCloudinaryPreset) {
        Client.getInstance().createCloudinarySignature(adId, xtCloudinaryPreset, new NetworkCallback<CloudinarySignature>() {
            @Override
            public void onSuccess(CloudinarySignature result) {
                // The listener gets the signature before MediaManager is set up, so it sees it
                // even if the upload later fails.
                if (signatureCreatedListener != null) {
                    signatureCreatedListener.onSignatureCreated(video, adId, result);
                }

                // cloud_name must be present in the manifest metadata or requireNonNull throws;
                // upload_prefix may be null.
                Map<String, String> config = new HashMap<>();
                config.put("cloud_name", Objects.requireNonNull(VelveTorApplication.getApplicationMetadata().getString("CLOUDINARY_CLOUD_NAME")));
                config.put("upload_prefix", VelveTorApplication.getApplicationMetadata().getString("CLOUDINARY_UPLOAD_PREFIX"));

                result.getSignature();

                try {
                    // Init is attempted on every successful signature; an IllegalStateException
                    // from it is swallowed so the upload below still goes through
                    // MediaManager.get().
                    MediaManager.init(VelveTorApplication.getAppContext(), new SignatureProvider() {
                        @Override
                        public Signature provideSignature(Map options) {
                            // Builds the signature from the options it is handed plus the API key
                            // from the manifest; the timestamp option must be a boxed long for the
                            // cast to succeed.
                            String signature = (String) options.get("signature");
                            String apiKey = Objects.requireNonNull(VelveTorApplication.getApplicationMetadata().getString("CLOUDINARY_API_KEY"));
                            long timeStamp = (long) options.get("timestamp");
                            return new Signature(signature, apiKey, timeStamp);

                        }

                        @Override
                        public String getName() {
                            return "VelvetorVideo";
                        }
                    }, config);
                } catch (IllegalStateException exception) {
                    //NO OP
                }

                String videoLink;

                // Content uris are resolved to a file path through MediaStore, while any other
                // source, such as a plain file path, is uploaded as given.
                if ( video.getSource().startsWith("content")) {
                     videoLink = getVideoPathFromContentUri(Uri.parse(video.getSource()));
                } else {
                    videoLink = video.getSource();
                }
                // A content uri with no file path behind it cannot be uploaded.
                if (videoLink == null) {
                    if (signatureCreatedListener != null) signatureCreatedListener.onErrorVideoUpload();
                    return;
                }

                   // The signed options pass the backend's timestamp and signature, the preset's
                   // enum name and the video resource type. Only success and error reach the
                   // listener, while start, progress and reschedule are ignored.
                   MediaManager.get().upload(videoLink)
                           .option("notification_url", result.getNotificationUrl())
                           .option("upload_preset", xtCloudinaryPreset.name() )
                           .option("resource_type", "video" )
                           .option("timestamp", result.getStartTimestamp())
                           .option("signature", result.getSignature())
                           .callback(new UploadCallback() {
                               @Override
                               public void onStart(String requestId) {

                               }

                               @Override
                               public void onProgress(String requestId, long bytes, long totalBytes) {

                               }

                               @Override
                               public void onSuccess(String requestId, Map resultData) {
                                   if (signatureCreatedListener != null ){
                                       signatureCreatedListener.onSuccessVideoUpload();
                                   }
                               }

                               @Override
                               public void onError(String requestId, ErrorInfo error) {
                                   if (signatureCreatedListener != null ){
                                       signatureCreatedListener.onErrorVideoUpload();
                                   }
                               }

                               @Override
                               public void onReschedule(String requestId, ErrorInfo error) {

                               }
                           }).dispatch();
                }

            @Override
            public void onFailure(NetworkError err) {
                    Log.e(getClass().getSimpleName(), "Creating Video Signature failed");
                    if (signatureCreatedListener != null) signatureCreatedListener.onErrorVideoUpload();
            }
        });
    }

    /**
     * Picks a preset from the width and height of a frame read from the video, or returns null
     * when the video cannot be opened (gone, or no longer readable) or no frame of it can be
     * decoded.
     */
    public XTCloudinaryPreset getPreset(Uri videoUri){
       final  MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
        retriever.setDataSource(VelveTorApplication.getAppContext(), videoUri);

        // With no time given, the retriever picks a frame itself; its bitmap width and height
        // stand in for the video's resolution, for example 1920 by 1080.
        android.graphics.Bitmap bitmap=retriever.getFrameAtTime();
        if (bitmap == null) return null;

        return XTCloudinaryPreset.presetForVideo(bitmap.getWidth(), bitmap.getHeight());
        } catch (IllegalArgumentException | SecurityException exception) {
            return null;
        } finally {
            try {
                // Runs on every path, including the early null return, so the retriever's native
                // resources are freed; a failure while releasing is ignored.
                retriever.release();
            } catch (Exception exception) {
                //NO OP
            }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no rows. The cursor
     * is closed on every path.
     */
    private String getVideoPathFromContentUri(Uri contentUri) {
        // Only the DATA column, the file path on disk, is requested.
        String[] projection = { MediaStore.Video.Media.DATA };
        Cursor cursor = VelveTorApplication.getAppContext().getContentResolver().query(contentUri, projection, null, null, null);

        if (cursor == null) {
            return null;
        } else {
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                // Throws IllegalArgumentException if the provider leaves out DATA; the finally
                // block still closes the cursor.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                return cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
        }
    }

}
