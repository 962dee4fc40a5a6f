/*
 * Fetches JSON documents over HTTP through a lazily created Volley queue and blocks until the
 * cached request completes. An invalid URL, a non-2xx status, an error or a timeout each produce
 * an empty JSON value rather than null.
 */
package com.velvetor.jess.locator

import android.content.Context
import android.webkit.URLUtil
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.velvetor.jess.json.JSON
import com.velvetor.jess.json.JSONInterface
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class NetworkLocator constructor(context: Context) : LocatorInterface {
    private var mRequestQueue: RequestQueue? = null
    val context: Context

    init {
        this.context = context
    }

    override fun fetch(location: String): JSONInterface? {
			if (!URLUtil.isValidUrl(location)) {
			 return JSON();
			}
			val future = RequestFuture.newFuture<NetworkResponse>()
			// The future is both the success and the error listener, so a Volley error surfaces
			// from get() as an ExecutionException.
			val request: CacheRequest = CacheRequest(Request.Method.GET, location, future, future)
			getRequestQueue().add(request)

			return try {
				// Blocks the calling thread for up to 5000 ms; Volley delivers on the main thread
				// by default, so a call made from there can only end by timeout.
				val response: NetworkResponse = future.get(5000, TimeUnit.MILLISECONDS)
				if (response.statusCode in 200..299) {
					JSON(String(response.data, Charsets.UTF_8))
				} else {
					JSON()
				}
			} catch (ex: InterruptedException) {
				JSON()
			} catch (ex: ExecutionException) {
				JSON()
			} catch (e: TimeoutException) {
				JSON()
			} catch (e: Throwable) {
				JSON()
			}
    }

    fun getRequestQueue(): RequestQueue {
			// One queue is reused per locator, so clearCache empties the same disk cache that
			// fetch fills.
			mRequestQueue = mRequestQueue ?: Volley.newRequestQueue(this.context)
			return mRequestQueue as RequestQueue
    }

    fun clearCache() {
			this.getRequestQueue().getCache().clear()
    }
}
