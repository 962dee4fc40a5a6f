/*
 * Opens the campaign list by pushing a GdoListFragment for the stored campaign id onto the
 * GdoActivity set in setData; run does nothing until both are non-null.
 */
package com.nordabex.velvetor.dynamic_link;

import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.big_player.ui.GdoListFragment;

public class XTDynamicLinksList extends XTDynamicLink {

    private GdoActivity activity;
    private Long campaignId;

    @Override
    public void run() {
        if(activity != null && campaignId != null){
            activity.pushFragment(GdoListFragment.newInstance(campaignId));
        }
    }

    public void setData(GdoActivity activity, Long campaignId) {
        this.activity = activity;
        this.campaignId = campaignId;
    }
}
