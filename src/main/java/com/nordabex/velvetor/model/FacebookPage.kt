package com.nordabex.velvetor.model

import com.nordabex.velvetor.network.FacebookGraph

/**
 * A Facebook page the user manages, from the Graph "/{user-id}/accounts" list. image is the
 * page's profile picture, served by the Graph picture endpoint of the page id.
 */
class FacebookPage(val id: String, val name: String) {
    val image: String
        get() = FacebookGraph.url("$id/picture?type=large")
}
