/*
 * A compound view that inflates a count label, a max label and a progress bar, and ties them to an
 * EditText. Every constructor inflates and binds the child views. initWithEditText then caps the
 * field's length and hands the bar and the count label to a VelvetorTextWatcher.
 */
package com.nordabex.velvetor.ui

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.ContentLoadingProgressBar
import com.nordabex.velvetor.R
import com.nordabex.velvetor.ui.sell.VelvetorTextWatcher

class CharacterCountProgressBar : LinearLayout {

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context)
    }

    /**
     * These are assigned in initialize, which every constructor calls, so they are set before
     * initWithEditText can run.
     */
    private lateinit var currentCountTextView: AppCompatTextView
    private lateinit var maxTextView: TextView
    private lateinit var progressBar: ContentLoadingProgressBar

    private fun initialize(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.view_character_count_progress_bar, this)
        currentCountTextView = findViewById(R.id.cpb_current)
        maxTextView = findViewById(R.id.cpb_max)
        progressBar = findViewById(R.id.cpb_bar)
    }

    fun initWithEditText(editText: EditText, viewType: VelvetorTextWatcher.viewType, max: Int) {
        editText.addTextChangedListener(
            VelvetorTextWatcher(context, progressBar, currentCountTextView, viewType)
        )
        // Assigning filters replaces any filters already on the EditText with a single length cap.
        // With max 50, input stops at 50 characters.
        editText.filters = arrayOf(InputFilter.LengthFilter(max))
        // The label and the bar share the same max: with 50, the label reads "50" and the bar's
        // range is 50.
        maxTextView.text = max.toString()
        progressBar.max = max
    }
}
