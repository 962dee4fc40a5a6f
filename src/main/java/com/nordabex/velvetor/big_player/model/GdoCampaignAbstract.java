/*
 * Holds the public campaign fields that GdoCampaign fills from JSON and writes back; logoUrl
 * travels under the key "company_logo_url".
 */
package com.nordabex.velvetor.big_player.model;

import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.XTTheme;

public abstract class GdoCampaignAbstract {

    public Long id;
    public String name; // Campaign name
    public String description;
    public XTImageUrls logoUrl;
    public XTImageUrls image_url;
    public GdoBigPlayer bigPlayer;
    public XTTheme theme;


}
