/*
 * Creates a new AllDeliveryMethodsDataSource whenever the paging library asks for one. It passes
 * the completion listener through and posts the newest source to mutableLiveData.
 */
package com.nordabex.velvetor.model.datasource

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.nordabex.velvetor.model.DeliveryMethod

class AllDeliveryMethodsViewModelDataSourceFactory(private val completionListener: (() -> Unit)? = null) : DataSource.Factory<String, DeliveryMethod>() {
    val mutableLiveData = MutableLiveData<AllDeliveryMethodsDataSource>()
    override fun create(): DataSource<String, DeliveryMethod> {
        val ds = AllDeliveryMethodsDataSource(completionListener)
        mutableLiveData.postValue(ds)
        return ds
    }
}
