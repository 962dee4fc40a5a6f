/*
 * A compound view that inflates its own layout and shows a geoarea choice as an icon plus text.
 * Each constructor inflates the same layout, binds the two child views and resets to the empty
 * state. setGeoarea then switches between a black drop-down arrow with the city label when nothing
 * is chosen and a black close icon with the area's desc once one is set, storing the choice in
 * geoArea.
 */
package com.nordabex.velvetor.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.nordabex.velvetor.R
import com.nordabex.velvetor.model.XTGeoarea

class ShowcaseSelector : ConstraintLayout {
    constructor(context: Context) : super(context) {
        // The null initializer of geoArea runs before this body, so the setGeoarea(null) call
        // below is the last write to it.
        val layoutInflater = LayoutInflater.from(getContext())
        layoutInflater.inflate(R.layout.showcase_selector, this)
        icon = findViewById(R.id.showcase_selector_icon)
        textView = findViewById(R.id.showcase_selector_textview)
        setGeoarea(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val layoutInflater = LayoutInflater.from(getContext())
        layoutInflater.inflate(R.layout.showcase_selector, this)
        icon = findViewById(R.id.showcase_selector_icon)
        textView = findViewById(R.id.showcase_selector_textview)
        setGeoarea(null)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val layoutInflater = LayoutInflater.from(getContext())
        layoutInflater.inflate(R.layout.showcase_selector, this)
        icon = findViewById(R.id.showcase_selector_icon)
        textView = findViewById(R.id.showcase_selector_textview)
        setGeoarea(null)
    }

    private fun setCloseIcon() {
        // The local shadows the icon property, so this.icon is needed below; if the drawable is
        // missing, the image is cleared.
        val icon = ContextCompat.getDrawable(context, R.drawable.ic_delete_24dp)
        // SRC_IN keeps the drawable's shape but paints it solid black.
        icon?.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        this.icon.setImageDrawable(icon)
    }

    private fun setDropDownIcon() {
        val icon = ContextCompat.getDrawable(context, R.drawable.ic_arrow_down)
        icon?.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        this.icon.setImageDrawable(icon)
    }

    fun setGeoarea(geoarea: XTGeoarea?) {
        geoArea = geoarea
        if (geoarea == null) {
            setDropDownIcon()
            textView.setText(getResources().getText(R.string.city))
        } else {
            setCloseIcon()
            textView.setText(geoarea.desc)
        }
    }

    val icon: AppCompatImageView
    val textView: AppCompatTextView
    var geoArea: XTGeoarea? = null
}
