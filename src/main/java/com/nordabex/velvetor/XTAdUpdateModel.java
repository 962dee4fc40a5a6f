/*
 * Bundles an ad with its id, open-deal count, store and image galleries so they can be passed
 * around as one value.
 */
package com.nordabex.velvetor;

import com.nordabex.velvetor.model.Store;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageGallery;

import java.util.List;

public class XTAdUpdateModel {
    private long ad_id;
    private XTAd ad;
    private long openDealsCount;
    private Store store;
    private List<XTImageGallery> imageGalleries;

    public void setAd_id(long ad_id) {
        this.ad_id = ad_id;
    }
    /**
     * Also copies the ad's id into ad_id to keep the two in step; a null ad throws here, and a
     * later setAd_id call can make them differ.
     */
    public void setAd(XTAd xtAd) {
        this.ad = xtAd;
        this.setAd_id(xtAd.getId());
    }
    public void setOpenDealsCount(long openDealsCount) { this.openDealsCount = openDealsCount; }
    public void setStore(Store store) { this.store = store; }
    public void setImageGalleries(List<XTImageGallery> imageGalleries) { this.imageGalleries = imageGalleries; }

    public long getOpenDealsCount() { return openDealsCount; }
    public Store getStore() { return store; }
    public List<XTImageGallery> getImageGalleries() { return imageGalleries; }
    public XTAd getAd() {
        return ad;
    }
    public long getAd_id() {
        return ad_id;
    }
}
