/*
 * Draws a grey arrow rotated to point in one of four directions, and always measures as a 32dp
 * square. The direction comes from the DisclosureIndicator styled attribute at inflation and can
 * be changed later through setCustomDirection.
 */
package com.nordabex.velvetor.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication

/**
 * Sottoclasse di AppCompatImageView.
 * Implementa la gestione degli elementi grafici della view.
 */
class DisclosureIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) :
    AppCompatImageView(context, attrs) {

    /**
     * Assigning this property does not rotate the view; only setCustomDirection changes the
     * rotation.
     */
    var direction: Direction? = null


    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.DisclosureIndicator)
        // The attribute's integer is used as an index into LEFT, TOP, RIGHT, BOTTOM, so it must be
        // 0 to 3; when the attribute is unset, 0 gives LEFT.
        direction = Direction.values()[array.getInt(0, 0)]
        array.recycle()
        direction?.let { setCustomDirection(it) }
        setImageResource(R.drawable.ic_see_all_arrow_gray)
    }

    /**
     * Rotate the view.
     *
     * @param direction Direction to which the view will be rotated.
     */
    fun setCustomDirection(direction: Direction) {
        val angle =
            when (direction) {
                Direction.LEFT -> 180F
                Direction.TOP -> 270F
                Direction.RIGHT -> 0F
                Direction.BOTTOM -> 90F
            }
        rotation = angle
    }


    /**
     * Ignores both measure specs: a 32dp square with 9dp padding on each side leaves 14dp for the
     * arrow.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setPadding(
            VelveTorApplication.dpToPx(9),
            VelveTorApplication.dpToPx(9),
            VelveTorApplication.dpToPx(9),
            VelveTorApplication.dpToPx(9)
        )
        val largest = VelveTorApplication.dpToPx(32)
        setMeasuredDimension(
            largest,
            largest
        )
    }

    /**
     * Direction enum.
     */
    enum class Direction {
        LEFT, TOP, RIGHT, BOTTOM
    }


}
