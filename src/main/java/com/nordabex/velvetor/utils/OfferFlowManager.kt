/*
 * Builds the chain of offer-flow steps and returns its first step. One instance of each step is
 * created with the manager, and makeChain sets their next links from the offer type, the ad type
 * and whether the seller is a store. The delivery-methods step gets this manager as its
 * flowManager, so its next step is chosen at run time by getNextForDeliveryMethods from the picked
 * delivery method. Steps not wired for a given offer type keep next unset.
 */
package com.nordabex.velvetor.utils

import com.nordabex.velvetor.AdType
import com.nordabex.velvetor.model.DeliveryMethod
import com.nordabex.velvetor.model.OfferData
import com.nordabex.velvetor.ui.ad.ConfirmSendOfferDialogFragmentKotlin
import com.nordabex.velvetor.ui.ad.DeliveryMethodsFragment
import com.nordabex.velvetor.ui.ad.SelectAddressOfferFragment
import com.nordabex.velvetor.ui.ad.SelectPaymentMethodFragment
import com.nordabex.velvetor.ui.ad.SendOfferFragmentKotlin

class OfferFlowManager(private val offerData: OfferData) {
    private val sendOffer = SendOfferFragmentKotlin.newInstance()
    private val deliveryMethods = DeliveryMethodsFragment.newInstance()
    private val selectAddress = SelectAddressOfferFragment.newInstance()
    private val selectPaymentMethod = SelectPaymentMethodFragment.newInstance()
    private val confirmSendOfferFragment = ConfirmSendOfferDialogFragmentKotlin.newInstance()

    /**
     * Building the chain
     * */
    fun makeChain(): SendOfferFragmentKotlin {
        deliveryMethods.flowManager = this

        // For example, a product Offer from a non-store seller runs sendOffer, deliveryMethods,
        // then selectAddress or confirm; a Rent from a non-store seller goes straight from
        // sendOffer to confirm.
        when (offerData.offerType) {
            OfferFlowType.Offer -> {
                sendOffer.next = if (offerData.ad.type == AdType.PRODUCT) deliveryMethods
                else selectPaymentMethod

                if (offerData.isSellerStore) {
                    selectAddress.next = selectPaymentMethod
                    selectPaymentMethod.next = confirmSendOfferFragment
                } else {
                    selectAddress.next = confirmSendOfferFragment
                    selectPaymentMethod.next = confirmSendOfferFragment
                }
            }
            OfferFlowType.Barter -> {
                sendOffer.next = confirmSendOfferFragment
            }
            OfferFlowType.Rent -> {
                if (offerData.isSellerStore) {
                    sendOffer.next = selectPaymentMethod
                    selectPaymentMethod.next = confirmSendOfferFragment
                } else {
                    sendOffer.next = confirmSendOfferFragment
                }
            }
        }

        // Only the first step gets offerData here; later steps receive it through
        // showNextFragment.
        sendOffer.offerData = offerData

        return sendOffer
    }

    fun getNextForDeliveryMethods(deliveryMethod: DeliveryMethod): OfferFlowFragment {
        // true goes to selectAddress, whose next was set in makeChain; false clears any stored
        // delivery address; null leaves the address as it is and falls through.
        when (deliveryMethod.isAddressRequired) {
            true -> {
                return selectAddress
            }
            false -> {
                offerData.deliveryAddress = null
            }
            else -> { /*do nothing*/
            }
        }

        // Store sellers still need a payment method; other sellers go straight to confirmation.
        return if (offerData.isSellerStore) selectPaymentMethod
        else confirmSendOfferFragment
    }

    enum class OfferFlowType(type: Int) {
        Offer(0), Barter(1), Rent(2);

        companion object {
            /**
             * Matches by ordinal position, so from(2) gives Rent and any value outside 0 to 2
             * gives null.
             */
            fun from(findValue: Int): OfferFlowType? {
                return try {
                    OfferFlowType.values().first { it.ordinal == findValue }
                } catch (e: NoSuchElementException) {
                    null
                }
            }
        }
    }
}
