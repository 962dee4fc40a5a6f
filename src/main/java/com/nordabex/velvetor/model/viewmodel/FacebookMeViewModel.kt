/*
 * Fetches the current Facebook user's id, name and picture with a Graph API "me" GET and publishes
 * the parsed result as LiveData. The request is sent once at construction and again on each
 * refresh call.
 */
package com.nordabex.velvetor.model.viewmodel

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.nordabex.velvetor.model.FacebookMe
import com.nordabex.velvetor.network.FacebookGraph

class FacebookMeViewModel(application: Application) : AndroidViewModel(application) {
    private val data: MutableLiveData<FacebookMe> = MutableLiveData()
    /**
     * Read once at construction; it stays empty when there is no current access token, and refresh
     * does not update it.
     */
    var id: String = AccessToken.getCurrentAccessToken()?.userId ?: ""

    init {
        refresh()
    }

    fun refresh() {
        val parameter = Bundle()
        parameter.putString("fields", "id,name,picture")
        val request = GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameter, HttpMethod.GET) { response ->
            data.postValue(FacebookMe(response.jsonObject))
        }
        FacebookGraph.executeAsync(request)
    }

    fun getFacebookMe(): MutableLiveData<FacebookMe> {
        return data
    }

}
