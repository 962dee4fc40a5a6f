/*
 * Receives Firebase Cloud Messaging pushes, shows a system notification for each one, and hands
 * the payload's badge, category and target on to app components. The UI registers a single push
 * listener and any number of fragment update listeners in static fields, and showNotification
 * caches the notification manager so clearFirebaseNotification can later cancel everything. An
 * upload-completed category is handled here by refreshing the ad and dropping its pending video
 * cache, and no listener is then told. Other pushes reach the update listeners only after the push
 * listener has been called. A new device token is posted only while a user id is known.
 */
package com.nordabex.velvetor.ui.login;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nordabex.velvetor.AdDetailUpdater;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.PushNotificationListener;
import com.nordabex.velvetor.ui.UpdateFragmentOnPushReceived;
import com.nordabex.velvetor.xtvideo.XTVideoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseInstanceService extends FirebaseMessagingService {

    /**
     * Intent extra keys that carry the push's category, badge and target into MainActivity when
     * the notification is tapped.
     */
    public static final String PUSH_NOTIFICATION_CATEGORY = FirebaseInstanceService.class.getSimpleName() + "__P_N_CTGR";
    public static final String PUSH_NOTIFICATION_BADGE = FirebaseInstanceService.class.getSimpleName() + "__P_N_BDG";
    public static final String PUSH_NOTIFICATION_TARGET = FirebaseInstanceService.class.getSimpleName() + "__P_N_TRGT";
    /**
     * Stays null until the first notification is shown in this process, so
     * clearFirebaseNotification does nothing before then.
     */
    private static NotificationManager notificationManager;
    static PushNotificationListener pushListener;
    /**
     * Copy-on-write lets a listener subscribe or unsubscribe while the loop in onMessageReceived
     * is running, since that loop walks a snapshot.
     */
    static List<UpdateFragmentOnPushReceived> updateListeners = new CopyOnWriteArrayList<>();

    public static void setPushListener(PushNotificationListener listener){
        pushListener = listener;
    }

    /**
     * Registering the same listener twice is ignored, so it is called once per push.
     */
    public static void subscribeForFragmentManagement(UpdateFragmentOnPushReceived listener){
        if(!updateListeners.contains(listener)){
            updateListeners.add(listener);
        }
    }

    public static void unsubscribeForFragmentManagement(UpdateFragmentOnPushReceived listener){
        updateListeners.remove(listener);
    }

    public static void clearFirebaseNotification(){
        if(notificationManager == null){
            return;
        }
        notificationManager.cancelAll();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The notification is posted for every message before any filtering, including
        // upload-completed messages and ones with missing fields.
        showNotification(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        if(data.containsKey("category") && data.get("category").equals("cloudinary_ad_video_upload_completed") && data.containsKey("target")){
            try {
                JSONObject json = new JSONObject(remoteMessage.getData().get("target"));
                // Both keys must be present and non-null; rif_ad is read as a string and parsed
                // into the numeric ad id.
                if(!json.isNull("video_pending_upload_uuid") && !json.isNull("rif_ad")) {
                    String uuid = json.getString("video_pending_upload_uuid");
                    String rifAd = json.getString("rif_ad");
                    long adId = Long.parseLong(rifAd);
                    AdDetailUpdater.getInstance().updateRefreshAd(null, adId);
                    XTVideoManager.removePendingVideoCache(Long.parseLong(rifAd), uuid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        String badge = data.get("badge");
        String category = data.get("category");
        String target = data.get("target");
        // All three fields must be non-empty, or no listener hears about the push.
        if(badge == null || badge.length() == 0 || category == null || category.length() == 0 || target == null || target.length() == 0){
            return;
        }
        // Without a push listener the method returns here, so the fragment update listeners are
        // skipped as well.
        if(pushListener != null){
            pushListener.onPushReceived(badge, category, target);
        }else {
            return;
        }
        if(updateListeners != null && updateListeners.size() > 0){
            for(UpdateFragmentOnPushReceived listener : updateListeners){
                listener.handleFragmentOnPushNotificationReceived(badge, category, target);
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String deviceToken) {
        super.onNewToken(deviceToken);
        // Before a user id exists the token is not sent from here.
        if(Client.getInstance().getUserId() != null){
            Client.getInstance().postDeviceDataWithToken(deviceToken);
        }
    }

    private void showNotification(RemoteMessage remoteMessage){
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("body");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        FirebaseInstanceService.notificationManager = notificationManager;
        // Notification channels exist only from Android O; the builder below uses this same
        // channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.nordabex.velvetor";
            NotificationChannel notificationChannel = new NotificationChannel(channelId,"Notification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Velvetor Channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setVibrationPattern(new long[]{0,1000,500,1000});
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"com.nordabex.velvetor");
        builder.setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_ALL)
        .setWhen(System.currentTimeMillis())
        .setSmallIcon(R.drawable.logo)
        .setContentTitle(title)
        .setContentText(message)
        .setContentInfo("Info");
        // Only null values are checked here, so empty strings still produce a tap intent carrying
        // empty extras.
        if(remoteMessage.getData().get("category") != null && remoteMessage.getData().get("badge") != null && remoteMessage.getData().get("target") != null){
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(PUSH_NOTIFICATION_CATEGORY, remoteMessage.getData().get("category"));
            intent.putExtra(PUSH_NOTIFICATION_BADGE, remoteMessage.getData().get("badge"));
            intent.putExtra(PUSH_NOTIFICATION_TARGET, remoteMessage.getData().get("target"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1410, so a
            // tap delivers the newest push's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1410, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        if(remoteMessage.getData().get("badge") != null){
            // A badge that is not a decimal integer string sets no number.
            try {
                builder.setNumber(Integer.valueOf(Objects.requireNonNull(remoteMessage.getData().get("badge"))));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Every push uses the fixed id 1410, so each new notification replaces the previous one
        // instead of stacking.
        notificationManager.notify(1410, builder.build());
    }
}
