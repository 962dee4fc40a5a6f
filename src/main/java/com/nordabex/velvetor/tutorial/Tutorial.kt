/*
 * Lists the tutorials Coach can show. Each key names the boolean preference entry that marks the
 * tutorial as seen, so keys must stay distinct, and renaming one makes it show again.
 */
package com.nordabex.velvetor.tutorial

enum class Tutorial(val key: String) {
    EXPLORE("tutorial_explore"),
    AD_DETAIL_OFFER_MADE("tutorial_ad_detail_offer_made"),
    ACTIVITY("tutorial_activity"),
    DEAL_AS_BUYER_OFFER_SENT("tutorial_deal_as_buyer_offer_sent"),
    DEAL_AS_BUYER_OFFER_ACCEPTED("tutorial_deal_as_buyer_offer_accepted"),
    DEAL_AS_BUYER_OFFER_REJECTED("tutorial_deal_as_buyer_offer_rejected"),
    DEAL_AS_SELLER_OFFER_RECEIVED("tutorial_deal_as_seller_offer_received"),
    DEAL_AS_SELLER_OFFER_ACCEPTED("tutorial_deal_as_seller_offer_accepted"),
}
