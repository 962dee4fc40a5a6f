/*
 * Dispatches a DynamicLinkType to the matching link action. Callers first store inputs with one of
 * the setDataFor methods and then call runDL, which picks fields by type. INTERNAL_AD uses the
 * fragment manager and deep link, and EXTERNAL_PATH hands the link to ACTION_VIEW. The GDO list,
 * map and detail cases build actions from the GdoActivity and the ids that XTDynamicLinkHandler
 * reads from the link, and the store case gets the fragment manager, link and type. Fields persist
 * across calls, so a reused factory keeps any earlier value that a later setter does not
 * overwrite.
 */
package com.nordabex.velvetor.dynamic_link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.network.Client;

public class XTDynamicLinkFactory {

    private Intent intent;
    private FragmentManager childFragmentManager;
    private Uri deepLink;
    private GdoActivity activity;
    private int id;

    public void setDataForInternalAd(FragmentManager childFragmentManager, Uri deepLink, Intent intent) {
        this.childFragmentManager = childFragmentManager;
        this.deepLink = deepLink;
        this.intent = intent;
    }

    public void setDataForInternalRedirect(Uri deepLink,int id) {
        this.deepLink = deepLink;
        this.id = id;
    }

    public void setDataForInternalRedirect(Uri deepLink) {
        this.deepLink = deepLink;
    }

    public void setDataForInternalRedirect(FragmentManager childFragmentManager, Uri deepLink) {
        this.deepLink = deepLink;
        this.childFragmentManager = childFragmentManager;
    }

    public void setDataForExternalRedirect(Uri deepLink) {
        this.deepLink = deepLink;
    }

    /**
     * Stores the activity that the GDO list, map and detail cases hand on; calling the
     * package-level runDL directly uses whatever activity was stored before, or null.
     */
    public void runDL(GdoActivity activity, DynamicLinkType type) {
        this.activity = activity;
        runDL(type);
    }

    void runDL(DynamicLinkType type) {
        switch (type) {
            case INTERNAL_AD:
                XTDynamicLinkAds xtDynamicLinkAds = new XTDynamicLinkAds();
                xtDynamicLinkAds.setData(childFragmentManager, deepLink);
                xtDynamicLinkAds.run();
                break;
            case EXTERNAL_PATH:
                // A null deep link skips this case silently; otherwise ACTION_VIEW lets Android
                // choose an app to open the URI from the last displayed activity.
                if (deepLink != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, deepLink);
                    final Activity currentActivity = Client.getInstance().getLastActivityDisplayed();
                    currentActivity.startActivity(intent);
                }
                break;
            case INTERNAL_GDO_LIST:
                XTDynamicLinksList xtDynamicLinksList = new XTDynamicLinksList();
                xtDynamicLinksList.setData(activity, XTDynamicLinkHandler.getInstance().getId(deepLink,type));
                xtDynamicLinksList.run();
                break;
            case INTERNAL_GDO_MAP:
                XTDynamicLinkMap xtDynamicLinkMap = new XTDynamicLinkMap();
                xtDynamicLinkMap.setData(activity,XTDynamicLinkHandler.getInstance().getIdCampaign(deepLink));
                xtDynamicLinkMap.run();
                break;
            case INTERNAL_GDO_DETAIL:
                XTDynamicLinkItem xtDynamicLinkItem = new XTDynamicLinkItem();
                // Detail links need both the item id and the campaign id, read from the same deep
                // link.
                xtDynamicLinkItem.setData(activity,XTDynamicLinkHandler.getInstance().getId(deepLink,type),XTDynamicLinkHandler.getInstance().getIdCampaign(deepLink));
                xtDynamicLinkItem.run();
                break;
            case INTERNAL_GDO_VELVETOR_STORE:
                XTDynamicLinksStore xtDynamicLinksStore = new XTDynamicLinksStore();
                xtDynamicLinksStore.setData(childFragmentManager,deepLink,type);
                xtDynamicLinksStore.run();
                break;
        }
    }

    public void setDataForInternalRedirect() {
    }
}
