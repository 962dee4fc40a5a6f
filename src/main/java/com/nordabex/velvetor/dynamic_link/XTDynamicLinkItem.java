/*
 * Opens one campaign item by pushing a GdoItemFragment onto the GdoActivity given to setData,
 * which must be called first; run does nothing while any of the three values is null.
 */
package com.nordabex.velvetor.dynamic_link;

import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.big_player.ui.GdoItemFragment;

public class XTDynamicLinkItem extends XTDynamicLink {

    private GdoActivity activity;
    private Long id;
    private Long idCampaign;

    @Override
    public void run() {
        if(activity != null && id != null && idCampaign != null){
            activity.pushFragment(GdoItemFragment.newInstance(idCampaign, id));
        }
    }

    public void setData(GdoActivity activity, Long id, Long idCampaign){
        this.activity = activity;
        this.id = id;
        this.idCampaign = idCampaign;
    }
}
