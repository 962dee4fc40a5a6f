package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.json.getRawValue
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jessui.R
import com.velvetor.jessui.builder.utilities.UISchema.Keys
import com.velvetor.jessui.renderer.RendererInterface
import com.velvetor.jessui.utils.Generic

/**
 * Layout that extends RelativeLayout.
 *
 * The aim of this layout is contains the label, the abstract control
 * and the error message; it's is then used as view for each specific control.
 *
 * @param context The context the control is running in, through which it can
 *        access the current theme, resources, etc
 * @param isInline True if the control is inline, false otherwise
 * @param divider View to be inserted as divider
 * @param attrs the attributes of the XML tag 'ControlContainer'
 * @param defStyleAttr An attribute in the current theme that contains a
 *        reference to a style resource that supplies default values for
 *        the view. Can be 0 to not look for defaults.
 */
open class ControlContainer @JvmOverloads constructor(context: Context, val isInline: Boolean, private val divider: View? = null,
                            titleLayout: Int = R.layout.jessui_item_container_title_layout,
                            descriptionLayout: Int = R.layout.jessui_item_container_description_layout,
                            errorLayout: Int = R.layout.jessui_item_container_error_layout,
                            attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr),
    ControlContainerInterface
{
    override lateinit var scope: String
    override lateinit var instance: JSONInterface
    override var uiSchema: JSONInterface? = null
    override lateinit var renderer: RendererInterface
    override lateinit var validationErrors: Map<String, Array<String>>
    override var parentControl: ControlInterface? = null
    override var instanceIndex: String? = null
    override var isExpandableTouch: Boolean = true
    override var isInError: Boolean = false
    override var isRequired: Boolean? = null
    override var value: Any? = null
        set(value) { field = value}
    override var isRefreshable: Boolean = true
        set(value) {
            (control as? ControlInterface)?.isRefreshable = value
            field = value
        }
    override var control: View? = null
        get() = field
        set(value) {
            // Each non-null assignment adds the view again; null only clears the field and leaves
            // any earlier view in place.
            if (value != null) {
                // the control is inserted after the TextView that contains the label
                if (isInline) {
                    // Inline controls go into the wrapper that holds the title, so both share one
                    // row.
                    verticalContainerLayout.findViewById<ViewGroup>(R.id.relative_layout_container).addView(value)
                }
                else {
                    // Index 1 is right after the title, giving title, control, error, description.
                    verticalContainerLayout.addView(value, 1)
                }
                if (value is PushControl) {
                    this.isFocusableInTouchMode = true
                }
            }
            field = value
        }

    override var title: String? = null
        set(value) {
            // A null title keeps the old text, and the title stays GONE until one is set.
            if (value != null) {
                // The title layout must contain a TextView with id container_title, or this
                // throws.
                findViewById<TextView>(R.id.container_title).text = value
                titleView?.visibility = View.VISIBLE
            }
            field = value
        }
    override var description: String? = null
        set(value) {
            if (value != null) {
                findViewById<TextView>(R.id.container_description).text = value
                descriptionView?.visibility = View.VISIBLE
            }
            field = value
        }

    private var titleView: View? = null
    private var errorView: View? = null
    private var descriptionView: View? = null

    private val horizontalContainerLayout: LinearLayout = LinearLayout(context)
    private val verticalContainerLayout: LinearLayout = LinearLayout(context)

    override val instancePath: String
        get() = super<ControlContainerInterface>.instancePath
    override val instancePointer: AbsoluteJSONPointer
        get() = super<ControlContainerInterface>.instancePointer
    /**
     * Refresh indexes of children control.
     */
    override fun refreshIndexes() {
        super<ControlContainerInterface>.refreshIndexes()
    }

    /**
     * Returns divider view.
     * @return [View] used as divider view
     */
    fun getDivider(): View? {
        return divider
    }

    /**
     * Set initial property about the control.
     * @param parent The parent object that wrap this instance
     * @param instanceIndex The index where the instance is
     * @param scope Reference to the corresponding UI schema
     * @param instance Instance to be bound
     * @param uiSchema UI Schema definition
     * @param renderer Renderer for sub-controls
     * @param validationErrors Validation errors to display
     */
    override fun setData(parent: ControlInterface?, instanceIndex: String?, scope: String, instance: JSONInterface, uiSchema: JSONInterface, renderer: RendererInterface, validationErrors: Map<String, Array<String>>) {
        super<ControlContainerInterface>.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)

        this.tag = scope
        this.uiSchema = uiSchema


        // check if isDisabled
        if (this.uiSchema?.getObj()?.get(Keys.Disabled.key)?.getBoolean() != null) {
            val disabled = this.uiSchema?.getObj()?.get(Keys.Disabled.key)?.getBoolean()
            control?.isEnabled = !disabled!!
            if (disabled == true) {
                // Dims the title to 25% opacity.
                titleView?.alpha = 0.25f
            }
        }

        // check if Extra
        if (this.uiSchema?.getObj()?.get(Keys.Extra.key)?.getBoolean() != null) {
            val extra = this.uiSchema?.getObj()?.get(Keys.Extra.key)?.getBoolean()
            if (extra!!) {
                Generic.addMinusButton(renderer, this)
            }
        }

        this.valuateErrors(
            scope,
            instance,
            validationErrors,
            renderer.submitFlag == true,
            this.uiSchema?.getObj()?.get(Keys.Nested.key)?.getBoolean()
        )
    }

    /**
     * Function for triggering the validation error on the abstract container layout.
     */
    private fun valuateErrors(scope: String, instance: JSONInterface, validationErrors: Map<String, Array<String>>, isSubmitAlreadyOccurred: Boolean, isNested: Boolean?) {
        // filter validationErrors
        var errorsFiltered: List<Array<String>> = ArrayList()

        var required: MutableList<String> = ArrayList()

        for (error in validationErrors) {
            val value = error.key.split("/").last()
            if (value == Keys.Required.key) {
                required.add(error.key)
            }

            // Check if control has the same scope of the error
            val array = if (scope == error.key) error.value else null
            // Only an exact scope match counts here; errors on child paths are handled in the
            // nested branch below.
            if (array != null) errorsFiltered += listOf(array)
        }

        // Errors for this scope win; the required check runs only when there are none.
        if (errorsFiltered.size > 0) {
            this.onValidationError(errorsFiltered)
        }
        else {
            // Clears any earlier error before deciding whether a required error is shown.
            this.onNothingValidationError()

            // Show required errors if submit press
            val checkRequired = {
                val instancePath = this.instancePath
                val uiSchema = this.uiSchema!!
                val instanceValue = instance.navigate(AbsoluteJSONPointer(instancePath))?.getRawValue()
                val defaultVal = uiSchema.getObj()?.get(Keys.Default.key)?.getRawValue()
                val value = instanceValue ?: defaultVal

                if (value == null) {
                    // Missing means the instance value and the uiSchema default are both null;
                    // true tells the caller an error was shown.
                    this.onValidationError(listOf(arrayOf("is Required")))
                    true
                }
                else false
            }

            // Required errors stay hidden until the first submit.
            if (isSubmitAlreadyOccurred) {

                if (isNested == true) {
                    for (error in validationErrors) {
                        // Matching is by path, so the error key equal to the scope counts,
                        // child paths included.
                        if (error.key == scope || error.key.startsWith("$scope/")) {
                            // Stops at the first missing value; otherwise a generic message is
                            // shown once per matching key.
                            if (checkRequired()) return
                            else this.onValidationError(listOf(arrayOf("error")))
                        }
                    }
                }
                else {
                    // Uses the uiSchema stored by setData, which the lambda also depends on.
                    if (uiSchema?.getObj()?.get(Keys.Required.key)?.getBoolean() == true) {
                        checkRequired()
                    }
                }

            }
        }
    }

    /**
     * Triggered when a validation error occurs.
     */
    open fun onValidationError(errors: List<Array<String>>) {
        // An empty list leaves the current error state unchanged.
        if (errors.isEmpty()) return
        this.errorView?.visibility = View.VISIBLE
        this.isInError = true
        // Only the last message of the last array is shown: [["a","b"],["c"]] shows "c".
        this.findViewById<TextView>(R.id.container_error).text = errors.last().last()
    }

    /**
     * Triggered when no validation error occurs.
     */
    open fun onNothingValidationError() {
        this.errorView?.visibility = View.GONE
        this.isInError = false
        this.findViewById<TextView>(R.id.container_error).text = ""
    }

    /**
     * Append the remove button.
     */
    fun setRemoveButton(onClickListener: View.OnClickListener) : View {
        // Called twice, this returns the first button and keeps its original listener.
        var removeButton = findViewById<View>(R.id.remove_button)
        if (removeButton != null) {
            return removeButton
        }

        // Inflated without a root, so layout params have to be set by hand.
        removeButton = RelativeLayout.inflate(context, R.layout.jessui_remove_button_layout, null)

        val layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        val margin = Generic.dpToPx(context, 8).toInt()
        layoutParams.setMargins(margin, 0, margin, 0)
        removeButton.layoutParams = layoutParams
        removeButton?.setOnClickListener(onClickListener)

        // Appended after the weighted column, so it sits at the row's end.
        horizontalContainerLayout.addView(removeButton)

        return removeButton
    }

    // Runs after the two layout properties above are initialised; declared above them, it would
    // see them null.
    init {
        horizontalContainerLayout.orientation = LinearLayout.HORIZONTAL
        horizontalContainerLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        this.addView(horizontalContainerLayout)
        (horizontalContainerLayout.layoutParams as LayoutParams).addRule(CENTER_VERTICAL)

        verticalContainerLayout.orientation = LinearLayout.VERTICAL
        // Zero width with weight 1 lets the column take whatever width the remove button leaves.
        verticalContainerLayout.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT).apply { weight = 1f }
        horizontalContainerLayout.addView(verticalContainerLayout)

        // inflate the layout of the title
        titleView = RelativeLayout.inflate(context, titleLayout, null)
        if (isInline) {
            // This wrapper must contain relative_layout_container, which the control setter looks
            // up.
            val container = RelativeLayout.inflate(context, R.layout.jessui_relative_layout, null) as ViewGroup
            container.addView(titleView)
            verticalContainerLayout.addView(container)
        }
        else {
            verticalContainerLayout.addView(titleView)
            // Non-inline rows are at least 60dp tall.
            this.minimumHeight = Generic.dpToPx(context, 60).toInt()
        }
        titleView?.visibility = View.GONE

        // inflate the layout of the error
        errorView = RelativeLayout.inflate(context, errorLayout, null)
        errorView?.visibility = View.GONE
        // Title, error, description order is what makes index 1 in the control setter land after
        // the title.
        verticalContainerLayout.addView(errorView)

        // inflate the layout of the description
        descriptionView = RelativeLayout.inflate(context, descriptionLayout, null)
        descriptionView?.visibility = View.GONE
        verticalContainerLayout.addView(descriptionView)

        setOnClickListener {
            // Taps on the container reach the control only when it exists, is enabled and
            // expandable touch is on.
            if (isExpandableTouch && control != null && control!!.isEnabled) {
                if (control is Selector) {
                    // Selector controls get focus instead of a click.
                    control?.requestFocus()
                }
                else {
                    control?.performClick()
                }
            }
        }

        if (divider != null) {
            // Added to the outer RelativeLayout, not the vertical column.
            this.addView(divider)
        }
    }

}
