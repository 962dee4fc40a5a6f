/*
 * Exposes Facebook pages as a paged LiveData, 20 items per page with placeholders, built from a
 * factory that gets the FinishedLoadingCallback passed to init. init must run before refresh or
 * getItems, since both lateinit fields are assigned only there. Unlike the delivery-method model,
 * init also calls refresh at once.
 */
package com.nordabex.velvetor.model.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.nordabex.velvetor.model.FacebookPage
import com.nordabex.velvetor.model.datasource.FacebookPagesDataSource
import com.nordabex.velvetor.model.datasource.FacebookPagesDataSourceFactory
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback

class FacebookPagesViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var data: LiveData<PagedList<FacebookPage>>
    private lateinit var factory: FacebookPagesDataSourceFactory

    fun init(fragment: FinishedLoadingCallback) {
        factory = FacebookPagesDataSourceFactory(fragment)
        val config = PagedList.Config.Builder()
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build()
        data = LivePagedListBuilder(factory, config).build()
        refresh()
    }

    fun refresh() {
        // Invalidates the value in the factory's mutableLiveData; if it holds nothing yet, the ?.
        // call does nothing.
        factory.mutableLiveData.value?.invalidate()
    }

    fun getItems(): LiveData<PagedList<FacebookPage>> {
        return data
    }
}
