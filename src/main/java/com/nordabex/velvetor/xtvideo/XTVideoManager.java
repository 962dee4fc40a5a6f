/*
 * Syncs an ad's videos with the server on a background thread. It diffs the edited list against
 * the initial one, deletes removed videos, links newly added videos already on the server, and
 * creates new ones, either by posting a YouTube or Vimeo URL or by uploading through
 * XTVideoUploader. Each network call runs on its own thread while the caller waits on a semaphore,
 * so the calls happen one at a time in that order. Shared hasFailed and isPendingUpload flags
 * decide whether a completion notification appears, and started uploads are cached in shared
 * preferences.
 */
package com.nordabex.velvetor.xtvideo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.nordabex.velvetor.AdDetailUpdater;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.CloudinarySignature;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class XTVideoManager implements XTVideoUploader.OnVideoUploadListener {
    private final int VIDEO_NOTIFICATION_ID = 1013;
    /**
     * Set when a Cloudinary upload starts; the uploader's callbacks then report that outcome.
     */
    private boolean isPendingUpload = false;
    /**
     * Written by failing network callbacks on other threads; reset at the start of each
     * updateAdVideos run and read at its end.
     */
    private boolean hasFailed = false;

    public void updateAdVideos(Long adId, List<XTVideo> mediaList, List<XTVideo> initialMediaList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                hasFailed = false;
                List<XTVideo> videosToRemove = new ArrayList<>();
                List<XTVideo> videosToLink = new ArrayList<>();
                List<XTVideo> videosToUpload = new ArrayList<>();

                // Differences rely on XTVideo.equals: removed is initial minus current, and added
                // is current minus initial. Added videos with a positive id already exist on the
                // server and only need linking; those with id 0 or less must be uploaded. Example:
                // initial {A 5, B 7} and current {B 7, C 9, D 0} removes A, links C and uploads D.
                videosToRemove.addAll(initialMediaList);
                videosToRemove.removeAll(mediaList);
                videosToLink.addAll(mediaList);
                videosToLink.removeAll(initialMediaList);
                videosToUpload.addAll(videosToLink);

                List<XTVideo> filtered = new ArrayList<>();
                for (XTVideo v : videosToLink) {
                    if (v.getId() > 0) filtered.add(v);
                }

                videosToLink = filtered;

                filtered = new ArrayList<>();

                for (XTVideo v : videosToUpload) {
                    if (v.getId() <= 0) {
                        filtered.add(v);
                    }
                }

                videosToUpload = filtered;

                // Deletion callbacks refresh the ad only when nothing is linked or uploaded
                // afterwards, since link and insert successes refresh it themselves.
                boolean shouldRefreshAd = videosToRemove.size() > 0 && videosToLink.size() == 0 && videosToUpload.size() == 0;

                // With no change there are no network calls and no notification.
                if (videosToLink.size() == 0 && videosToRemove.size() == 0 && videosToUpload.size() == 0) {
                    return;
                }

                deleteVideos(videosToRemove, adId, shouldRefreshAd);
                linkVideos(videosToLink, adId);
                insertVideos(videosToUpload, adId);

                // Completion is announced only if no call failed and no Cloudinary upload was
                // started, since uploads report through onSuccessVideoUpload or
                // onErrorVideoUpload.
                if(!isPendingUpload && !hasFailed) showNotification(VelveTorApplication.getAppContext().getResources().getString(R.string.sell_XTAd_gallery_notification_title), VelveTorApplication.getAppContext().getResources().getString(R.string.upload_videos_notification_completed));
            }
        }).start();
    }

    private void deleteVideos(List<XTVideo> videosToRemove, long adId, boolean shouldRefreshAd) {
        if (videosToRemove.size() == 0) return;

        for (XTVideo v: videosToRemove) {
            // Zero permits, so acquire blocks until a callback releases, running the deletions one
            // after another.
            Semaphore semaphore = new Semaphore(0);
            Thread t = new Thread(() -> Client.getInstance().removeVideo(adId, v.getId(), new NetworkCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // Released before the refresh, so the next deletion need not wait for it.
                    semaphore.release();
                    if (shouldRefreshAd) AdDetailUpdater.getInstance().updateRefreshAd(null, adId);
                }

                @Override
                public void onFailure(NetworkError err) {
                    hasFailed = true;
                    semaphore.release();
                    showNotification(VelveTorApplication.getAppContext().getResources().getString(R.string.sell_XTAd_gallery_notification_title), VelveTorApplication.getAppContext().getResources().getString(R.string.upload_video_notification_failed));
                }
            }));

            try {
                t.start();
                // On interruption the trace is printed and the loop moves to the next video
                // without waiting.
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Links videos already on the server, one at a time, using the same semaphore handshake; each
     * success refreshes the ad.
     */
    private void linkVideos(List<XTVideo> videosToInsert, long adId) {
        if(videosToInsert.size() == 0) return;

        for(XTVideo v: videosToInsert) {
            Semaphore semaphore = new Semaphore(0);
            Thread t = new Thread(() -> Client.getInstance().linkVideo(adId, v.getId(), new NetworkCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    semaphore.release();
                    AdDetailUpdater.getInstance().updateRefreshAd(null, adId);
                }

                @Override
                public void onFailure(NetworkError err) {
                    hasFailed = true;
                    semaphore.release();
                    showNotification(VelveTorApplication.getAppContext().getResources().getString(R.string.sell_XTAd_gallery_notification_title), VelveTorApplication.getAppContext().getResources().getString(R.string.upload_video_notification_failed));
                }
            }));

            try {
                t.start();
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void insertVideos(List<XTVideo> videosToUpload, long adId) {
        if (videosToUpload.size() == 0) return;

        for(XTVideo v: videosToUpload) {
            // YouTube and Vimeo entries are registered by URL and awaited; Cloudinary entries
            // start an upload. Types without a case are skipped.
            switch (v.getVideoSourceType()) {
                case Vimeo:
                case Youtube:
                    insertExternalVideo(v, adId);
                    break;
                case Cloudinary:
                    isPendingUpload = true;
                    insertInternalVideo(v, adId);
                    break;
            }
        }
    }

    /**
     * The manager registers itself as listener so that onSignatureCreated can record the pending
     * upload.
     */
    private void insertInternalVideo(XTVideo video, long adId) {
        XTVideoUploader uploader = new XTVideoUploader();
        XTCloudinaryPreset preset = uploader.getPreset(Uri.parse(video.getSource()));
        // A video with no frame the device can decode has no preset and cannot be uploaded.
        if (preset == null) {
            onErrorVideoUpload();
            return;
        }
        uploader.setSignatureCreatedListener(this);
        uploader.uploadVideo(video, adId, preset);
    }

    /**
     * Sends the source type and URL to the server, then blocks until a callback releases the
     * semaphore.
     */
    private void insertExternalVideo(XTVideo video, long adId) {
        Semaphore semaphore;
        Thread t;

        semaphore = new Semaphore(0);
        t = new Thread(() -> Client.getInstance().insertVideo(adId, video.getVideoSourceType(), video.getSource(), new NetworkCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                semaphore.release();
                AdDetailUpdater.getInstance().updateRefreshAd(null, adId);
            }

            @Override
            public void onFailure(NetworkError err) {
                hasFailed = true;
                semaphore.release();
                showNotification(VelveTorApplication.getAppContext().getResources().getString(R.string.sell_XTAd_gallery_notification_title), VelveTorApplication.getAppContext().getResources().getString(R.string.upload_video_notification_failed));
            }
        }));

        try {
            t.start();
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android O and later a channel must exist before posting; re-creating an existing channel
     * id keeps its importance. The fixed notification id 1001 makes each message replace the
     * previous one.
     */
    private void showNotification(String title, String text) {
        NotificationManager notificationManager =(NotificationManager)VelveTorApplication.getAppContext().getSystemService(Service.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "Notification";// The user-visible name of the channel.
            String Description = "Velvetor Channel";// The user-visible description of the channel.

            int importance = NotificationManager.IMPORTANCE_MIN;

            NotificationChannel mChannel = new NotificationChannel("com.nordabex.velvetor", name, importance);

            mChannel.setDescription(Description);
            mChannel.enableLights(true);

            mChannel.setLightColor(Color.GREEN);

            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(VelveTorApplication.getAppContext(), "com.nordabex.velvetor");

        builder.setAutoCancel(true).setSmallIcon(R.drawable.logo).setContentTitle(title).setContentText(text);
        notificationManager.notify(1001, builder.build());
    }

    @Override
    public void onSignatureCreated(XTVideo toUpload, long adId, CloudinarySignature newSign) {
        makePendingVideoCache(toUpload, adId, newSign.getVideoPendingUploadUUID());
    }

    @Override
    public void onSuccessVideoUpload() {
        showNotification(VelveTorApplication.getAppContext().getResources().getString(R.string.sell_XTAd_gallery_notification_title), VelveTorApplication.getAppContext().getResources().getString(R.string.cloudinary_upload_success_and_waiting_for_elaboration));
    }

    @Override
    public void onErrorVideoUpload() {
        showNotification(VelveTorApplication.getAppContext().getResources().getString(R.string.sell_XTAd_gallery_notification_title), VelveTorApplication.getAppContext().getResources().getString(R.string.upload_video_notification_failed));
    }

    /**
     * Full keys append user id, ad id and upload UUID with no separator. For example, user 42, ad
     * 7 and UUID abc give video_cache427abc.
     */
    private static final String CACHE_VIDEO_PENDING_UUID_PREFERENCE_KEY = "video_cache";

    private void makePendingVideoCache(XTVideo video, long adId, String videoPendingUploadUUID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VelveTorApplication.getAppContext());
        prefs.edit().putString(CACHE_VIDEO_PENDING_UUID_PREFERENCE_KEY + Client.getInstance().getUserId() + adId + videoPendingUploadUUID, video.getSource()).apply();
    }

    /**
     * Removes the entry that makePendingVideoCache wrote for this ad and UUID; a missing key
     * leaves prefs unchanged.
     */
    public static void removePendingVideoCache(long adId, String videoPendingUploadUUID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VelveTorApplication.getAppContext());
        prefs.edit().remove(CACHE_VIDEO_PENDING_UUID_PREFERENCE_KEY + Client.getInstance().getUserId() + adId + videoPendingUploadUUID).apply();
    }

    /**
     * adId is a String here, but concatenation makes "7" build the same key as the long 7 used
     * when saving. Returns null when nothing is cached.
     */
    public static String getPendingVideoCache(String adId, String videoPendingUploadUUID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VelveTorApplication.getAppContext());
        return prefs.getString(CACHE_VIDEO_PENDING_UUID_PREFERENCE_KEY + Client.getInstance().getUserId() + adId + videoPendingUploadUUID, null);
    }
}
