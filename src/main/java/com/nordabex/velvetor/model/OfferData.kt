/*
 * Keeps the state of one offer: its type, ad, price, optional deal and seller, plus choices made
 * later such as dates, delivery address, payment and delivery method. On construction it copies
 * the deal id, marks a store seller, copies the ad's delivery methods behind a blank first entry,
 * and passes the payments through the same setter used later.
 */
package com.nordabex.velvetor.model

import com.nordabex.velvetor.utils.OfferFlowManager

import org.json.JSONObject

import java.util.Date

data class OfferData(val offerType : OfferFlowManager.OfferFlowType,
                     var ad : XTAd,
                     var price : Double,
                     var deal : XTDeal?,
                     var seller : User,
                     private var possiblePayments : List<PaymentMethod> = arrayListOf()){

    var startDate : Date? = null
    var endDate : Date? = null
    var myAd : XTAd? = null
    var deliveryAddress : XTAddress? = null

    var selectedPayment : PaymentMethod? = null

    /**
     * Stays 0 when there is no deal or the deal has no id.
     */
    var dealId : Long = 0
    var deliveryMethods : MutableList<DeliveryMethod> = mutableListOf()
    var selectedDeliveryMethod : DeliveryMethod? = null

    var isSellerStore : Boolean = false

    init {
        deal?.id?.let {
            dealId=it
        }
        isSellerStore = seller.accountType == User.AccountType.STORE
        ad.deliveryMethods.map { deliveryMethods.add(it) }

        // Index 0 holds the blank entry even when the ad has no delivery methods.
        deliveryMethods.add(0, DeliveryMethod(JSONObject()))

        setPossiblePayments(possiblePayments)
    }

    // A non-empty list gets an empty placeholder entry in front
    fun setPossiblePayments(payments : List<PaymentMethod>){
        // An empty list stays empty with no blank entry; two payments give three entries, the
        // blank PaymentMethod first, in a new list apart from the caller's.
        possiblePayments = ArrayList<PaymentMethod>()
        if(!payments.isEmpty()){
            val pay = ArrayList<PaymentMethod>()
            pay.add(0, PaymentMethod())
            pay.addAll(payments)
            possiblePayments = pay
        }
    }

    fun getPossiblePayments() : List<PaymentMethod> {
        return possiblePayments
    }
}
