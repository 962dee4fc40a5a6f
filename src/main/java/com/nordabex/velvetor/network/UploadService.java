/*
 * Runs ad and gallery uploads on the IntentService worker thread, one queued intent at a time, and
 * reports each outcome as a local broadcast on UPLOAD_RESULT_ACTION and often as a system
 * notification. A SERVICE_CREATE_AD intent is parsed into the ad, its tags, delivery method codes
 * and video lists, which are held in fields. uploadAd then posts the ad and, on success, attaches
 * videos, delivery methods and tags to the new ad id. Each SERVICE_CREATE_GALLERY intent uploads
 * one image. The imageCount and imageFailedCount counters stay on the service instance across
 * intents until they reach the expected total, and notifyEndingGalleryUpload then resets them.
 */
package com.nordabex.velvetor.network;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.nordabex.velvetor.AdDetailUpdater;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.JoinAdDeliveryMethod;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageGallery;
import com.nordabex.velvetor.model.XTTag;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.ui.sell.DeliveryMethodsUpdater;
import com.nordabex.velvetor.utils.SystemNotificationHelper;
import com.nordabex.velvetor.xtvideo.XTVideoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that define a service to upload the ad with images for sell
 */
public class UploadService extends IntentService {
    /**
     * Extra naming the operation an intent asks for, SERVICE_CREATE_AD or SERVICE_CREATE_GALLERY;
     * each result broadcast carries the same key, set to the operation it answers.
     */
    public static final String REQUEST_KEY = "__request";
    public static final String RESULT_KEY = "__result";
    public static final String RESULT_PAYLOAD_KEY = "__payload";
    /**
     * Holds the ad as a JSON string for SERVICE_CREATE_AD but the ad id as a long for
     * SERVICE_CREATE_GALLERY, so the sender must match the value type to the request.
     */
    public static final String AD_KEY = "__ad";
    public static final String GALLERY_INDEX = "__index";
    public static final String IMAGE_URI_KEY = "__img_uri";
    public static final String SLOT_LEFT_KEY = "__slots";
    public static final String BUY_SLOT_KEY = "__buy_slot";
    public static final String UPLOAD_RESULT_ACTION = "com.nordabex.velvetor.__uploaderService.RESULT";
    public static final String HAS_UPLOAD_GALLERY = "__up_gallery";
    /**
     * Expected number of images. For ad creation a value of 1 sets hasFinishTotalImages; for a
     * gallery upload it is the total that imageCount must reach.
     */
    public static final String IMAGES_COUNT = "__imgs_count";
    public static final String RESULT_FAILURE_CODE_KEY = "__failure_code";
    public static final String CHANNEL_ID = "com.nordabex.xtribeupload";
    public static final String DELIVERY_METHODS_TO_REMOVE_KEY = "__delivery_methods_codes_to_remove";
    public static final String DELIVERY_METHODS_TO_ADD_KEY = "__delivery_methods_codes_to_add";
    public static final String TAGS_AIDB = "__tags_already_in_db";
    public static final String CURRENT_VIDEOS = "__current_video";
    public static final String INITIAL_VIDEO = "__initial_video";
    public static final int SERVICE_CREATE_AD = 551;
    public static final int SERVICE_CREATE_GALLERY = 552;
    public static final int RESULT_FAILURE = -1;
    public static final int RESULT_SUCCESS = 1;
    public static final int UPLOAD_NOTIFICATION_ID = 1001;
    public static final int UPLOAD_GALLERY_NOTIFICATION_ID = 1002;
    /**
     * Videos the ad had before editing, handed to XTVideoManager together with videoList; only
     * refreshed when CURRENT_VIDEOS is sent.
     */
    private List<XTVideo> initialVideoList;
    /**
     * True when no further gallery images are awaited; it is set from IMAGES_COUNT for an ad
     * upload and set again when a gallery batch completes.
     */
    private boolean hasFinishTotalImages;
    /**
     * Default request value; it matches no switch case, so an intent without REQUEST_KEY does
     * nothing.
     */
    private static final int SERVICE_NONE = -1;
    /**
     * Total images in the current gallery batch; it becomes -1 if an intent leaves IMAGES_COUNT
     * out, and imageCount never equals -1.
     */
    private int imageGallerySize = 0;
    /**
     * Images finished in the current batch, whether they succeeded or failed; reset to 0 when the
     * batch ends.
     */
    private int imageCount = 0;
    private int imageFailedCount = 0;
    private List<String> deliveryMethodCodesToAdd;
    private List<XTTag> tagsArray;
    private List<XTVideo> videoList;


    public UploadService(String name) {
        super(name);

        hasFinishTotalImages = false;

        // With redelivery on, an intent whose onHandleIntent had not returned when the process
        // died is delivered again after a restart.
        setIntentRedelivery(true);
    }

    public UploadService() {
        this("com.nordabex.velvetor._uploaderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from API 26; earlier versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int request = intent.getIntExtra(REQUEST_KEY, SERVICE_NONE);
        boolean hasToBuySlot = intent.getBooleanExtra(BUY_SLOT_KEY, false);

        switch (request) {
            case SERVICE_CREATE_AD:
                try {
                    // Malformed JSON in the ad, tag or video extras jumps to the catch below,
                    // which only prints the trace, so no result broadcast or notification is sent
                    // for that intent.
                    JSONObject payload = new JSONObject(intent.getStringExtra(AD_KEY));
                    XTAd ad = new XTAd(payload);
                    Uri imgUri = intent.getParcelableExtra(IMAGE_URI_KEY);
                    String tagsJson = intent.getStringExtra(TAGS_AIDB);
                    JSONArray tagsJsonArray = new JSONArray(tagsJson);

                    // The tag list is rebuilt for every ad intent; uploadAd later sends only the
                    // tags marked TO_INSERT.
                    tagsArray = new ArrayList<>();

                    for (int i = 0; i < tagsJsonArray.length(); i++) {
                        tagsArray.add(new XTTag(tagsJsonArray.getJSONObject(i)));
                    }

                    if (ad.type == AdType.PRODUCT) {
                        //retirve delivery methods
                        String deliveryJson = intent.getStringExtra(DELIVERY_METHODS_TO_ADD_KEY);
                        // Codes are decoded from a JSON string array; for example, ["A","B"] gives
                        // a fixed-size list of two. Only product ads set this field.
                        deliveryMethodCodesToAdd = Arrays.asList(new Gson().fromJson(deliveryJson, String[].class));
                    }

                    // Cleared first so the videos of a previous intent are not attached to this
                    // ad; INITIAL_VIDEO is read only when CURRENT_VIDEOS is present.
                    videoList = null;
                    if (intent.getStringExtra(CURRENT_VIDEOS) != null) {
                        String currentVideoStringJson = intent.getStringExtra(CURRENT_VIDEOS);
                        JSONArray currentVideoJArray = new JSONArray(currentVideoStringJson);

                        videoList = new ArrayList<>(currentVideoJArray.length());

                        for (int i = 0; i < currentVideoJArray.length(); i++) {
                            videoList.add(new XTVideo(currentVideoJArray.getJSONObject(i)));
                        }

                        String initialVideoStringJson = intent.getStringExtra(INITIAL_VIDEO);
                        JSONArray initialVideoJArray = new JSONArray(initialVideoStringJson);

                        initialVideoList = new ArrayList<>(initialVideoJArray.length());

                        for (int i = 0; i < initialVideoJArray.length(); i++) {
                            initialVideoList.add(new XTVideo(initialVideoJArray.getJSONObject(i)));
                        }
                    }

                    //this indicates if you have to wait for upload gallery or ad data
                    hasFinishTotalImages = intent.getIntExtra(IMAGES_COUNT, -1) == 1;

                    // Example: IMAGES_COUNT 1 sets the flag to true, and the success broadcast
                    // then carries no HAS_UPLOAD_GALLERY extra; a count of 3, or no count, leaves
                    // it false and the broadcast has HAS_UPLOAD_GALLERY false.
                    uploadAd(ad, hasToBuySlot, imgUri);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case SERVICE_CREATE_GALLERY:
                // A gallery upload needs an existing ad id and a slot index; if either is missing
                // the method throws, which ends this intent with an exception instead of a
                // broadcast.
                long adId = intent.getLongExtra(AD_KEY, -1);
                if (adId == -1) {
                    throw new IllegalArgumentException("XTAd key must be sent");
                }

                Uri imgUri = intent.getParcelableExtra(IMAGE_URI_KEY);

                int idx = intent.getIntExtra(GALLERY_INDEX, -1);
                if (idx == -1) {
                    throw new IllegalArgumentException("Index must be specified");
                }

                // Overwritten by every gallery intent, so all images of one batch should carry the
                // same count.
                imageGallerySize = intent.getIntExtra(IMAGES_COUNT, -1);

                uploadGallery(adId, imgUri, idx);
                break;
        }
    }

    /**
     * Posts the ad through Client with its delivery codes, slot purchase flag and image URI. On
     * success it broadcasts the created ad as JSON and starts the follow-up calls that need its
     * server id; on failure it broadcasts the error and shows a notification whose text depends on
     * the HTTP status.
     */
    private void uploadAd(final XTAd ad, boolean buySlot, final Uri imgUri) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UploadService.this);

        // Built once here and used as the title of the failure notification.
        final String title = getString(R.string.sell_XTAd_ad_notification_title, ad.title);
        //generate ad
        Client.getInstance().createAd(ad, deliveryMethodCodesToAdd, buySlot, imgUri, new NetworkCallback<XTAd>() {
            @Override
            public void onSuccess(final XTAd result) {
                Intent localIntent = new Intent(UPLOAD_RESULT_ACTION);
                localIntent.putExtra(REQUEST_KEY, SERVICE_CREATE_AD);
                localIntent.putExtra(RESULT_KEY, RESULT_SUCCESS);
                localIntent.putExtra(RESULT_PAYLOAD_KEY, result.toJSON().toString());

                if (!hasFinishTotalImages) {
                    localIntent.putExtra(HAS_UPLOAD_GALLERY, false);
                }


                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(localIntent);

                //update video list from web server
                if (videoList != null && videoList.size() > 0) {
                    // Video sync runs only when at least one current video was sent; the manager
                    // gets the new ad id along with both the current and the initial lists.
                    XTVideoManager vm = new XTVideoManager();
                    vm.updateAdVideos(result.getId(), videoList, initialVideoList);
                }

                if (ad.type == AdType.PRODUCT) {

                    DeliveryMethodsUpdater updater = new DeliveryMethodsUpdater();

                    // Because of the break, at most one warning notification is shown however many
                    // entries are null, and the whole list, nulls included, still goes to
                    // AdDetailUpdater.
                    updater.addDeliveryMethodsInAd(result.getId(), deliveryMethodCodesToAdd, list -> {
                        for (JoinAdDeliveryMethod d : list) {
                            if (d == null) {
                                //a null entry means a delivery method could not be added
                                showNotification(
                                        VelveTorApplication.getAppContext().getResources()
                                                .getString(R.string.ad_creation_missing_dm_notification_title),
                                        VelveTorApplication.getAppContext().getResources()
                                                .getString(R.string.ad_creation_missing_dm_notification_body, ad.title)

                                );

                                break;
                            }
                        }

                        AdDetailUpdater.getInstance().updateSubscribersWithDeliveryMethods(result.getId(), list);

                        return null;
                    });

                }

                //add tags if they are not alredy in db
                if (tagsArray != null) {

                    for (final XTTag tag : tagsArray) {

                        // A non-zero id links an existing tag, while id 0 sends the tag text
                        // instead. Each call is independent and a failure is only logged, so a
                        // failed tag affects neither the ad nor the other tags.
                        if (tag.action == XTTag.TagAction.TO_INSERT) {
                            if (tag.id != 0) {
                                Client.getInstance().addTagByIdAd(result.getId(), tag.id, new NetworkCallback<XTTag>() {
                                    @Override
                                    public void onSuccess(XTTag result) {
                                        Log.i("TAG", "tag " + tag.value + " added");
                                    }

                                    @Override
                                    public void onFailure(NetworkError err) {
                                        Log.e("TAG", "tag " + tag.value + " not added, retrying " + err.getMessage());
                                    }
                                });

                            } else {
                                Client.getInstance().addTagByIdAd(result.getId(), tag.value, new NetworkCallback<XTTag>() {
                                    @Override
                                    public void onSuccess(XTTag result) {
                                        Log.i("TAG", "tag " + tag.value + " added");
                                    }

                                    @Override
                                    public void onFailure(NetworkError err) {
                                        Log.e("TAG", "tag " + tag.value + " not added " + err.getMessage());
                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                // Listeners get the internal code and the message from Client.matchError whichever
                // notification text is chosen below.
                Intent intent = new Intent(UPLOAD_RESULT_ACTION);
                intent.putExtra(REQUEST_KEY, SERVICE_CREATE_AD);
                intent.putExtra(RESULT_FAILURE_CODE_KEY, err.getInternalCode());
                intent.putExtra(RESULT_KEY, RESULT_FAILURE);
                intent.putExtra(RESULT_PAYLOAD_KEY, Client.matchError(UploadService.this, err));

                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);

                String text = "";
                // Example: status 400 with internal code 8008 shows code_8008, 2001 shows
                // code_2001, and any other code leaves the text empty; 422 shows err_image_size;
                // every other status uses Client.matchError.
                switch (err.getHttpStatus()) {
                    case 400:
                        if (err.getInternalCode() == 8008) {
                            text = getString(R.string.code_8008);
                        } else if (err.getInternalCode() == 2001) {
                            text = getString(R.string.code_2001);
                        }
                        break;
                    case 422:
                        text += getString(R.string.err_image_size);
                        break;
                    default:
                        text = Client.matchError(getApplicationContext(), err);
                }

                showNotification(title, text);
            }
        });
    }

    /**
     * Uploads one image to an existing ad and counts the result toward the batch; the notification
     * asking the user to wait for the other images is shown again for each image.
     */
    private void uploadGallery(long adId, Uri imgUri, final int idx) {
        showNotification(getString(R.string.sell_XTAd_gallery_notification_title), getString(R.string.ad_created_wait_other_images));
        Client.getInstance().uploadImageByIdAd(adId, imgUri, new NetworkCallback<XTImageGallery>() {
            @Override
            public void onSuccess(XTImageGallery result) {
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(UploadService.this);
                Intent intent = new Intent(UPLOAD_RESULT_ACTION);
                intent.putExtra(REQUEST_KEY, SERVICE_CREATE_GALLERY);
                intent.putExtra(RESULT_KEY, RESULT_SUCCESS);
                // A success carries the gallery item and its slot index; the failure broadcast
                // below has no index.
                intent.putExtra(RESULT_PAYLOAD_KEY, result);
                intent.putExtra(GALLERY_INDEX, idx);
                manager.sendBroadcast(intent);

                imageCount++;

                // Example: with IMAGES_COUNT 3, the third callback, success or failure, brings
                // imageCount to 3 and triggers the end notification.
                if ((imageCount == imageGallerySize)) {
                    //finished upload of images
                    notifyEndingGalleryUpload();
                }
            }

            @Override
            public void onFailure(NetworkError error) {
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(UploadService.this);
                Intent intent = new Intent(UPLOAD_RESULT_ACTION);
                intent.putExtra(REQUEST_KEY, SERVICE_CREATE_GALLERY);
                intent.putExtra(RESULT_KEY, RESULT_FAILURE);
                intent.putExtra(RESULT_PAYLOAD_KEY, Client.matchError(UploadService.this, error));
                manager.sendBroadcast(intent);

                // Failures count toward the total too, so a batch with failed images still ends.
                ++imageCount;
                ++imageFailedCount;

                if ((imageCount == imageGallerySize)) {
                    //finished upload of images
                    notifyEndingGalleryUpload();
                }
            }
        });
    }

    /**
     * Marks the batch done, shows one summary notification that includes the failure count when
     * there is one, and zeroes both counters so the next batch starts from 0; the failure count is
     * reset only after the message has used it.
     */
    private void notifyEndingGalleryUpload() {
        hasFinishTotalImages = true;
        imageCount = 0;

        //notify the end of upload
        if (imageFailedCount == 0) {
            showNotification(getString(R.string.sell_XTAd_gallery_notification_title), getString(R.string.images_uploaded));
        } else {
            showNotification(getString(R.string.sell_XTAd_gallery_notification_title), getString(R.string.images_uploaded_with_error, imageFailedCount));
        }
        imageFailedCount = 0;
    }

    /**
     * Delegates to SystemNotificationHelper; the ad, delivery method and gallery paths all call
     * it.
     */
    public void showNotification(String title, String notificationMessage) {
        SystemNotificationHelper.INSTANCE.showSimpleNotification(title, notificationMessage);
    }

}
