package com.nordabex.velvetor.jess

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Floating action button the user can drag around its parent, so it never hides a form field for
 * good. A touch that moves less than the system touch slop is a tap and triggers the click
 * listener; a longer move only repositions the button, kept inside the parent's bounds.
 */
class MovableFloatingActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.floatingActionButtonStyle
) : FloatingActionButton(context, attrs, defStyleAttr), View.OnTouchListener {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downRawX = 0f
    private var downRawY = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var dragging = false

    init {
        setOnTouchListener(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                // Distance between the finger and the button's top-left corner, kept while dragging.
                offsetX = view.x - downRawX
                offsetY = view.y - downRawY
                dragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && Math.hypot((event.rawX - downRawX).toDouble(), (event.rawY - downRawY).toDouble()) < touchSlop) {
                    return true
                }
                dragging = true
                val parentView = view.parent as? View ?: return true
                val maxX = (parentView.width - view.width).coerceAtLeast(0).toFloat()
                val maxY = (parentView.height - view.height).coerceAtLeast(0).toFloat()
                view.animate()
                    .x((event.rawX + offsetX).coerceIn(0f, maxX))
                    .y((event.rawY + offsetY).coerceIn(0f, maxY))
                    .setDuration(0)
                    .start()
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!dragging) performClick()
                dragging = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                return true
            }
        }
        return false
    }
}
