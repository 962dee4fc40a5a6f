/*
 * Checks a YouTube video by id on a background coroutine and reports through a callback whether it
 * is an ordinary video rather than a broadcast. Constructing the object starts the request at
 * once, and the callback then runs on an IO thread, not the main thread. The request asks the Data
 * API for the snippet part, using the app's key and a root URL read from application metadata. Any
 * IOException reports false.
 */
package com.nordabex.velvetor.xtvideo

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.VideoListResponse
import com.google.api.services.youtube.model.VideoSnippet
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class YoutubeAPI(
    private val source: String,
    private val callback: OnResponseCallback
) {

    interface OnResponseCallback {
        fun onVideoResponse(isValid: Boolean)
    }

    private val jsonFactory: JsonFactory = JacksonFactory.getDefaultInstance()

   init {
       getYoutubeData()
   }

    private fun getYoutubeData() {
        GlobalScope.launch(Dispatchers.IO) {
            val videosListSimpleRequest: YouTube.Videos.List =
                getService().videos().list("snippet").setKey(
                    VelveTorApplication.getAppContext().getString(R.string.youtube_api_key)
                ).setId(source)
            var videoListResponse: VideoListResponse? = null
            try {
                videoListResponse = videosListSimpleRequest.execute()
                callback.onVideoResponse(parseJSONResponse(videoListResponse))
            } catch (e: IOException) {
                callback.onVideoResponse(false)
            }

        }


    }

    private fun getService(): YouTube {
        val httpTransport: HttpTransport = AndroidHttp.newCompatibleTransport()
        return YouTube.Builder(httpTransport, jsonFactory, null)
            .setRootUrl(VelveTorApplication.getApplicationMetadata().getString("YOUTUBE_API_ROOT_URL")).build()
    }

    private fun parseJSONResponse(videoListResponse: VideoListResponse?): Boolean {

        if (videoListResponse != null && !videoListResponse.items.isNullOrEmpty()) {


            val snippet: VideoSnippet? = videoListResponse.items[0].snippet

            // The snippet is a map of parsed fields, so null or empty means the item carried no
            // snippet data.
            if (snippet.isNullOrEmpty())
                return false

            val liveBroadcastContent = snippet.liveBroadcastContent

            // True only when liveBroadcastContent is "none"; a "live" or "upcoming" broadcast
            // reports false.
            return liveBroadcastContent.equals("none")
        }

        return false
    }
}
