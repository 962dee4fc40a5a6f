package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.R
import com.velvetor.jessui.renderer.RendererInterface
import com.velvetor.jessui.utils.Generic

/**
 * Vertical, full-width container whose first child is a description view inflated from a layout
 * resource and hidden until a description is set. Assigning group appends that view below the
 * description. The remaining ControlInterface properties are plain storage with no logic.
 */
open class GroupsContainer(
    context: Context,
    descriptionLayout: Int = R.layout.jessui_item_container_description_layout
) : LinearLayout(context), GroupsContainerInterface {

    private var descriptionView: View? = null

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL

        // Inflated with no root and then added, so the description layout is always the first
        // child.
        descriptionView = inflate(context, descriptionLayout, null)
        descriptionView?.visibility = View.GONE

        addView(descriptionView)
    }

    override var description: String? = null
        set(value) {
            if (value != null) {
                // The lookup searches this container's children, which includes the inflated
                // description; setting null later neither clears nor hides it, and each non-null
                // value also adds an 8 dp top margin.
                findViewById<TextView>(R.id.container_description).text = value
                descriptionView?.visibility = View.VISIBLE
                (layoutParams as LayoutParams).topMargin = Generic.dpToPx(context, 8).toInt()
            }

            field = value
        }

    override var group: View? = null
        set(value) {
            // Every assignment appends the view, and earlier groups are not removed, so assigning
            // twice keeps both.
            this.addView(value)
            field = value
        }

    override lateinit var instance: JSONInterface

    override lateinit var renderer: RendererInterface

    override var parentControl: ControlInterface? = null

    override var isRefreshable: Boolean = true

    override var instanceIndex: String? = null

    override lateinit var scope: String

    override var uiSchema: JSONInterface? = null

    override lateinit var validationErrors: Map<String, Array<String>>

    override var value: Any? = null
}
