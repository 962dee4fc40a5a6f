/*
 * Base editable field for form controls bound to a JSON instance: the init block sets a
 * transparent background, padding and an input type chosen by which of Text, Integer, Number or
 * TextArea the control is. For Integer or Number it also limits keys to digits and the locale's
 * decimal separator and installs a watcher that rolls back bad edits. setData shows the instance
 * value at instancePath, or the UI schema default, mapped through enumNames when present, and
 * records that text in initialValue. resetInputType, hideKeyboard and the keyboard helpers act on
 * the system InputMethodManager for this view.
 */
package com.velvetor.jessui.renderer.controls

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jess.json.rawValue
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer
import com.velvetor.jessui.builder.utilities.UISchema
import com.velvetor.jessui.renderer.RendererInterface
import com.velvetor.jessui.utils.Generic
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import kotlin.math.roundToInt

abstract class EditTextControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatEditText(context, attrs, defStyleAttr), ControlInterface {

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // Set during construction, so the keyboard class matches the subclass before any data is
        // bound; resetInputType applies the same value again.
        inputType = getControlInputType()

        // 17 dp on the sides and 4 dp top and bottom, rounded to whole pixels.
        val padding = Generic.dpToPx(context, 17).roundToInt()
        val paddingV = Generic.dpToPx(context, 4).roundToInt()

        setPadding(padding, paddingV, padding, paddingV)

        if (this is Integer || this is Number) {
            // In a comma locale this allows "0123456789,"; for Number, afterTextChanged later
            // narrows the set once a separator is present.
            keyListener = DigitsKeyListener.getInstance("0123456789${getDecimalSeparator()}")
            controlInput()
        }
    }

    override var parentControl: ControlInterface? = null

    override lateinit var instance: JSONInterface
    override var instanceIndex: String? = null
    override lateinit var renderer: RendererInterface
    override lateinit var scope: String
    override var uiSchema: JSONInterface? = null
    override lateinit var validationErrors: Map<String, Array<String>>
    override var value: Any? = null
    override var isRefreshable: Boolean = true
    /**
     * Empty until setData finds a value; afterwards it holds exactly the text that was displayed.
     */
    var initialValue: String = ""

    override fun setData(
        parent: ControlInterface?,
        instanceIndex: String?,
        scope: String,
        instance: JSONInterface,
        uiSchema: JSONInterface,
        renderer: RendererInterface,
        validationErrors: Map<String, Array<String>>
    ) {
        // Runs first so the stored properties are in place before instancePath is read below.
        super.setData(parent, instanceIndex, scope, instance, uiSchema, renderer, validationErrors)

        val instancePath = this.instancePath
        val instanceValue = instance.navigate(AbsoluteJSONPointer(instancePath))?.rawValue
        val uiSchemaValue = uiSchema.obj?.get(UISchema.Keys.Default.key)?.rawValue

        // The instance value wins over the schema default; when both are null the text is left as
        // it was.
        val value = instanceValue ?: uiSchemaValue

        if (value != null) {
            // With enumNames, the label of the entry whose "key" equals the value is shown.
            // No label is shown when no entry matches.
            uiSchema.obj?.get(UISchema.Keys.EnumNames.key)?.array?.let { enumArray ->
                val filtered = enumArray.filter { it.obj?.get("key")?.string == value }
                // Only the first matching entry counts, and keys are compared as strings, so a raw
                // value matches only when it is an equal String.
                val fieldValue = filtered.firstOrNull()?.obj?.get("value")?.string

                if (fieldValue != null) {
                    setText(fieldValue)
                    this.initialValue = fieldValue
                }

                // Returning here keeps the raw key from being shown when enumNames exists, even if
                // no label matched.
                return
            }

            setText(value.toString(), TextView.BufferType.EDITABLE)
            this.initialValue = value.toString()
        }
    }

    /**
     * Restores the type chosen at construction and then asks for the soft keyboard.
     */
    fun resetInputType() {
        inputType = getControlInputType()
        showKeyboard()
    }

    /**
     * Text subclasses get a numeric class (with the decimal flag for Number), TextArea gets
     * multi-line text, everything else plain text.
     */
    private fun getControlInputType(): Int {
        return if (this is Text) {
            if (this is Integer) InputType.TYPE_CLASS_NUMBER else if (this is Number) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_TEXT
        }
        else if (this is TextArea) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        else InputType.TYPE_CLASS_TEXT
    }

    fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this.windowToken, 0)
    }

    private fun showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A keyboard that is already visible stays shown.
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun getDecimalSeparator(): Char {
        // The separator comes from the default locale, for example '.' or ','.
        val symbols = (NumberFormat.getInstance() as DecimalFormat).decimalFormatSymbols
        return symbols.decimalSeparator
    }

    // Reverts edits that are not valid numbers, have more than 10 integer digits or more than 3 decimals
    private fun controlInput() {
        // Shared by the watcher callbacks: each edit first stores the previous text here so it can
        // be restored.
        var oldText = ""

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                oldText = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty text is never checked, so the user can always clear the field.
                if (s != null && s.isNotEmpty()) {

                    if (this@EditTextControl is Integer) {
                        try {
                            // Parsing is the only check: text beyond Int range, such as
                            // "2147483648", throws and is replaced by the previous text.
                            s.toString().toInt()
                        } catch (e: NumberFormatException) {
                            this@EditTextControl.setText(oldText)
                        }
                    }
                    else {
                        try {
                            val currentText = s.toString()

                            val floatVal: String = if (currentText.contains(getDecimalSeparator())) currentText.substringAfter(getDecimalSeparator()) else ""
                            val intVal: Double = currentText.substringBefore(getDecimalSeparator()).toDouble()

                            val inputErrorCondition = currentText.substringBefore(getDecimalSeparator()).length > 10 || intVal < 0

                            // The first entry into an empty field is normalised through
                            // BigDecimal, so "05" becomes "5", with the listener removed so the
                            // rewrite does not re-enter this check.
                            if (oldText.isEmpty()) {
                                val newNumber = BigDecimal(currentText.replace(getDecimalSeparator(), '.')).toString()
                                this@EditTextControl.removeTextChangedListener(this)
                                this@EditTextControl.setText(if (newNumber.contains('.')) newNumber.replace('.', getDecimalSeparator()) else newNumber)
                                addTextChangedListener(this)

                                try {
                                    // Places the cursor at the end; an out-of-range index is
                                    // ignored.
                                    this@EditTextControl.setSelection(newNumber.length)
                                } catch (e: IndexOutOfBoundsException) {}

                                println()
                            }
                            else if (floatVal.toCharArray().size > 3 || inputErrorCondition) {
                                // Rejected edits restore the snapshot taken before the change.
                                this@EditTextControl.setText(oldText)

                                try {
                                    this@EditTextControl.setSelection(oldText.length - 1)
                                } catch (e: IndexOutOfBoundsException) {}
                            }
                        } catch (e: NumberFormatException) {
                            // Any unparsable text is handled the same way as an out-of-range one.
                            this@EditTextControl.setText(oldText)

                            try {
                                this@EditTextControl.setSelection(oldText.length - 1)
                            } catch (e: IndexOutOfBoundsException) {}
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
                if (this@EditTextControl is Number) {
                    // Once a separator is present only digits may be typed, so a second separator
                    // is blocked; deleting it makes the separator available again.
                    val typeString = if(s.toString().contains(getDecimalSeparator())) "0123456789" else "0123456789${getDecimalSeparator()}"
                    this@EditTextControl.keyListener = DigitsKeyListener.getInstance(typeString)
                }
            }

        })
    }
}
