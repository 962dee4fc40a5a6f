/*
 * Creates a new MyAddressesDataSource on each paging request and posts the newest one to
 * mutableLiveData.
 */
package com.nordabex.velvetor.model.datasource

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.nordabex.velvetor.model.XTAddress

class MyAddressListDataSourceFactory : DataSource.Factory<String, XTAddress>() {
    val mutableLiveData = MutableLiveData<MyAddressesDataSource>()
    override fun create(): DataSource<String, XTAddress> {
        val ds = MyAddressesDataSource()
        mutableLiveData.postValue(ds)
        return ds
    }
}
