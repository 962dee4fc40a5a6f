/*
 * Gives the paging library the full list of delivery methods as one page. loadInitial fetches the
 * list through EssentialItems and hands it over with null previous and next keys, so the library
 * never asks for neighbouring pages. The optional completion listener runs only when the list
 * comes back empty.
 */
package com.nordabex.velvetor.model.datasource

import androidx.paging.PageKeyedDataSource

import com.nordabex.velvetor.AllDeliveryMethodsCallback
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.DeliveryMethod
import com.nordabex.velvetor.utils.EssentialItems

class AllDeliveryMethodsDataSource(val completionListener: (() -> Unit)? = null) : BasePageKeyedDataSource<String, DeliveryMethod>(VelveTorApplication.getAppContext()) {

    override fun loadInitial(params: PageKeyedDataSource.LoadInitialParams<String>, callback: PageKeyedDataSource.LoadInitialCallback<String, DeliveryMethod>) {
        EssentialItems.getAllDeliveryMethods(object : AllDeliveryMethodsCallback{
            override fun onListRequired(deliveryMethods: MutableList<DeliveryMethod>) {
                // Null keys on both sides mark this as the only page.
                callback.onResult(deliveryMethods, null, null)
                if (deliveryMethods.isEmpty()) completionListener?.invoke()
            }
        })
    }

    /**
     * Left empty because the single page offers no next key to load from.
     */
    override fun loadAfter(params: PageKeyedDataSource.LoadParams<String>, callback: PageKeyedDataSource.LoadCallback<String, DeliveryMethod>) {

    }

    override fun loadBefore(params: PageKeyedDataSource.LoadParams<String>, callback: PageKeyedDataSource.LoadCallback<String, DeliveryMethod>) {
    }

}
