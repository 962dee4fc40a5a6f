/*
 * Shows a fixed set of placeholder rows while real cluster items load. Each row is inflated from
 * the shimmer layout, and binding resets its image and three text loaders back into their loading
 * animation. The list is used only for its size, and none of its values are read.
 */
package com.nordabex.velvetor.ui.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.elyeproj.loaderviewlibrary.LoaderTextView
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.lib.SquareLoaderImageView

class ShimmeringClusterAdapter: RecyclerView.Adapter<ShimmeringClusterAdapter.ShimmeringClusterViewHolder>() {

    var items = ArrayList<Int>()

    /**
     * The range 0..9 is inclusive, which gives ten placeholder rows.
     */
    init {
        for (i in 0..9) {
            items.add(i)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShimmeringClusterViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.ad_map_recycler_item_shimmer, parent, false)
        return ShimmeringClusterViewHolder(inflatedView)
    }

    /**
     * The position is ignored because every placeholder row looks the same.
     */
    override fun onBindViewHolder(holder: ShimmeringClusterViewHolder, position: Int) {
        holder.shimmer()
    }

    override fun getItemCount() = items.size

    class ShimmeringClusterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val view: View = view
        val image = view.findViewById(R.id.shimmering_ad_item_image) as SquareLoaderImageView
        val title = view.findViewById(R.id.shimmering_ad_item_title) as LoaderTextView
        val price = view.findViewById(R.id.shimmering_ad_item_price) as LoaderTextView
        val distance = view.findViewById(R.id.shimmering_ad_item_distance) as LoaderTextView

        fun shimmer() {
            // The drawable is loaded through the application context and theme, not through the
            // holder's own context.
            image.setImageDrawable(ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().resources, R.drawable.background_badge, VelveTorApplication.getAppContext().theme))
            image.resetLoader()
            // Each text view gets a value first and is then put back into its loading state with
            // resetLoader.
            distance.text = " "
            distance.resetLoader()
            title.text = " "
            title.resetLoader()
            price.text = " "
            price.resetLoader()
        }
    }
}
