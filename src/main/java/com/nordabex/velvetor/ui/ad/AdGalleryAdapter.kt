/*
 * Feeds the ad detail gallery, where each position holds an image URL string or an XTVideo.
 * setUrls stores the list and ad type, and for an empty list it turns on one extra placeholder
 * item. Every bind clears the holder's container and builds the item's view anew. An image is
 * loaded through Client and opens ImageDetailGallery with bigImageUrls when tapped. A video gets a
 * player from XTVideoPlayerFactory, tied to the parent fragment's lifecycle, and its cover opens
 * VideoFullScreenDialog. setContexts and setUrls must both run before the first bind, because
 * parentFragment and adType are lateinit.
 */
package com.nordabex.velvetor.ui.ad

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elyeproj.loaderviewlibrary.LoaderImageView
import com.nordabex.velvetor.AdType
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication
import com.nordabex.velvetor.model.XTVideo
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.utils.XTImageView
import com.nordabex.velvetor.xtvideo.VideoFullScreenDialog
import com.nordabex.velvetor.xtvideo.VideoPlayerInterface
import com.nordabex.velvetor.xtvideo.XTVideoPlayerFactory

class AdGalleryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Elements are expected to be String or XTVideo; any other type leaves its cell empty.
     */
    private var urls: ArrayList<Any> = ArrayList()

    private var bigImageUrls: ArrayList<String> = ArrayList()
    private var hasDefaultView: Boolean = false
    private lateinit var imageViewDefault: XTImageView
    private val appContext: Context = VelveTorApplication.getAppContext()
    private lateinit var adType : AdType

    class AdGalleryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun generateUI(
            position: Int,
            hasDefaultView: Boolean,
            itemCount: Int,
            urls: ArrayList<Any>,
            bigImageUrls: ArrayList<String>,
            parentFragment: AdDetailFragment,
            adType: AdType
        ) {
            val inflater = itemView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // A recycled holder still contains the views of its previous item
            (itemView as ViewGroup).removeAllViews()

            // hasDefaultView is true only when urls is empty, so itemCount is 1 and position 0 is
            // the placeholder; urls is never indexed in that case.
            if (hasDefaultView && position == itemCount - 1) {
                // It is inflated without a parent, so its layout params must be set by hand to
                // fill the cell.
                val noImagesLayout = inflater.inflate(R.layout.ad_detail_no_images, null)
                noImagesLayout.layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                (itemView as ViewGroup).addView(noImagesLayout)
            } else {
                if (urls[position] is String) {
                    val imageViewAdImage = LoaderImageView(VelveTorApplication.getAppContext())
                    imageViewAdImage.scaleType = ImageView.ScaleType.FIT_CENTER
                    val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                    // RelativeLayout.TRUE turns the centering rule on.
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                    imageViewAdImage.layoutParams = params
                    imageViewAdImage.setOnClickListener {
                        val imageDetailGallery =
                            ImageDetailGallery.newInstance(bigImageUrls, VelveTorApplication.getAppContext())
                        imageDetailGallery.show(
                            parentFragment.childFragmentManager,
                            ImageDetailGallery::class.simpleName
                        )
                    }
                    // Puts the view into its loading state before the image request starts.
                    imageViewAdImage.resetLoader()
                    // The third argument is 0 for PRODUCT ads and 1 for every other AdType.
                    Client.getInstance().getImage(
                        urls[position] as String,
                        imageViewAdImage,
                        if (adType == AdType.PRODUCT) 0 else 1
                    )
                    (itemView as ViewGroup).addView(imageViewAdImage)
                } else if (urls[position] is XTVideo) {
                    val video: XTVideo = urls[position] as XTVideo
                    // The factory picks the player implementation from the video, and the result
                    // is added as a View, so each implementation must be a View subclass.
                    val vpi = XTVideoPlayerFactory().videoPlayerFromVideo(video)
                    (itemView as ViewGroup).addView(vpi as View)

                    vpi.setVideo(video)
                    // Binding to the fragment's lifecycle lets the player follow that fragment's
                    // lifecycle events.
                    vpi.setLifecycle(parentFragment.lifecycle)

                    vpi.setOnClickCoverListener { clicked ->
                        val videoFullScreenDialog = VideoFullScreenDialog.newInstance(clicked)
                        videoFullScreenDialog.show(
                            parentFragment.childFragmentManager,
                            VideoFullScreenDialog::class.simpleName
                        )
                    }
                }
            }
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy. It must be called before the first bind,
     * since adType is lateinit. hasDefaultView is set only here and is true only for an empty list.
     */
    fun setUrls(urls: ArrayList<Any>, adType: AdType) {
        this.urls = urls
        this.adType = adType
        hasDefaultView = false
        if (urls.isEmpty()) {
            hasDefaultView = true
            imageViewDefault = XTImageView(appContext)
            val drawable: Drawable? =
                ContextCompat.getDrawable(appContext, R.drawable.ic_placeholder_default)
            imageViewDefault.setImageDrawable(drawable)
        }
        // The whole list, and with it the item count, may change, so every item is rebound.
        notifyDataSetChanged()
    }

    /**
     * Each image tap opens the whole list, whatever position was tapped; the list is kept by
     * reference.
     */
    fun setBigImageUrls(bigImageUrls: ArrayList<String>) {
        this.bigImageUrls = bigImageUrls
    }

    private lateinit var parentFragment : AdDetailFragment

    /**
     * parentFragment supplies the child fragment manager for both dialogs and the lifecycle for
     * video players.
     */
    fun setContexts(fragment: AdDetailFragment) {
        parentFragment = fragment;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Each cell starts as an empty container that generateUI fills on every bind.
        val view = inflater.inflate(R.layout.empty_linear_layout, parent, false)
        return AdGalleryViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val adGalleryViewHolder = holder as AdGalleryViewHolder
        adGalleryViewHolder.generateUI(
            position,
            hasDefaultView,
            itemCount,
            urls,
            bigImageUrls,
            parentFragment,
            adType
        )
    }

    override fun getItemCount(): Int {
        // An empty list gives 0 + 1 = 1 item, the placeholder; a list of 3 gives exactly 3.
        return if (hasDefaultView)
            urls.size + 1
        else
            urls.size
    }

}
