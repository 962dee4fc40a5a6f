/*
 * Exposes a LiveData of paged XTAddress lists built from a data source factory, loading 20 items
 * per page with placeholders, and reloads by invalidating the current source. init must run before
 * refresh or getItems, since both read its lateinit fields.
 */
package com.nordabex.velvetor.model

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.nordabex.velvetor.model.datasource.MyAddressListDataSourceFactory
import com.nordabex.velvetor.model.datasource.MyAddressesDataSource

class MyAddressesViewModel(application: Application): AndroidViewModel(application) {
    private lateinit var factory: MyAddressListDataSourceFactory
    private lateinit var data: LiveData<PagedList<XTAddress>>

    fun init(){
        factory = MyAddressListDataSourceFactory()

        val config = PagedList.Config.Builder()
            .setPageSize(20)
            .setEnablePlaceholders(true)
            .build()

        data = LivePagedListBuilder(factory, config).build()
    }

    fun refresh(){
        // Before the factory has published a source the cast yields null and nothing is reloaded.
        val source = factory.mutableLiveData.value as MyAddressesDataSource?
        source?.invalidate()
    }

    fun getItems() : LiveData<PagedList<XTAddress>> {
        return data
    }
}
