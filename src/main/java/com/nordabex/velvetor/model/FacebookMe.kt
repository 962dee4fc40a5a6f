package com.nordabex.velvetor.model

import org.json.JSONObject

/**
 * The logged-in Facebook user, read from the Graph "me?fields=id,name,picture" response. picture
 * is the URL found at picture.data.url. A null response (failed request) leaves every field null.
 */
class FacebookMe(json: JSONObject?) {
    var id: String? = null
    var name: String? = null
    var picture: String? = null

    init {
        if (json != null) {
            id = if (json.isNull("id")) null else json.optString("id")
            name = if (json.isNull("name")) null else json.optString("name")
            picture = json.optJSONObject("picture")?.optJSONObject("data")?.optString("url")
        }
    }
}
