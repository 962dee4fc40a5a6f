/*
 * Holds a LiveData of paged delivery methods built by LivePagedListBuilder from a data source
 * factory, 20 items per page with placeholders. init must run before refresh or getItems, because
 * both lateinit fields are assigned only there and reading them earlier throws.
 */
package com.nordabex.velvetor.model.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.nordabex.velvetor.model.DeliveryMethod
import com.nordabex.velvetor.model.datasource.AllDeliveryMethodsDataSource
import com.nordabex.velvetor.model.datasource.AllDeliveryMethodsViewModelDataSourceFactory

class AllDeliveryMethodsViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var data: LiveData<PagedList<DeliveryMethod>>
    private lateinit var factory: AllDeliveryMethodsViewModelDataSourceFactory

    fun init(completionListener: (() -> Unit)?) {
        factory = AllDeliveryMethodsViewModelDataSourceFactory(completionListener)
        val config = PagedList.Config.Builder()
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build()
        data = LivePagedListBuilder(factory, config).build()
    }

    fun refresh() {
        // Calls invalidate on whatever the factory's mutableLiveData currently holds; with no
        // value yet, the ?. call skips it and nothing reloads.
        factory.mutableLiveData.value?.invalidate()
    }

    fun getItems(): LiveData<PagedList<DeliveryMethod>> {
        return data
    }
}
