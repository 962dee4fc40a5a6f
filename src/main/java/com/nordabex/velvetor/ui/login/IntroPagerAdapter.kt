/*
 * Builds five onboarding slides for a RecyclerView-backed pager. Each holder wraps an empty linear
 * layout. On every bind it inflates a new tutorial cell, sizes the image from the pager
 * container's height and the title from the display height, and picks the slide image by position
 * and API level. It then fills the title and text from string arrays by position and swaps the new
 * cell into the holder. The container passed in is only read for its height.
 */
package com.nordabex.velvetor.ui.login

import android.app.Activity
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView

import com.nordabex.velvetor.R
import com.nordabex.velvetor.utils.XTImageView

import kotlin.math.roundToInt

class IntroPagerAdapter(private val pagerContainer: LinearLayoutCompat): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val cell = inflater.inflate(R.layout.empty_linear_layout, parent, false)
        return IntroPagerViewHolder(cell)
    }

    override fun getItemCount(): Int {
        // The count is fixed, so both intro string arrays need at least five entries or indexing
        // them throws.
        return 5
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as IntroPagerAdapter.IntroPagerViewHolder).generateUI(pagerContainer, position)
    }

    class IntroPagerViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun generateUI(pagerContainer: LinearLayoutCompat, position: Int) {
            val inflater = LayoutInflater.from(itemView.context)
            // The holder is passed as parent only so the cell gets matching layout params. The
            // cell is attached at the end, after the old children are removed.
            val cell = inflater.inflate(R.layout.tutorial, itemView as ViewGroup, false)
            val resources = (itemView as ViewGroup).context.resources

            val image = cell.findViewById(R.id.tutorial_image) as XTImageView
            val titleContainer = cell.findViewById(R.id.tutorial_title_container) as LinearLayout
            val displayMetrics = DisplayMetrics()
            // The holder's context must be an Activity, because this cast throws for any other
            // context.
            val activity: Activity = cell.context as Activity
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            // The full display height in pixels is used only to size the title width below.
            val height = displayMetrics.heightPixels


            // This runs later on the UI thread and uses the container height at that time. For
            // example, a 1000 px container gives 1000 - 520 = 480, so the image becomes a 480 by
            // 480 square.
            pagerContainer.post {
                val frameHeight = pagerContainer.height - (pagerContainer.height * 0.52f).toInt()
                image.layoutParams = LinearLayout.LayoutParams(frameHeight, frameHeight)
            }

            // The zero width is a placeholder that is overwritten once the width is computed from
            // the display height.
            val titleParams = RelativeLayout.LayoutParams(
                0, //width
                ViewGroup.LayoutParams.WRAP_CONTENT //height
            )
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // For example, a 1920 px display gives 1920 / 2.2 = 872.7, which rounds to 873 px.
            titleParams.width = (height / 2.2f).roundToInt()
            titleContainer.gravity = Gravity.CENTER_HORIZONTAL;
            titleContainer.layoutParams = titleParams

            when (position) {
                // Above API 23 the slide uses setCustomImage with the onboarding_0N drawables, and
                // on API 23 or lower it sets the onboarding_N resource directly.
                0 -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    image.setCustomImage(R.drawable.onboarding_01)
                } else {
                    image.setImageResource(R.drawable.onboarding_1)
                }
                1 -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    image.setCustomImage(R.drawable.onboarding_02)
                } else {
                    image.setImageResource(R.drawable.onboarding_2)
                }
                2 -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    image.setCustomImage(R.drawable.onboarding_03)
                } else {
                    image.setImageResource(R.drawable.onboarding_3)
                }
                3 -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    image.setCustomImage(R.drawable.onboarding_04)
                } else {
                    image.setImageResource(R.drawable.onboarding_4)
                }
                4 -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    image.setCustomImage(R.drawable.onboarding_05)
                } else {
                    image.setImageResource(R.drawable.onboarding_5)
                }
                else -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    image.setCustomImage(R.drawable.onboarding_01)
                } else {
                    image.setImageResource(R.drawable.onboarding_1)
                }
            }

            val title = cell.findViewById(R.id.intro_item_title) as AppCompatTextView
            // The same position indexes the title and text arrays, so both must stay in slide
            // order.
            title.text = resources.getStringArray(R.array.intro_slide_titles)[position]

            val text = cell.findViewById(R.id.intro_item_text) as AppCompatTextView
            text.text = resources.getStringArray(R.array.intro_slide_texts)[position]

            // A recycled holder still holds the cell of the slide it showed before.
            (itemView as ViewGroup).removeAllViews()
            (itemView as ViewGroup).addView(cell)

        }
    }
}
