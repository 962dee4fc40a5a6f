/*
 * Wraps a sale listing in the compact form that chat messages carry, keeping prices and discount
 * data as strings. Both ways of building it end in fromXTAd: one takes an XTAd directly, and the
 * other first turns a JSON payload into an XTAd. fromXTAd copies the price, currency, image and at
 * most one discount variant. getDiscount then works out from which strings are present whether to
 * show a full price, a percentage with an optional expiry, or nothing. getDiscountText,
 * getPriceWithDiscountPercentage and the expiry check all branch on that result.
 */
package com.nordabex.velvetor.model;

import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;

import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class XTAdForChat implements JSONable<XTAdForChat> {

    private long id;

    private String title;

    private String price;


    public String percentage;

    public String full_price;

    public String currency;

    public String percentageDate;

    public String image;

    public XTAdForChat(){

    }


    public XTAdForChat(XTAd adForChat){
        this.fromXTAd(adForChat);
    }

    /**
     * The price is stored as the text of the raw number, so getPrice and
     * getPriceWithDiscountPercentage must parse it back.
     */
    private void fromXTAd(XTAd adForChat){
        this.id = adForChat.getId();
        this.title = adForChat.title;
        this.price = String.valueOf(adForChat.getRawPrice());
        this.currency = adForChat.currency.getValue();
        // 1 = percentage discount, 0 = discount expressed as full price
        switch (adForChat.getDiscount()){
            case 1:
                this.percentage = String.valueOf(adForChat.discountPercentage);
                // The expiry is optional; when it is absent, percentageDate stays null,
                // getDiscountText leaves out the "until" line, and
                // isTodayAfterDiscountPercentageDateExpiry reports false.
                if (adForChat.discountPercentageDateExpiry!=null)
                    this.percentageDate = adForChat.discountPercentageDateExpiry.toString();
                break;
            case 0:
                this.full_price = String.valueOf(adForChat.getRawFullPrice());
                break;
        }
        // Reached for every discount value; values other than 0 and 1 leave percentage,
        // percentageDate and full_price all null, so getDiscount later returns -1.
        image =adForChat.getImageForChat();

    }

    public XTAdForChat (JSONObject payload) {
        this.fromJSON(payload);
    }



    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public void fromJSON(JSONObject payload) {
        XTAd ad = new XTAd(payload);
        this.fromXTAd(ad);
    }

    public long getId(){
        return id;
    }

    public String getTitle(){
        return title;
    }

    /**
     * Formats through a throwaway XTAd so that XTAd's currency-aware localization can be reused;
     * the stored currency code is first turned back into an XTCurrency.
     */
    public String getPrice(){
        XTAd supportXtAd = new XTAd();
        supportXtAd.currency = XTCurrency.fromDef(currency);
        return supportXtAd.getLocalizedPriceFromInputPrice(Double.parseDouble(this.price));
    }

    public String getFull_price(){
        return full_price;
    }

    public String getImageUrl(){
        return image;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setFull_price(String full_price) {
        this.full_price = full_price;
    }

    public void setDiscountPercentage(String discountPercentage) {
        this.percentage = discountPercentage;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDiscountPercentageDateExpiry(String discountPercentageDateExpiry) {
        this.percentageDate = discountPercentageDateExpiry;
    }


    public void setImageUrls(String url){image=url;}


    /**
     * A positive full price wins over a percentage: full_price "120.0" with percentage "20" gives
     * 0. When full_price is null or not above zero, a percentage above zero gives 1, for example
     * "0" with "15". Anything else gives -1, including a null or unparsable percentage, because
     * Integer.parseInt throws NumberFormatException on both.
     */
    public int getDiscount(){
        try {
            // The null check comes first because Double.parseDouble(null) throws
            // NullPointerException, which the catch below does not handle.
            if (this.full_price == null || !(Double.parseDouble(this.full_price) > 0)) {
                if (Integer.parseInt(this.percentage) > 0) {
                    return 1;
                }
            }else {
                return 0;
            }
        }catch (NumberFormatException e){
            return -1;
        }


        return -1;
    }



    /**
     * Returns null for state -1, so callers must handle a missing label. For state 1 with
     * percentage "20", it builds the discounted_by text, a space and "20%". When an expiry is set,
     * it adds a second line with the until_to text and the formatted date.
     */
    public String getDiscountText(){

        if (getDiscount() == 0){
            XTAd supportXtAd = new XTAd();
            supportXtAd.currency = XTCurrency.fromDef(currency);
            return supportXtAd.getLocalizedPriceFromInputPrice(Double.parseDouble(this.full_price));

        }else if (getDiscount() == 1){
            String finalString  = VelveTorApplication.getAppContext().getResources().getString(R.string.discounted_by)+" "+this.percentage+"%";
            if (this.percentageDate != null){
                finalString += "\n"+VelveTorApplication.getAppContext().getResources().getString(R.string.until_to)+ FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(this.convertDiscountPercentageDateExpiryFromUtc());
            }
            return finalString;
        }else {
            return null;
        }

    }

    public java.util.Date convertDiscountPercentageDateExpiryFromUtc(){
        return FormatUtils.getInstance().getUTCDateFromString(this.percentageDate);
    }


    /**
     * Compares the current moment with the expiry parsed as UTC; the comparison is strict, so the
     * exact instant of expiry still counts as not past.
     */
    public boolean isTodayAfterDiscountPercentageDateExpiry() {
        if (this.percentageDate == null) return false;
        else {
            GregorianCalendar todayDate = new GregorianCalendar();
            todayDate.setTime(new Date());

            GregorianCalendar dateExpiry = new GregorianCalendar();
            dateExpiry.setTime(this.convertDiscountPercentageDateExpiryFromUtc());

            return todayDate.after(dateExpiry);
        }
    }


    /**
     * Example: price "80.0" with percentage "25" gives 80 × 25 = 2000, divided by 100 = 20, so the
     * result is 60.0. For any other discount state the stored price comes back unchanged, so a
     * full-price discount does not alter this result.
     */
    public Double getPriceWithDiscountPercentage(){
        if (getDiscount()==1){
            Double fullPrice = Double.parseDouble(this.price);
            Double priceTimesPercentage = fullPrice * Integer.parseInt(this.percentage);
            Double discountAmount = priceTimesPercentage/100;
            return fullPrice - discountAmount;
        }else {
            return Double.parseDouble(this.price);
        }

    }


}
