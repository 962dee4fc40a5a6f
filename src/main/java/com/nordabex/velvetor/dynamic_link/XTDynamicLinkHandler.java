/*
 * Routes incoming dynamic links to app screens and shortens outgoing share links, through one
 * lazily created instance. handleDynamicLinkFromFirebase resolves the link from an intent and
 * classifies it with getDLType and matcher, which also load the target into the shared factory. It
 * then either runs the factory at once or, for GDO types, fetches the campaign if needed, caches
 * its logo and opens GdoActivity with type, link and campaign JSON as extras. The fragment manager
 * and intent stay in static fields from classification until free, and isGdoActivity carries state
 * between createGdoActivity, the handlers and async callbacks.
 */
package com.nordabex.velvetor.dynamic_link;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.nordabex.velvetor.LoadingDialog;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.big_player.model.GdoCampaign;
import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.GdoLoadingDialog;
import com.nordabex.velvetor.utils.XTBitmapCache;

import java.util.List;
import java.util.Objects;

public class XTDynamicLinkHandler {

    /**
     * volatile is what makes the double-checked locking in getInstance work, so another thread
     * never sees a partly constructed instance.
     */
    private volatile static XTDynamicLinkHandler mXTDynamicLinkHandler = null;
    /**
     * When non-null, this takes precedence over the data Firebase returns in
     * handleDynamicLinkFromFirebase.
     */
    private PendingDynamicLinkData pendingDynamicLinkDataCache = null;
    /**
     * Shared factory that getDLType and matcher load with the target for the detected type and
     * that runDL then executes; getFactory exposes it to callers.
     */
    private final XTDynamicLinkFactory dynamicLinkFactory = new XTDynamicLinkFactory();
    /**
     * Decides in handleDynamicLinkFromFirebase whether the campaign must be fetched before
     * GdoActivity opens; once fetched it stays set for later links.
     */
    private GdoCampaign gdoCampaign;
    /**
     * One dialog instance reused by enableGdoLoading; disableGdoLoading finds the shown dialog by
     * tag rather than through this reference.
     */
    private GdoLoadingDialog gdoLoadingDialog = GdoLoadingDialog.newInstance();
    /**
     * Static so matcher's ad branch can read it; set just before classification and cleared by
     * free, together with the intent below.
     */
    private static FragmentManager XTDynamicLinkHandlerChildFragmentManager;
    private static Intent XTDynamicLinkHandlerIntent;
    /**
     * Set by createGdoActivity or when a GDO link type is detected; decides whether a link opens
     * GdoActivity or runs directly, and the handlers reset it after use.
     */
    private boolean isGdoActivity = false;
    private AppCompatActivity lastActivityLoading;

    /**
     * Extra keys and request code used on the intent that starts GdoActivity.
     */
    public final String GDO_CAMPAIGN = "_campaign";
    public final String GDO_ACTIVITY_PARAMS_KEY = "_type_DLink";
    public final String GDO_DEEP_LINKS = "_DLink";
    public final int GDOACTIVITY_RESULT = 638;

    private final String HOST = "https://www.app.example/";
    /**
     * matcher joins ADS and AD_PARAMETER_KEY into the marker ads?adID= that identifies an ad link.
     */
    private final String ADS = "ads?";
    private final String AD_PARAMETER_KEY = "adID";

    /**
     * Path pieces matcher combines, for example into gdo/campaigns/ and gdo/bigplayer/.
     */
    private final String GDO = "gdo";
    private final String CAMPAIGN = "campaigns";
    private final String BIGPLAYER = "bigplayer";
    private final String ITEM = "item";
    private final String PDVS = "pdvs";
    private final String STORE = "store";

    private XTDynamicLinkHandler() {
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static XTDynamicLinkHandler getInstance() {

        if (mXTDynamicLinkHandler == null) {
            synchronized(XTDynamicLinkHandler.class) {
                if (mXTDynamicLinkHandler == null) {
                    mXTDynamicLinkHandler =
                        new XTDynamicLinkHandler();
                }
            }
        }

        return mXTDynamicLinkHandler;
    }

    private static void setChildFragmentManager(FragmentManager childFragmentManager) {
        XTDynamicLinkHandlerChildFragmentManager = childFragmentManager;
    }

    private static void setIntent(Intent intent) {
        XTDynamicLinkHandlerIntent = intent;
    }

    public void setCampaign(GdoCampaign gdoCampaign) {
        this.gdoCampaign = gdoCampaign;
    }

    /**
     * Clears both static fields and removes the dynamic-link data extra from the intent, so the
     * link carried by this intent is not handled a second time.
     */
    private static void free(Intent intent){
        XTDynamicLinkHandlerChildFragmentManager = null;
        XTDynamicLinkHandlerIntent = null;
        intent.removeExtra("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
    }

    /**
     * Shows a loading dialog, asks Firebase to shorten urlToShare, then on completion dismisses
     * the dialog and sends the link as plain text through an ACTION_SEND intent.
     */
    public void createDynamicLinks(Activity activity, FragmentManager childFragmentManager, String urlToShare) {

        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(childFragmentManager, getClass().getName());

        // Without Google's link service (or on its failure) the long link built from the ad is
        // what is shared.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse(urlToShare))
                .buildShortDynamicLink()
                .addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        loadingDialog.dismiss();
                        Uri link = Uri.parse(urlToShare);
                        if (task.isSuccessful()) {
                            link = Objects.requireNonNull(task.getResult()).getShortLink();
                        } else if (task.getException() != null) {
                            task.getException().printStackTrace();
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, link.toString());
                        shareIntent.setType("text/plain");
                        activity.startActivity(shareIntent);
                    }
         });
    }

    /**
     * Resolves the dynamic link carried by intent and dispatches it; a null intent, or null link
     * data with no cached data, does nothing.
     */
    public void handleDynamicLinkFromFirebase(final Activity activity, FragmentManager childFragmentManager, final Intent intent){
        if(intent == null)
            return;

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(data -> {

                    PendingDynamicLinkData pendingDynamicLinkData = pendingDynamicLinkDataCache == null ? data : pendingDynamicLinkDataCache;
                    if(pendingDynamicLinkData != null){
                        Log.i("XTDynamicLinkHandler", "Creation of a deep link");
                        final Uri deepLink = pendingDynamicLinkData.getLink();
                        // The fragment manager and intent must be stored before getDLType runs,
                        // because matcher hands them to the factory for ad links.
                        setChildFragmentManager(childFragmentManager);
                        setIntent(intent);

                        final DynamicLinkType dynamicLinkType = getDLType(deepLink);
                        boolean isExternalOrWebView;
                        // Ad and external links keep isGdoActivity as it was; every other type
                        // clears it, and the GDO types below set it again.
                        if (dynamicLinkType == DynamicLinkType.EXTERNAL_PATH  || dynamicLinkType == DynamicLinkType.INTERNAL_AD) {
                            isExternalOrWebView = true;
                        } else {
                            isGdoActivity = false;
                            isExternalOrWebView = false;
                        }
                        if (dynamicLinkType == DynamicLinkType.INTERNAL_GDO_DETAIL || dynamicLinkType == DynamicLinkType.INTERNAL_GDO_LIST || dynamicLinkType == DynamicLinkType.INTERNAL_GDO_MAP || dynamicLinkType == DynamicLinkType.INTERNAL_GDO_VELVETOR_STORE){
                            isGdoActivity = true;
                            isExternalOrWebView = true;
                        }
                        // The campaign is fetched only when none is set and either the link is a
                        // GDO type or it is an ad or external link while isGdoActivity is still
                        // true from createGdoActivity; getIdCampaign supplies the id from the
                        // path.
                        if(gdoCampaign == null && isExternalOrWebView && isGdoActivity){
                            Client.getInstance().getGdoCampaign(getIdCampaign(deepLink), new NetworkCallback<GdoCampaign>() {
                                @Override
                                public void onSuccess(GdoCampaign result) {
                                    gdoCampaign = result;

                                    // Navigation waits for the campaign logo to be cached, and a
                                    // failed logo closes the loading dialog and drops the link.
                                    // At most 1000x1000 in RGB_565 (2 bytes per pixel)
                                    // is at most 2,000,000 bytes.
                                    ImageRequest requestLogo = new ImageRequest(
                                            gdoCampaign.logoUrl.getImageUrl(XTImageUrls.Size.THUMB),
                                            new Response.Listener<Bitmap>() {
                                                @Override
                                                public void onResponse(Bitmap response) {
                                                    XTBitmapCache.getInstance().putBitmap(gdoCampaign.getLogoKey(), response);
                                                    // In-app messages are suppressed once the logo is
                                                    // cached; this class does not turn them back on.
                                                    FirebaseInAppMessaging.getInstance().setMessagesSuppressed(true);
                                                    // isGdoActivity is read when the logo arrives, not
                                                    // when the link was classified, so a reset in
                                                    // between sends the link to runDL instead.
                                                    if (isGdoActivity) {
                                                        Intent launchIntent = new Intent(activity, GdoActivity.class);
                                                        launchIntent.putExtra(GDO_ACTIVITY_PARAMS_KEY, dynamicLinkType.toInt());
                                                        launchIntent.putExtra(GDO_DEEP_LINKS, deepLink.toString());
                                                        launchIntent.putExtra(GDO_CAMPAIGN, gdoCampaign.toJSON().toString());
                                                        // The loading dialog is closed before GdoActivity
                                                        // starts, and GDOACTIVITY_RESULT lets the caller
                                                        // recognise the returning result.
                                                        disableGdoLoading((AppCompatActivity) activity);
                                                        activity.startActivityForResult(launchIntent, GDOACTIVITY_RESULT);
                                                        free(intent);
                                                        isGdoActivity = false;
                                                    } else {
                                                        dynamicLinkFactory.runDL(dynamicLinkType);
                                                        free(intent);
                                                        isGdoActivity = false;
                                                    }
                                                }
                                            },
                                            1000,
                                            1000,
                                            ImageView.ScaleType.CENTER_CROP,
                                            Bitmap.Config.RGB_565,
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    disableGdoLoading((AppCompatActivity) activity);
                                                    free(intent);
                                                    isGdoActivity = false;
                                                }
                                            }
                                    );
                                    Client.getInstance().getRequestQueue().add(requestLogo);
                                }

                                @Override
                                public void onFailure(NetworkError err) {
                                    // A failed campaign fetch drops the link without freeing the
                                    // intent.
                                    isGdoActivity = false;
                                }
                            });
                        } else {
                            // The campaign is already known here, so only the logo is loaded, and
                            // its callback opens GdoActivity without checking the flag again.
                            if(isGdoActivity){
                                ImageRequest requestLogo = new ImageRequest(
                                        gdoCampaign.logoUrl.getImageUrl(XTImageUrls.Size.THUMB),
                                        new Response.Listener<Bitmap>() {
                                            @Override
                                            public void onResponse(Bitmap response) {
                                                XTBitmapCache.getInstance().putBitmap(gdoCampaign.getLogoKey(), response);
                                                FirebaseInAppMessaging.getInstance().setMessagesSuppressed(true);
                                                Intent launchIntent = new Intent(activity, GdoActivity.class);
                                                launchIntent.putExtra(GDO_ACTIVITY_PARAMS_KEY, dynamicLinkType.toInt());
                                                launchIntent.putExtra(GDO_DEEP_LINKS, deepLink.toString());
                                                launchIntent.putExtra(GDO_CAMPAIGN, gdoCampaign.toJSON().toString());
                                                disableGdoLoading((AppCompatActivity) activity);
                                                activity.startActivityForResult(launchIntent, GDOACTIVITY_RESULT);
                                                free(intent);
                                                isGdoActivity = false;
                                            }
                                        },
                                        1000,
                                        1000,
                                        ImageView.ScaleType.CENTER_CROP,
                                        Bitmap.Config.RGB_565,
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Only the dialog is closed here, because the intent
                                                // is freed and the flag reset synchronously further
                                                // down.
                                                disableGdoLoading((AppCompatActivity) activity);
                                            }
                                        }
                                );
                                Client.getInstance().getRequestQueue().add(requestLogo);
                            } else {
                                // Other links run at once; a GDO link runs in the GdoActivity
                                // the logo callback opens, as in the branch above.
                                dynamicLinkFactory.runDL(dynamicLinkType);
                            }
                            // These run synchronously, before any logo callback, and
                            // activity.setIntent(null) makes later getIntent calls on the activity
                            // return null.
                            free(intent);
                            activity.setIntent(null);
                            isGdoActivity = false;
                        }
                    }
                });
    }

    public DynamicLinkType getDLType(final Uri deepLink){
        if (checkHost(deepLink)){
            return DynamicLinkType.fromId(matcher(deepLink, dynamicLinkFactory));
        } else {
            dynamicLinkFactory.setDataForExternalRedirect(deepLink);
            return DynamicLinkType.EXTERNAL_PATH;
        }
    }

    /**
     * Dispatches a link already in hand without asking Firebase. It fills its own factory, not the
     * shared one, so getFactory does not see this link's data, and matcher reads whatever the
     * static fields hold at that moment. GdoActivity opens only when createGdoActivity was called
     * beforehand and both activity and campaign are non-null; otherwise the link runs directly.
     */
    public void handlerDynamicLinkFromLocale(final Activity activity, final Uri deepLink, GdoCampaign gdoCampaign) {

        DynamicLinkType dynamicLinkType;
        XTDynamicLinkFactory dynamicLinkFactory = new XTDynamicLinkFactory();

        if (checkHost(deepLink)){
            dynamicLinkType = DynamicLinkType.fromId(matcher(deepLink, dynamicLinkFactory));

        } else {
            dynamicLinkType = DynamicLinkType.EXTERNAL_PATH;
            dynamicLinkFactory.setDataForExternalRedirect(deepLink);
        }

        if(isGdoActivity && activity != null && gdoCampaign != null){
            Intent launchIntent = new Intent(activity, GdoActivity.class);
            launchIntent.putExtra(GDO_ACTIVITY_PARAMS_KEY, dynamicLinkType.toInt());
            launchIntent.putExtra(GDO_DEEP_LINKS, deepLink.toString());
            launchIntent.putExtra(GDO_CAMPAIGN, gdoCampaign.toJSON().toString());
            disableGdoLoading((AppCompatActivity) activity);
            activity.startActivityForResult(launchIntent, GDOACTIVITY_RESULT);
            isGdoActivity = false;
        } else {
            dynamicLinkFactory.runDL(dynamicLinkType);
            isGdoActivity = false;
        }

    }

    /**
     * Checks run in a fixed order and the first match wins: ad, GDO campaign, big player, store,
     * then external. Examples: /gdo/campaigns/12/item/34 gives DETAIL, /gdo/campaigns/12/pdvs
     * gives MAP, /gdo/campaigns/12 gives LIST, /store/7 gives VELVETOR_STORE. Each branch sets the
     * factory data for its type before returning.
     */
    public int matcher(Uri deeplink, XTDynamicLinkFactory dynamicLinkFactory){
        if(deeplink.toString().contains(ADS + AD_PARAMETER_KEY + "=") ){
            dynamicLinkFactory.setDataForInternalAd(XTDynamicLinkHandlerChildFragmentManager, deeplink, XTDynamicLinkHandlerIntent);
            return DynamicLinkType.INTERNAL_AD.toInt();
        }
        // The string test only pre-filters; if the segment test then fails, matching continues
        // with the next type.
        if(deeplink.toString().contains(GDO + "/" + CAMPAIGN + "/")){
            List<String> pathSegments = deeplink.getPathSegments();
            if(pathSegments != null
                    && !pathSegments.isEmpty()
                    && pathSegments.contains(CAMPAIGN)){
                // indexOf finds the first campaigns segment; if that is the last segment,
                // get(next) throws IndexOutOfBoundsException.
                int next = pathSegments.indexOf(CAMPAIGN) + 1;
                // Throws if the campaign id segment is not numeric
                Integer.valueOf(pathSegments.get(next));

                // Item wins over pdvs when a path contains both.
                if(pathSegments.contains(ITEM)){
                    int nextItem = pathSegments.indexOf(ITEM) + 1;
                    // Throws if the item id segment is not numeric
                    Integer.valueOf(pathSegments.get(nextItem));
                    dynamicLinkFactory.setDataForInternalRedirect();
                    return DynamicLinkType.INTERNAL_GDO_DETAIL.toInt();
                } else if(pathSegments.contains(PDVS)){
                    dynamicLinkFactory.setDataForInternalRedirect();
                    return DynamicLinkType.INTERNAL_GDO_MAP.toInt();
                } else {
                    dynamicLinkFactory.setDataForInternalRedirect();
                    return DynamicLinkType.INTERNAL_GDO_LIST.toInt();
                }
            }
        }
        // Big player links map to the list type with no id check, for example /gdo/bigplayer/3,
        // and getIdCampaign finds no campaigns segment in such a path and returns null.
        if(deeplink.toString().contains(GDO + "/" + BIGPLAYER + "/")){
            List<String> pathSegments = deeplink.getPathSegments();
            if(pathSegments != null
                    && !pathSegments.isEmpty()
                    && pathSegments.contains(BIGPLAYER)){
                dynamicLinkFactory.setDataForInternalRedirect();
                return DynamicLinkType.INTERNAL_GDO_LIST.toInt();
            }
        }
        // The substring test matches store anywhere, host and query included; only an exact store
        // path segment selects the store type.
        if(deeplink.toString().contains(STORE)){
            List<String> pathSegments = deeplink.getPathSegments();
            if(pathSegments != null
                    && !pathSegments.isEmpty()
                    && pathSegments.contains(STORE)){
                int next = pathSegments.indexOf(STORE) + 1;
                // Throws if the store id segment is not numeric
                Integer.valueOf(pathSegments.get(next));
                dynamicLinkFactory.setDataForInternalRedirect();
                return DynamicLinkType.INTERNAL_GDO_VELVETOR_STORE.toInt();
            }
        }
        // App-host links that match no pattern are also treated as external redirects.
        dynamicLinkFactory.setDataForExternalRedirect(deeplink);
        return DynamicLinkType.EXTERNAL_PATH.toInt();
    }

    private boolean checkHost(final Uri deeplink){
        // Either test alone accepts the link; the host check applies to any scheme, the prefix
        // check only to https.
        return deeplink.getHost().equals("www.app.example")
                || deeplink.toString().startsWith("https://www.app.example");
    }

    /**
     * Marks the next dispatched link for GdoActivity; handlerDynamicLinkFromLocale reads this flag
     * and resets it.
     */
    public void createGdoActivity(){
        isGdoActivity = true;
    }

    public XTDynamicLinkFactory getFactory(){
        return dynamicLinkFactory;
    }

    /**
     * Detail and store ids come from the last path segment, so /gdo/campaigns/12/item/34 gives 34
     * and /store/7 gives 7; list ids come from getIdCampaign and other types give null. A
     * non-numeric last segment throws NumberFormatException.
     */
    public Long getId(Uri deeplink, DynamicLinkType dynamicLinkType) {
        switch (dynamicLinkType){
            case INTERNAL_GDO_DETAIL:
            case INTERNAL_GDO_VELVETOR_STORE:
                return Long.valueOf(deeplink.getLastPathSegment());
            case INTERNAL_GDO_LIST:
                return getIdCampaign(deeplink);
            default:
                return null;
        }
    }

    /**
     * Takes the segment after the first one containing campaigns, so /gdo/campaigns/12/pdvs gives
     * 12. Returns null when no segment matches, and throws if that segment is last or the next one
     * is not a number.
     */
    public Long getIdCampaign(Uri deeplink){
        List<String> pathSegments = deeplink.getPathSegments();
        for (int i = 0; i < pathSegments.size(); i++){
            if(pathSegments.get(i).contains(CAMPAIGN)){
                int next = i + 1;
                return Long.valueOf(pathSegments.get(next));
            }
        }
        return null;
    }

    /**
     * Remembers the activity and shows the shared dialog under the dialog class's simple name, the
     * tag disableGdoLoading looks for.
     */
    public void enableGdoLoading(AppCompatActivity activity){
        lastActivityLoading = activity;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        gdoLoadingDialog.show(fragmentManager, gdoLoadingDialog.getClass().getSimpleName());
    }

    /**
     * Has no effect when no dialog with that tag is in this activity's fragment manager, for
     * example when called twice or without enableGdoLoading.
     */
    public void disableGdoLoading(AppCompatActivity activity){
        GdoLoadingDialog loadingDialog = (GdoLoadingDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(gdoLoadingDialog.getClass().getSimpleName());
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public interface OnDeepLinkReceived {
        /**
         * Call this method when deep link is successfully fetch
         * */
        void onSuccess(String velvetorInternalDeepLink);

        /**
         * Call this method when fetch process has an error
         * */
        void onFailure();

        /**
         * Call this method when Link contain is an external Deep Link
         * */
        void onLinkIsExternal();
    }

    public void getVelvetorDeepLink(Uri dynamicLink, final OnDeepLinkReceived deepLinkReceived) throws IllegalArgumentException {

        if (dynamicLink == null || deepLinkReceived == null) {
            deepLinkReceived.onFailure();
            return;
        }

        // Check if the link comes from the dynamic link host
        if(!dynamicLink.getHost().contains("dlink.app.example")) {
            deepLinkReceived.onLinkIsExternal();
        }

        String velvetorDeepLink = dynamicLink.getQueryParameter("link");
        if (velvetorDeepLink == null) {

            // Need network call to retrieve deep link
            FirebaseDynamicLinks.getInstance().getDynamicLink(dynamicLink)
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                            if (pendingDynamicLinkData == null) {
                                deepLinkReceived.onFailure();
                                return;
                            }

                            deepLinkReceived.onSuccess(pendingDynamicLinkData.getLink().toString());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            deepLinkReceived.onFailure();
                        }
                    });
        } else {
            deepLinkReceived.onSuccess(velvetorDeepLink);
        }
    }
}
