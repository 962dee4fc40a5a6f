/*
 * Pages through the user's saved addresses from Client.getUserAddresses. The page URLs from each
 * response are kept in prev and next. loadInitial asks with no URL and blocks until its callback
 * has run, whether the request succeeded or failed. loadBefore and loadAfter send the stored URL
 * and return without waiting. Failures go to handleFailure and give the paging callback no result.
 */
package com.nordabex.velvetor.model.datasource

import androidx.paging.PageKeyedDataSource

import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.XTAddress
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.network.ListResponse
import com.nordabex.velvetor.network.NetworkCallback
import com.nordabex.velvetor.network.NetworkError

import java.util.concurrent.CountDownLatch

class MyAddressesDataSource : BasePageKeyedDataSource<String, XTAddress>(VelveTorApplication.getAppContext()) {

    private var prev: String? = null
    private var next: String? = null

    override fun loadInitial(params: PageKeyedDataSource.LoadInitialParams<String>, callback: PageKeyedDataSource.LoadInitialCallback<String, XTAddress>) {
        // Blocks until the first page has been delivered or the request failed
        val cd = CountDownLatch(1)
        Client.getInstance().getUserAddresses(null, null, object : NetworkCallback<ListResponse<XTAddress>>{

            override fun onSuccess(result: ListResponse<XTAddress>) {
                // The first page gets no previous key, so the library never loads before it.
                prev = null
                next = result.nextUrl
                // next is null when the response has no nextUrl, and that ends forward paging at
                // once.
                callback.onResult(result.items, prev, next)
                cd.countDown()
            }

            override fun onFailure(err: NetworkError) {
                // onResult is not called on failure, so the paging callback gets no data for this
                // request.
                handleFailure(err)
                cd.countDown()
            }
        })
        // Both branches count the latch down, so a failed request still releases this wait.
        cd.await()
    }

    override fun loadBefore(params: PageKeyedDataSource.LoadParams<String>, callback: PageKeyedDataSource.LoadCallback<String, XTAddress>) {
        Client.getInstance().getUserAddresses(null, prev, object : NetworkCallback<ListResponse<XTAddress>>{

            override fun onSuccess(result: ListResponse<XTAddress>) {
                prev = result.prevUrl
                callback.onResult(result.items, prev)
            }

            override fun onFailure(err: NetworkError) {
                handleFailure(err)
            }
        })
    }

    override fun loadAfter(params: PageKeyedDataSource.LoadParams<String>, callback: PageKeyedDataSource.LoadCallback<String, XTAddress>) {
        Client.getInstance().getUserAddresses(null, next, object : NetworkCallback<ListResponse<XTAddress>>{

            override fun onSuccess(result: ListResponse<XTAddress>) {
                // Each later page replaces next with its own nextUrl; a null one tells the library
                // nothing follows.
                next = result.nextUrl
                callback.onResult(result.items, next)
            }

            override fun onFailure(err: NetworkError) {
                handleFailure(err)
            }
        })
    }
}
