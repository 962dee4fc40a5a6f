/*
 * Links offer-flow steps through shared offer data and their neighbouring steps.
 */
package com.nordabex.velvetor.utils

import com.nordabex.velvetor.model.OfferData

interface OfferChain {
    var offerData: OfferData
    var prev: OfferFlowFragment?
    var next: OfferFlowFragment
}
