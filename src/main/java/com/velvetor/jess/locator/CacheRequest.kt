/*
 * Volley request that hands back the raw NetworkResponse and caches it on a fixed schedule,
 * whatever cache headers the server sends. It delivers either to a plain listener or, when built
 * with a RequestFuture, to that future so callers can block on the result; errors always go to the
 * error listener.
 */
package com.velvetor.jess.locator

import com.android.volley.Cache
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.RequestFuture

class CacheRequest : Request<NetworkResponse> {
    private val mListener: Response.Listener<NetworkResponse>?
    private val mErrorListener: Response.ErrorListener
    private lateinit var mSyncListener: RequestFuture<NetworkResponse>

    constructor(method: Int, url: String, listener: Response.Listener<NetworkResponse>?, errorListener: Response.ErrorListener) : super(method, url, errorListener) {
        mListener = listener
        mErrorListener = errorListener
    }

    /**
     * The cast selects the listener constructor instead of this one, leaving mListener null so
     * deliverResponse falls through to the future.
     */
    constructor(method: Int, url: String, listener: RequestFuture<NetworkResponse>, errorListener: Response.ErrorListener) : this(method, url, null as Response.Listener<NetworkResponse>?, errorListener) {
        mSyncListener = listener
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<NetworkResponse> {
			// Fixed TTLs replace whatever the headers set: a response parsed at time T is served
			// from cache without revalidation until T+180000 ms and kept until T+86400000 ms.
			val entry: Cache.Entry = HttpHeaderParser.parseCacheHeaders(response) ?: Cache.Entry()
			val now: Long = System.currentTimeMillis()

			val threeMinutes: Long = 3 * 60 * 1000
			val twentyFourHours: Long = 24 * 60 * 60 * 1000

			val softExpire: Long = now + threeMinutes
			val ttl: Long = now + twentyFourHours

			response?.let { entry.data = it.data }
			entry.softTtl = softExpire
			entry.ttl = ttl

			var headerValue: String? = response?.headers?.get("Date")
			headerValue?.let { entry.serverDate = HttpHeaderParser.parseDateAsEpoch(it) }

			// Last-Modified is stored so Volley can send it back in conditional refresh requests.
			headerValue = response?.headers?.get("Last-Modified")
			headerValue?.let { entry.lastModified = HttpHeaderParser.parseDateAsEpoch(it) }

			entry.responseHeaders = response?.headers

			return Response.success(response, entry)
	}

    override fun deliverResponse(response: NetworkResponse?) {
        this.mListener?.let {
					it.onResponse(response)
					return
				}
        mSyncListener.onResponse(response)
    }

    override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
			return super.parseNetworkError(volleyError)
    }

    override fun deliverError(error: VolleyError?) {
			mErrorListener.onErrorResponse(error)
    }
}
