/*
 * Opens the campaign map by pushing a BigPlayerMapFragment onto the GdoActivity given to setData.
 * Only the activity is checked, so a null campaign id is passed on.
 */
package com.nordabex.velvetor.dynamic_link;

import com.nordabex.velvetor.big_player.ui.BigPlayerMapFragment;
import com.nordabex.velvetor.big_player.ui.GdoActivity;

public class XTDynamicLinkMap extends XTDynamicLink {

    private GdoActivity activity;
    private Long idCampaign;

    @Override
    public void run() {
        if(activity != null){
            activity.pushFragment(BigPlayerMapFragment.newInstance(idCampaign));
        }
    }

    public void setData(GdoActivity activity, Long idCampaign){
        this.activity = activity;
        this.idCampaign = idCampaign;
    }
}
