/*
 * Callback that receives a list of delivery methods and an integer total when they are applied.
 */
package com.nordabex.velvetor.ui

import com.nordabex.velvetor.model.DeliveryMethod

interface ListDeliveryMethodsSubmitCallback {
    fun onApplyDeliveryMethods(deliveryMethods: List<DeliveryMethod>, totalDeliveryMethods: Int)
}
