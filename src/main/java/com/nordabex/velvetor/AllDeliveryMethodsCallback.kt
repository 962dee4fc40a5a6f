/*
 * Callback that receives a mutable list of delivery methods.
 */
package com.nordabex.velvetor

import com.nordabex.velvetor.model.DeliveryMethod

interface AllDeliveryMethodsCallback {
    fun onListRequired(deliveryMethods: MutableList<DeliveryMethod>)
}
