/*
 * Reads one record linking an ad to a delivery method: an embedded delivery method is taken as it
 * is, and the method code and ad id otherwise come from the last path segment of the hrefs under
 * "_links". toJSON returns an empty object, so this type is only read.
 */
package com.nordabex.velvetor.model

import android.net.Uri

import org.json.JSONObject

class JoinAdDeliveryMethod(
    var joinId : Long? = null,
    var deliveryMethodCode : String? = null,
    var adId : Long? = null,
    var deliveryMethod: DeliveryMethod? = null


) : JSONable<JoinAdDeliveryMethod>{
    constructor(json : JSONObject) : this() { fromJSON(json) }
    override fun toJSON(): JSONObject {
        return JSONObject()
    }

    override fun fromJSON(json: JSONObject) {

        // optLong gives 0 for a missing id, so joinId is never null after parsing.
        this.joinId = json.optLong("id")
        val deliveryMethodObj = json.optJSONObject("delivery_method")
        if(deliveryMethodObj != null){
            this.deliveryMethod = DeliveryMethod(deliveryMethodObj)
            this.deliveryMethodCode = deliveryMethodObj.optString("code")
        }
        json.optJSONObject("_links")?.let { links ->
            links.optJSONObject("delivery_method")?.let { linkDeliveryMethod ->
                val href = Uri.parse(linkDeliveryMethod.getString("href"))
                // The embedded object's code wins; the href segment is used only when no embedded
                // method was present.
                if(this.deliveryMethodCode == null){
                this.deliveryMethodCode = href.lastPathSegment
                }
            }
            links.optJSONObject("ad")?.let { linkAd ->
                val href = Uri.parse(linkAd.getString("href"))
                // A non-numeric last segment makes toLong throw, and a link without href makes
                // getString throw; fromJSON catches neither.
                this.adId = href.lastPathSegment?.toLong()
            }
        }
    }

    override fun toString(): String {
        return "$joinId $deliveryMethodCode $adId"
    }
}
