/*
 * Turns an ad into one self-closing ad element. The element carries the ad's id, its escaped
 * title, an image name cut out of the ad's default image URL, the price and the currency. It then
 * adds either a full price or a discount percentage with an optional expiry, depending on the ad's
 * discount mode. The image name relies on the IMAGE_PATH marker held by ChatImageURLsHandler. The
 * element reports XTExtension's name and namespace rather than its own tag.
 */
package com.nordabex.velvetor.chat.extensions;

import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.chat.handlers.ChatImageURLsHandler;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An extension to indicate to recipient a message is for an velvetor ad
 */
public class QuoteAdExtension implements ExtensionElement
{
    private final String AD_TAG = "ad";
    private XTAd mAd;

    public QuoteAdExtension(XTAd ad)
    {
        mAd = ad;
    }

    /**
     * @return the xml representation of the <code>ad</code> tag.
     */
    public CharSequence toXML(String enclosingNamespace)
    {
        String imageUrl = mAd.imageUrls.getImageUrl(XTImageUrls.Size.DEFAULT);

        // The image name is everything after the first occurrence of the 14-character marker
        // "/image/upload/". For example, ".../image/upload/v1/ad.jpg" gives "v1/ad.jpg". If the
        // marker is absent, indexOf returns -1, so the substring starts at index 13 of the whole
        // URL.
        int imageNameIndex = imageUrl.indexOf(ChatImageURLsHandler.getInstance().IMAGE_PATH);
        String imageName = imageUrl.substring(imageNameIndex + ChatImageURLsHandler.getInstance().IMAGE_PATH.length());

        String jsonPriceString = null;
        String jsonDiscountPercentageString = null;
        String jsonDiscountPercentageDateExpiryString = null;

        // Mode 0 writes full_price and mode 1 writes discount_percentage. Any other mode writes
        // neither, so the element keeps only the base attributes.
        switch(mAd.getDiscount())
        {
            // Full price
            case 0: {
                jsonPriceString = String.valueOf(mAd.getRawFullPrice());
                break;
            }
            // Discount percentage
            case 1: {
                jsonDiscountPercentageString = String.valueOf(mAd.discountPercentage);

                // The expiry attribute is produced only when an expiry date exists. The date is
                // converted from UTC before FormatUtils formats it.
                if(mAd.discountPercentageDateExpiry != null)
                    jsonDiscountPercentageDateExpiryString = FormatUtils.getInstance().stringFromDate(mAd.convertDiscountPercentageDateExpiryFromUtc());
                break;
            }
            // Neither full price nor discount percentage
            default: {
                jsonPriceString = null;
                jsonDiscountPercentageString = null;
            }
        }
        StringBuilder builder = new StringBuilder();
        // Only the title is escaped for an XML attribute. The id, image name, price and currency
        // are inserted as they are.
        builder.append(
                "<" + AD_TAG
                        + " id=\"" + mAd.getId() + "\""
                        + " title=\"" + StringUtils.escapeForXmlAttribute(mAd.title) + "\""
                        + " image_name=\"" + imageName + "\""
                        + " price=\"" + mAd.getRawPrice() + "\""
                        + " currency=\"" + mAd.currency.getValue() + "\"");
        // The switch sets at most one of the two strings, so at most one of the optional attribute
        // groups is written.
        if(jsonPriceString != null)
            builder.append(" full_price=\"" + jsonPriceString + "\"");
        else if(jsonDiscountPercentageString != null)
        {
            builder.append(" discount_percentage=\"" + jsonDiscountPercentageString + "\"");
            if(jsonDiscountPercentageDateExpiryString != null)
                builder.append(" discount_percentage_date_expiry=\"" + jsonDiscountPercentageDateExpiryString + "\"");
        }

        builder.append("/>");

        return builder.toString();
    }

    /**
     * Reported under the velvetor name and namespace, like DeletedExtension.
     */
    public String getElementName()
    {
        return XTExtension.VELVETOR_TAG;
    }

    public String getNamespace()
    {
        return XTExtension.VELVETOR_NAMESPACE;
    }
}
