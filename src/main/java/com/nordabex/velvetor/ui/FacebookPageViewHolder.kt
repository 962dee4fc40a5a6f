/*
 * Binds one FacebookPage to a list row: the name goes into a shimmer text view and Client loads
 * the page image into a shimmer image view. Calling reset brings back the loading placeholders, so
 * a recycled row does not keep showing the previous page's data.
 */
package com.nordabex.velvetor.ui

import android.view.View

import com.elyeproj.loaderviewlibrary.LoaderImageView
import com.elyeproj.loaderviewlibrary.LoaderTextView
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.FacebookPage
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter
import com.nordabex.velvetor.utils.addRippleForeground

class FacebookPageViewHolder(view: View) : BaseRecyclerAdapter.BaseViewHolder<FacebookPage>(view) {
    private var name: LoaderTextView
    private var image: LoaderImageView

    init {
        name = view.findViewById(R.id.facebook_pages_vh_name)
        image = view.findViewById(R.id.facebook_pages_vh_image)
        // initializes a ripple
        view.addRippleForeground()
    }

    /**
     * Both loaders are reset together, so neither the text nor the image keeps stale content.
     */
    override fun reset() {
        name.resetLoader()
        image.resetLoader()
    }

    override fun setData(item: FacebookPage) {
        name.text = item.name
        Client.getInstance()
                .getImage(item.image, image, 2)
    }


}
