/*
 * Holds the public fields of a point of sale that PDV fills from JSON; latitude and longitude stay
 * null when the input lacks them.
 */
package com.nordabex.velvetor.big_player.model;

import com.nordabex.velvetor.model.XTImageUrls;

public abstract class PDVAbstract {

    public Long id;
    public String name; // PDV name
    public String description;
    public Double latitude;
    public Double longitude;
    public String address;
    public XTImageUrls imageUrl;
    public String actionUrl;
    public GdoBigPlayer bigPlayer;
}
