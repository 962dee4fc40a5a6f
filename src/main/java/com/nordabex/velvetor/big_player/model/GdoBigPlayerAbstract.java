package com.nordabex.velvetor.big_player.model;

/**
 * Plain field holder. GdoBigPlayer fills these from JSON: strings default to "" and id to null.
 */
public abstract class GdoBigPlayerAbstract {


    public Long id;
    public String company_name; // Nome dell'azienda
    public String description; // Breve descrizione dell'azienda
    public String website;   // Link al sito
    public String facebook; // Link al facebook
    public String twitter; // Link al twitter
    public String instagram; // link ad instagram
    public String youtube; // link a youtube
    public String email; // email aziendale
    public String actionUrl; // action button url


}
