/*
 * Handles ad dynamic links in both directions. createDynamicLink assembles a share URL from fixed
 * configuration values and an ad's id, thumbnail, description and title. After setData, run reads
 * the ad id from an incoming deep link and pushes a SharedAdFragment onto the last displayed
 * MainActivity.
 */
package com.nordabex.velvetor.dynamic_link;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.Globals;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.share.SharedAdFragment;
import com.nordabex.velvetor.ui.MainActivity;

public class XTDynamicLinkAds extends XTDynamicLink {

    /**
     * Query parameter names and fixed values that createDynamicLink joins into the share URL; the
     * prefix and store identifiers come from Globals.ShareFirebase.
     */
    private final String KEY_LINK = "link";
    private final String LINK= "https://www.app.example";
    private final String DOMAIN_URI_PREFIX = Globals.ShareFirebase.DOMAIN_URI_PREFIX;
    private final String KEY_IOS_BUNDLE_ID = "ibi";
    private final String IOS_BUNDLE_ID = Globals.ShareFirebase.IOS_BUNDLE_ID;
    private final String KEY_IOS_APP_STORE = "isi";
    private final String IOS_APP_STORE_ID = Globals.ShareFirebase.IOS_APP_STORE_ID;
    private final String KEY_DESKTOP_LINK = "ofl";
    private final String AD_PARAMETER_KEY = "adID";
    private final String KEY_IMAGE_URL_PREVIEW = "si";
    private final String KEY_DESCRIPTION_PREVIEW = "sd";
    private final String KEY_TITLE_PREVIEW = "st";
    private final String KEY_PACKAGE_FIREBASE = "apn";
    private final String ADS = "ads?";
    private final String PACKAGE_FIREBASE = "com.nordabex.velvetor";

    private Intent intent;
    private FragmentManager childFragmentManager;
    private Uri deepLink;



    @Override
    public void run() {
        openXTAd(childFragmentManager,deepLink,intent);
    }

    /**
     * Must be called before run, since openXTAd reads deepLink and a null link fails at
     * getQueryParameter.
     */
    public void setData(FragmentManager childFragmentManager, Uri deepLink) {
        this.childFragmentManager = childFragmentManager;
        this.deepLink = deepLink;
    }

    private void openXTAd(FragmentManager childFragmentManager, Uri deepLink, Intent intent) {
        // Precondition: the last displayed activity must be a MainActivity, otherwise the cast
        // throws ClassCastException.
        final MainActivity dashboardActivity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
        // The adID parameter must be a decimal long, so adID=42 opens ad 42; a missing or
        // non-numeric value makes Long.valueOf throw NumberFormatException.
        final SharedAdFragment f = SharedAdFragment.newInstance(Long.valueOf(deepLink.getQueryParameter(AD_PARAMETER_KEY)));
        dashboardActivity.active.pushFragment(f, false);
    }

    /**
     * Builds DOMAIN_URI_PREFIX?isi=..&ibi=..&ofl=LINK&link=LINK/ads?adID=<id>&si=<thumb
     * url>&sd=<desc>&st=<title>&apn=<package>. The si, sd and st values are percent-encoded.
     * The ad needs imageUrls set, since THUMB is read from it.
     */
    public String createDynamicLink(XTAd ad) {

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(DOMAIN_URI_PREFIX);
        stringBuilder.append("?");
        stringBuilder.append(KEY_IOS_APP_STORE);
        stringBuilder.append("=");
        stringBuilder.append(IOS_APP_STORE_ID);
        stringBuilder.append("&");
        stringBuilder.append(KEY_IOS_BUNDLE_ID);
        stringBuilder.append("=");
        stringBuilder.append(IOS_BUNDLE_ID);
        stringBuilder.append("&");
        stringBuilder.append(KEY_DESKTOP_LINK);
        stringBuilder.append("=");
        stringBuilder.append(LINK);
        stringBuilder.append("&");
        stringBuilder.append(KEY_LINK);
        stringBuilder.append("=");
        stringBuilder.append(LINK);
        // LINK serves as both the desktop fallback and the deep link base; for ad id 42 this part
        // reads link=LINK/ads?adID=42, with the id appended unencoded.
        stringBuilder.append("/");
        stringBuilder.append(ADS);
        stringBuilder.append(AD_PARAMETER_KEY);
        stringBuilder.append("=");
        stringBuilder.append(ad.getId());
        stringBuilder.append("&");
        stringBuilder.append(KEY_IMAGE_URL_PREVIEW);
        stringBuilder.append("=");
        // Uri.encode percent-escapes reserved characters so a value cannot split the query; for
        // example, a title "Red bike" becomes Red%20bike.
        stringBuilder.append(Uri.encode(ad.imageUrls.getImageUrl(XTImageUrls.Size.THUMB)));
        stringBuilder.append("&");
        stringBuilder.append(KEY_DESCRIPTION_PREVIEW);
        stringBuilder.append("=");
        // A null desc or title passes through Uri.encode as null, which StringBuilder appends as
        // the text null.
        stringBuilder.append(Uri.encode(ad.desc));
        stringBuilder.append("&");
        stringBuilder.append(KEY_TITLE_PREVIEW);
        stringBuilder.append("=");
        stringBuilder.append(Uri.encode(ad.title));
        stringBuilder.append("&");
        stringBuilder.append(KEY_PACKAGE_FIREBASE);
        stringBuilder.append("=");
        stringBuilder.append(PACKAGE_FIREBASE);


        return stringBuilder.toString();
    }
}
