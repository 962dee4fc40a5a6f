package com.nordabex.velvetor.jess

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.nordabex.velvetor.R

/**
 * Placeholder shown while a form level is being built: a column of the same shimmering rows the
 * attributes dialog shows while it loads.
 *
 * It takes the place of the jessui "shimmer" view, so it carries that id: JessUiFragment finds it
 * by id to show and hide it.
 */
class CustomShimmer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    rows: Int = 10
) : LinearLayout(context, attrs) {

    init {
        id = R.id.shimmer
        orientation = VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setBackgroundColor(ContextCompat.getColor(context, R.color.velvetorWhite))

        val inflater = LayoutInflater.from(context)
        repeat(rows) {
            inflater.inflate(R.layout.shimmering_attribute_viewholder, this, true)
        }
    }
}
