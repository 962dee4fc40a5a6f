package com.nordabex.velvetor.xtvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.AdDetailUpdater;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.VideoRecorderFragment;
import com.nordabex.velvetor.model.CloudinarySignature;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.login.FirebaseInstanceService;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.firebase.messaging.RemoteMessage;
import com.torlevel.vd_trimmer.utils.TrimmerActivity;
import com.nordabex.velvetor.ui.sell.SellActivity;
import com.nordabex.velvetor.ui.sell.SellFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The videos of a store's ad, from the sell screen, against the backend stand-in and its stand-ins
 * of YouTube's data API, Vimeo's API and Cloudinary's upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SellVideosTest {

    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
        // ad pages of earlier tests stay subscribed to the ad updates the upload's push triggers
        if (AdDetailUpdater.subscribers != null) AdDetailUpdater.subscribers.clear();
    }

    /** The store negozio's sell screen for a new ad (only stores' ads have videos). */
    private static SellFragment sellAsStore() {
        Backend.signIn("negozio", "password2");
        SellActivity activity = Robolectric.buildActivity(SellActivity.class).setup().get();
        return (SellFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** The video row's add button shows (on an edit too, once the ad has loaded) and opens the previously used videos. */
    private static MyVideosFragment openMyVideos(SellFragment sell, FragmentManager fm) {
        RecyclerView videos = sell.requireView().findViewById(R.id.sell_video_recycler);
        Screens.rows(videos);
        View add = videos.getChildAt(0).findViewById(R.id.sell_video_add);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        return Screens.shown(fm, MyVideosFragment.class);
    }

    /** From the previously used videos: New video, then YouTube or Vimeo, then the link pasted in. */
    private static ThirdPartVideoWizard pasteLink(MyVideosFragment myVideos, FragmentManager fm, int service, String link) {
        myVideos.requireView().findViewById(R.id.previously_used_videos_new_video).performClick();
        Screens.shown(fm, VideoChoiceWizard.class).requireView().findViewById(service).performClick();
        ThirdPartVideoWizard wizard = Screens.shown(fm, ThirdPartVideoWizard.class);
        ((EditText) wizard.requireView().findViewById(R.id.tpv_input)).setText(link);
        return wizard;
    }

    /**
     * negozio's own ad opened from the explore list, left with back and opened again (so the tab's
     * back-stack ids no longer match positions), then its Edit: the sell screen in MainActivity.
     */
    private static SellFragment editOwnAd(String title) {
        MainActivity main = Screens.startSignedIn("negozio", "password2");
        RecyclerView list = Screens.exploreList(main);
        assertTrue(Screens.listShows(list, title));
        AdDetailFragment first = openFromList(main, list, title);
        main.onBackPressed();
        assertTrue(Backend.waitFor(() -> !first.isAdded()));
        AdDetailFragment detail = openFromList(main, list, title);
        View edit = detail.requireView().findViewById(R.id.XTAd_edit);
        assertTrue(Backend.waitFor(() -> Screens.field(detail, "mAd") != null));
        edit.performClick();
        SellFragment sell = Screens.shown(main.getActive().getChildFragmentManager(), SellFragment.class);
        assertTrue(Backend.waitFor(() -> Screens.field(sell, "initialVideos") != null));
        // a store's ad is saved with 40 characters of description at least (some seeded ones have fewer)
        ((TextView) sell.requireView().findViewById(R.id.sell_description)).append(" Spedizione in tutta Italia.");
        return sell;
    }

    private static AdDetailFragment openFromList(MainActivity main, RecyclerView list, String title) {
        RecyclerView ads = list.getChildAt(Screens.rowIndex(list, title)).findViewById(R.id.store_list_recycler);
        ads.getChildAt(Screens.rowIndex(ads, title)).performClick();
        return Screens.shown(main.getActive().getChildFragmentManager(), AdDetailFragment.class);
    }

    /** The ad's videos as the backend has them (JSON). */
    private static String videosOnBackend(long adId) {
        try {
            return new JSONObject(Backend.asUser("negozio", "password2", "GET", "ads/" + adId + "?expand=videos", null)).getJSONArray("videos").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<XTVideo> videosOf(SellFragment sell) {
        return ((SellVideoGalleryAdapter) Screens.field(sell, "videoGalleryAdapter")).getItems();
    }

    @Test
    public void youTubeAndVimeoLinksBecomeTheAdsVideoAndOtherLinksAreRefused() throws Exception {
        SellFragment sell = sellAsStore();
        FragmentManager fm = sell.getParentFragmentManager();

        ThirdPartVideoWizard youtube = pasteLink(openMyVideos(sell, fm), fm, R.id.youtube_video_container, "aBcDeFgHiJk");
        View add = youtube.requireView().findViewById(R.id.tpv_button_add);
        assertTrue(Backend.waitFor(add::isEnabled));
        add.performClick();
        assertTrue(Backend.waitFor(() -> videosOf(sell).size() == 1));
        assertEquals(XTVideo.VideoSourceType.Youtube, videosOf(sell).get(0).getVideoSourceType());
        assertEquals("aBcDeFgHiJk", videosOf(sell).get(0).getSource());

        // removed from the ad, its place offers the add button again
        RecyclerView row = sell.requireView().findViewById(R.id.sell_video_recycler);
        Screens.rows(row);
        row.getChildAt(0).findViewById(R.id.sell_video_delete).performClick();
        assertTrue(Backend.waitFor(() -> videosOf(sell).isEmpty()));

        // a YouTube link is no Vimeo video; a Vimeo video file link is
        ThirdPartVideoWizard vimeo = pasteLink(openMyVideos(sell, fm), fm, R.id.vimeo_video_container, "https://www.youtube.com/watch?v=aBcDeFgHiJk");
        TextView message = vimeo.requireView().findViewById(R.id.tpv_player_container_textview);
        assertTrue(Backend.waitFor(() -> message.getVisibility() == View.VISIBLE));
        assertEquals(vimeo.getString(R.string.vc_resource_is_not_valid_message), message.getText().toString());
        add = vimeo.requireView().findViewById(R.id.tpv_button_add);
        assertFalse(add.isEnabled());
        String link = "https://vimeo.com@localhost:" + videoHost().getLocalPort() + "/external/76979871.hd.mp4";
        ((EditText) vimeo.requireView().findViewById(R.id.tpv_input)).setText("");
        ((EditText) vimeo.requireView().findViewById(R.id.tpv_input)).setText(link);
        assertTrue(Backend.waitFor(add::isEnabled));
        add.performClick();
        assertTrue(Backend.waitFor(() -> videosOf(sell).size() == 1));
        assertEquals(XTVideo.VideoSourceType.Vimeo, videosOf(sell).get(0).getVideoSourceType());
        assertEquals(link, videosOf(sell).get(0).getSource());
    }

    /** The wizard's verdict on a pasted link: "added" when its Add button turns on, else the message it shows. */
    private static String verdict(ThirdPartVideoWizard wizard, String link) {
        EditText input = wizard.requireView().findViewById(R.id.tpv_input);
        TextView message = wizard.requireView().findViewById(R.id.tpv_player_container_textview);
        View add = wizard.requireView().findViewById(R.id.tpv_button_add);
        input.setText("");
        input.setText(link);
        assertTrue(link, Backend.waitFor(() -> add.isEnabled() || message.getVisibility() == View.VISIBLE));
        return add.isEnabled() ? "added" : message.getText().toString();
    }

    @Test
    public void vimeoLinksMustBeHttpsOnVimeoWithAnIdAndServeAVideo() throws Exception {
        SellFragment sell = sellAsStore();
        FragmentManager fm = sell.getParentFragmentManager();
        ThirdPartVideoWizard vimeo = pasteLink(openMyVideos(sell, fm), fm, R.id.vimeo_video_container, "");
        String notValid = vimeo.getString(R.string.vc_resource_is_not_valid_message);
        String host = "https://vimeo.com@localhost:" + videoHost().getLocalPort();

        assertEquals(notValid, verdict(vimeo, "vimeo.com/76979871"));
        assertEquals(vimeo.getString(R.string.vc_resource_is_not_secure_message), verdict(vimeo, "http://vimeo.com/76979871"));
        assertEquals(notValid, verdict(vimeo, "https://www.dailymotion.com/video/76979871"));
        assertEquals(notValid, verdict(vimeo, "https://vimeo.com/channels/staffpicks"));
        assertEquals(notValid, verdict(vimeo, host + "/76979871.html")); // a page, not the video
        assertEquals("added", verdict(vimeo, host + "/external/76979871.hd.mp4"));
        assertEquals("added", verdict(vimeo, host + "/lowercase/76979871.hd.mp4")); // its header as HTTP/2 names it
    }

    @Test
    public void aPreviouslyUsedVideoIsPickedAndLinkedToTheAdOnSave() throws Exception {
        SellFragment sell = editOwnAd("Smart TV");
        MyVideosFragment myVideos = openMyVideos(sell, sell.getParentFragmentManager());
        RecyclerView grid = myVideos.mRecyclerView.getRecyclerView();
        assertTrue(Backend.waitFor(() -> Screens.rows(grid).size() == 1));
        // bound again, the row's player takes the place of the old one in the page's lifecycle
        int observers = ((LifecycleRegistry) myVideos.getLifecycle()).getObserverCount();
        grid.getAdapter().notifyDataSetChanged();
        Screens.rows(grid);
        assertEquals(observers, ((LifecycleRegistry) myVideos.getLifecycle()).getObserverCount());
        // the seeded YouTube video of the jacket's ad: its cover opens Select and Play
        XTYoutubePlayer player = Screens.find(grid.getChildAt(0), XTYoutubePlayer.class);
        player.getChildAt(player.getChildCount() - 1).performClick();
        grid.getChildAt(0).findViewById(R.id.video_options_upper_item).performClick();
        assertTrue(Backend.waitFor(() -> videosOf(sell).size() == 1));
        assertEquals(1, videosOf(sell).get(0).getId());

        sell.requireView().findViewById(R.id.sell_public).performClick();
        assertTrue(Backend.waitFor(() -> videosOnBackend(5).contains("aBcDeFgHiJk")));
    }

    @Test
    public void aVideoRemovedFromTheAdIsTakenOffItAndALinkAddedIsPutOnItOnSave() throws Exception {
        SellFragment sell = editOwnAd("Giacca");
        assertEquals(1, videosOf(sell).size());
        RecyclerView row = sell.requireView().findViewById(R.id.sell_video_recycler);
        Screens.rows(row);
        // bound again (setAddClickable binds the row anew), the row keeps one player, which the delete takes away
        ((SellVideoGalleryAdapter) row.getAdapter()).setAddClickable();
        Screens.rows(row);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup video = (ViewGroup) row.getChildAt(0);
        video.findViewById(R.id.sell_video_delete).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row fades out
        assertTrue(Backend.waitFor(() -> videosOf(sell).isEmpty()));
        assertNull(Screens.find(video, XTYoutubePlayer.class));
        FragmentManager fm = sell.getParentFragmentManager();
        View add = pasteLink(openMyVideos(sell, fm), fm, R.id.youtube_video_container, "ZyXwVuTsRqP").requireView().findViewById(R.id.tpv_button_add);
        assertTrue(Backend.waitFor(add::isEnabled));
        add.performClick();
        assertTrue(Backend.waitFor(() -> Screens.top((MainActivity) sell.requireActivity()) == sell));  // the wizards closed on the edit

        sell.requireView().findViewById(R.id.sell_public).performClick();
        assertTrue(Backend.waitFor(() -> videosOnBackend(7).contains("ZyXwVuTsRqP") && !videosOnBackend(7).contains("aBcDeFgHiJk")));
    }

    @Test
    public void aGalleryVideoIsTrimmedAndUploadedAndPendingUntilThePush() throws Exception {
        SellFragment sell = editOwnAd("Divano");
        FragmentManager fm = sell.getParentFragmentManager();
        MainActivity main = (MainActivity) sell.requireActivity();
        openMyVideos(sell, fm).requireView().findViewById(R.id.previously_used_videos_new_video).performClick();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.shown(fm, VideoChoiceWizard.class).requireView().findViewById(R.id.library_video_container).performClick();

        // the picker hands back a 2 s clip; the trimmer re-encodes it with ffmpeg
        File clip = new File(main.getCacheDir(), "clip.mp4");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=2:size=320x240:rate=10", clip.getPath()).start().waitFor());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(clip)));
        trimmedAndUploadedOnSave(sell, 6);
    }

    /** A clip picked in a gallery app (its content URI) and signed for upload, which that app no longer serves: the edit shows the pending upload's placeholder. */
    @Test
    public void aPendingUploadWhoseGalleryClipIsGoneShowsThePlaceholder() throws Exception {
        Backend.signIn("negozio", "password2");
        JSONObject signature = new JSONObject(Backend.asUser("negozio", "password2", "POST", "ads/6/videos/cloudinary/signature",
                "timestamp=1700000000&upload_preset=video_upload_h"));
        new XTVideoManager().onSignatureCreated(new XTVideo("content://com.google.android.apps.photos.contentprovider/0/1/video/ORIGINAL/NONE/1", XTVideo.VideoSourceType.Cloudinary),
                6, new CloudinarySignature(signature));
        RecyclerView row = editOwnAd("Divano").requireView().findViewById(R.id.sell_video_recycler);
        assertTrue(Backend.waitFor(() -> Screens.rows(row).size() == 1
                && row.getChildAt(0).findViewById(R.id.sell_video_pending).getVisibility() == View.VISIBLE));
    }

    /** A clip of which the device can decode no frame has no upload preset: on save its upload is reported failed. */
    @Test
    public void aClipWithNoDecodableFrameIsReportedAsAFailedUpload() {
        Backend.signIn("negozio", "password2");
        new XTVideoManager().updateAdVideos(6L, List.of(new XTVideo("/sdcard/DCIM/clip.mp4", XTVideo.VideoSourceType.Cloudinary)), List.of());
        assertTrue(Backend.waitFor(SellVideosTest::uploadFailedShown));

        // nor has a clip that is gone from the device when its upload runs
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Uri gone = Uri.parse("/sdcard/DCIM/gone.mp4");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), gone), new IllegalArgumentException(gone + " does not exist"));
        new XTVideoManager().updateAdVideos(6L, List.of(new XTVideo(gone.toString(), XTVideo.VideoSourceType.Cloudinary)), List.of());
        assertTrue(Backend.waitFor(SellVideosTest::uploadFailedShown));
    }

    /** A clip whose upload the backend refuses to sign (its ad is gone): its upload is reported failed. */
    @Test
    public void anUploadWhoseSignatureIsRefusedIsReportedAsFailed() {
        Backend.signIn("negozio", "password2");
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), Uri.parse("/sdcard/DCIM/clip.mp4"), 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        new XTVideoManager().updateAdVideos(999L, List.of(new XTVideo("/sdcard/DCIM/clip.mp4", XTVideo.VideoSourceType.Cloudinary)), List.of());
        assertTrue(Backend.waitFor(SellVideosTest::uploadFailedShown));
    }

    /** The videos' notification says that an upload failed. */
    private static boolean uploadFailedShown() {
        Context app = RuntimeEnvironment.getApplication();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        return shown != null && app.getString(R.string.upload_video_notification_failed).equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /**
     * New video → Record on a device given what a phone has: three seconds recorded, then
     * confirmed; the trimmer's clip shows on the sell screen.
     */
    public static void recordedAndTrimmed(SellFragment sell) throws Exception {
        FragmentManager fm = sell.getParentFragmentManager();
        Activity activity = sell.requireActivity();
        // what a phone has: a camera, room in DCIM (blocks of 4 kB), and the user's yes to camera, microphone and storage
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 1000000, 500000, 500000);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMyVideos(sell, fm).requireView().findViewById(R.id.previously_used_videos_new_video).performClick();
        Screens.shown(fm, VideoChoiceWizard.class).requireView().findViewById(R.id.record_video_container).performClick();

        // three seconds recorded (the screen's timer runs on the main looper, left alone till the stop), then confirmed
        View recorder = Screens.shown(fm, VideoRecorderFragment.class).requireView();
        View record = recorder.findViewById(R.id.video_record_fragment_image_record);
        record.performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        record.performClick();
        View confirm = recorder.findViewById(R.id.video_record_fragment_textview_confirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        trimmed(sell);
    }

    /** The trimmer the app started runs (as the system would start it); its clip shows on the sell screen. */
    private static void trimmed(SellFragment sell) {
        Activity activity = sell.requireActivity();
        Intent trim = shadowOf(activity).getNextStartedActivityForResult().intent;
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, trim).create().get();
        shadowOf(activity).receiveResult(trim, shadowOf(trimmer).getResultCode(), shadowOf(trimmer).getResultIntent());
        assertTrue(Backend.waitFor(() -> videosOf(sell).size() == 1));
        String trimmed = videosOf(sell).get(0).getSource();
        assertTrue(trimmed, trimmed.contains("trimmed_") && new File(trimmed).length() > 0);
        // the device's decoder reads its first frame for the upload preset
        ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse(trimmed), 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    /**
     * The trimmer's clip shows on the sell screen; on save it is signed and uploaded by the
     * scheduled job, pending on the ad until Cloudinary's notification, whose push then shows it
     * on the ad's page.
     */
    private static void trimmedAndUploadedOnSave(SellFragment sell, long adId) throws Exception {
        MainActivity main = (MainActivity) sell.requireActivity();
        trimmed(sell);
        assertTrue(Backend.waitFor(() -> Screens.top(main) == sell));  // the wizards closed on the edit
        sell.requireView().findViewById(R.id.sell_public).performClick();
        assertTrue(Backend.waitFor(() -> !JobManager.create(main).getAllJobRequests().isEmpty()));
        // the ad holds the upload as pending (the edit screen's placeholder), with no video yet
        JSONObject ad = new JSONObject(Backend.asUser("negozio", "password2", "GET", "users/me/ads/" + adId + "?expand=videos,video_pending_uploads", null));
        assertEquals(1, ad.getJSONArray("video_pending_uploads").length());
        assertEquals(0, ad.getJSONArray("videos").length());
        AdDetailFragment detail = Screens.shown(main.getActive().getChildFragmentManager(), AdDetailFragment.class);

        uploadJobsRun(main);
        FirebaseInstanceService service = Robolectric.buildService(FirebaseInstanceService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("velvetor@fcm.googleapis.com").setData(Backend.start().pushes(2).get(0)).build());
        assertTrue(Backend.waitFor(() -> detail.getAd().getVideos().size() == 1));
        assertEquals(XTVideo.VideoSourceType.Cloudinary, detail.getAd().getVideos().get(0).getVideoSourceType());
    }

    /**
     * The system runs the upload jobs the app scheduled; Cloudinary's notification reaches the
     * backend, whose push to negozio comes in, and the notification says the video is being processed.
     */
    public static void uploadJobsRun(Context context) {
        assertTrue(Backend.waitFor(() -> !JobManager.create(context).getAllJobRequests().isEmpty()));
        for (JobRequest job : JobManager.create(context).getAllJobRequests()) {
            new Thread(() -> new JobProxy.Common(context, new JobCat("test"), job.getJobId()).executeJobRequest(job, null)).start();
        }
        assertTrue(Backend.waitFor(() -> !Backend.start().pushes(2).isEmpty()));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Backend.waitFor(() -> shadowOf(notifications).getNotification(1001) != null && context.getString(R.string.cloudinary_upload_success_and_waiting_for_elaboration)
                .equals(String.valueOf(shadowOf(notifications).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    private static SSLServerSocket videoHost;

    /**
     * Where the Vimeo test video lives: an https server on this machine answering a path in .mp4
     * with a video/mp4 body, any other with a page (the JDK's HttpsServer would send the header as
     * "Content-type"; under /lowercase/ it is "content-type"), under the
     * chat stand-in's certificate for localhost, which the device trusts.
     * The app takes any https link whose authority names vimeo.com, as one with user info does.
     */
    private static synchronized SSLServerSocket videoHost() throws Exception {
        if (videoHost != null) return videoHost;
        String key = new String(Files.readAllBytes(Paths.get("target/ejabberd/key.pem"))).replaceAll("-----[A-Z ]+-----|\\s", "");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(Paths.get("target/ejabberd/cert.pem")));
        store.setKeyEntry("localhost", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))),
                new char[0], new Certificate[]{cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        videoHost = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            while (true) {
                try (Socket call = videoHost.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(call.getInputStream()));
                    String path = request.readLine().split(" ")[1];
                    while (!request.readLine().isEmpty()) {
                        // the request's headers
                    }
                    call.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + (path.startsWith("/lowercase/") ? "content-type: " : "Content-Type: ") + (path.endsWith(".mp4") ? "video/mp4" : "text/html")
                            + "\r\nContent-Length: 1024\r\nConnection: close\r\n\r\n").getBytes());
                    call.getOutputStream().write(new byte[1024]);
                } catch (IOException | RuntimeException e) {
                    // the next call
                }
            }
        });
        serve.setDaemon(true);
        serve.start();
        return videoHost;
    }
}
