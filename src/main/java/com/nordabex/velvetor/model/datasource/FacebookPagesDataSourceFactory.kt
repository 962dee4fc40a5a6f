/*
 * Creates a new FacebookPagesDataSource for the given callback each time the paging library asks
 * for one. It posts that newest source to mutableLiveData.
 */
package com.nordabex.velvetor.model.datasource

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.nordabex.velvetor.model.FacebookPage
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback

class FacebookPagesDataSourceFactory(val fragment: FinishedLoadingCallback) : DataSource.Factory<String, FacebookPage>() {
    val mutableLiveData = MutableLiveData<FacebookPagesDataSource>()
    override fun create(): DataSource<String, FacebookPage> {
        val ds = FacebookPagesDataSource(fragment)
        mutableLiveData.postValue(ds)
        return ds
    }
}
