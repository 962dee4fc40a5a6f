/*
 * Holds the public fields of a promoted product that GdoItem fills from JSON; big_player and
 * source_campaign link it to its company and campaign.
 */
package com.nordabex.velvetor.big_player.model;

import com.nordabex.velvetor.model.XTCurrency;
import com.nordabex.velvetor.model.XTImageUrls;

public abstract class GdoItemAbstract {

    public Long id;
    public String name;
    public String description; // Descrizione breve
    public XTImageUrls image_url;
    public String action_url;
    public GdoBigPlayer big_player;
    public GdoCampaign source_campaign;
    public Double price;
    public Double full_price;
    public Integer discount; // percentuale di sconto
    public XTCurrency currency;


}
