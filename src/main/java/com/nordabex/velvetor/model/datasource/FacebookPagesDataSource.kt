/*
 * Pages through the Facebook pages of the logged-in user via the Graph API accounts edge.
 * loadInitial requests the first page for the current token's user. parseResponse turns the data
 * array into FacebookPage objects and stores the before/after cursors in prev and next, which
 * loadBefore and loadAfter then send as their request path. onFinishedLoading is called before the
 * first request goes out, and onFinishedLoadingWithoutResult is called when that first page is
 * empty.
 */
package com.nordabex.velvetor.model.datasource

import androidx.paging.PageKeyedDataSource

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.FacebookPage
import com.nordabex.velvetor.network.FacebookGraph
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback

import org.json.JSONException

class FacebookPagesDataSource(val fragment: FinishedLoadingCallback) : BasePageKeyedDataSource<String, FacebookPage>(VelveTorApplication.getAppContext()) {

    /**
     * Cursors from the most recently parsed response, shared by all three load methods.
     */
    private var prev: String? = null
    private var next: String? = null

    override fun loadInitial(params: PageKeyedDataSource.LoadInitialParams<String>, callback: PageKeyedDataSource.LoadInitialCallback<String, FacebookPage>) {
        fragment.onFinishedLoading()
        val request = GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/${AccessToken.getCurrentAccessToken()?.userId}/accounts",
            null,
            HttpMethod.GET,
            GraphRequest.Callback {
                // Only an error-free response is parsed; an error becomes an empty list. For
                // example, a Graph error gives pages = [], the callback gets an empty page, and
                // onFinishedLoadingWithoutResult fires.
                var pages: List<FacebookPage>? = if (it.error == null) null else listOf()
                if (pages == null) pages = parseResponse(it)
                // parseResponse has just set prev and next, so the first page carries the cursors
                // of this same response.
                callback.onResult(pages, prev, next)
                if (pages.isEmpty()) {
                    fragment.onFinishedLoadingWithoutResult()
                }
            })
        FacebookGraph.executeAsync(request)
    }

    override fun loadBefore(params: PageKeyedDataSource.LoadParams<String>, callback: PageKeyedDataSource.LoadCallback<String, FacebookPage>) {
        val request = GraphRequest(
            AccessToken.getCurrentAccessToken(),
            prev,
            null,
            HttpMethod.GET,
            GraphRequest.Callback {

                var pages: List<FacebookPage>? = if (it.error == null) null else listOf()
                if (pages == null) pages = parseResponse(it)
                // An empty page clears prev, so the library gets a null key and stops loading
                // earlier pages.
                if (pages.isEmpty()) prev = null
                callback.onResult(pages, prev)

            })
        FacebookGraph.executeAsync(request)
    }

    override fun loadAfter(params: PageKeyedDataSource.LoadParams<String>, callback: PageKeyedDataSource.LoadCallback<String, FacebookPage>) {
        val request = GraphRequest(
                AccessToken.getCurrentAccessToken(),
                next,
                null,
                HttpMethod.GET,
                GraphRequest.Callback {

                    var pages: List<FacebookPage>? = if (it.error == null) null else listOf()
                    if (pages == null) pages = parseResponse(it)
                    // An empty page clears next, which ends paging forward.
                    if (pages.isEmpty()) next = null
                    callback.onResult(pages, next)

                })
        FacebookGraph.executeAsync(request)
    }

    private fun parseResponse(json: GraphResponse): List<FacebookPage> {
        val list = mutableListOf<FacebookPage>()
        try {
            // A missing paging or cursors object sets both cursors to null through the safe calls.
            val paging = json.jsonObject?.getJSONObject("paging")
            val cursors = paging?.getJSONObject("cursors")
            prev = cursors?.optString("before")
            next = cursors?.optString("after")
            // A JSONException here or in any item stops parsing, and the items added so far are
            // still returned.
            val data = json.jsonObject!!.getJSONArray("data")
            var i = 0
            val length = data.length()
            // The length check keeps the do-while from reading index 0 of an empty array.
            if (length > 0) {
                do {
                    val obj = data.getJSONObject(i)
                    val id = obj.getString("id")
                    val name = obj.getString("name")
                    list.add(FacebookPage(
                            id, name
                    ))
                } while (++i < length)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Returns a read-only copy of the collected pages.
        return list.toList()
    }
}
