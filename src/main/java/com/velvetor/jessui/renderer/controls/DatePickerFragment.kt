package com.velvetor.jessui.renderer.controls

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class DatePickerFragment(private val ctx: Context?, private val callback: Callback?) : DialogFragment(), DatePickerDialog.OnDateSetListener {

    /**
     * Used by the system when it re-creates the picker. The context and callback cannot be
     * restored, so onCreate closes such a picker.
     */
    constructor() : this(null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // onShow fires when the dialog is created, before it appears on screen.
        callback?.onShow()
        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(ctx!!, this, year, month, day)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This fires on every dismissal, including cancel.
        callback?.onDismiss()
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // The month is passed on unchanged, so it is zero-based (0 is January).
        callback?.onDateSet(year, month, dayOfMonth)
    }

    interface Callback {
        fun onDateSet(year: Int, month: Int, dayOfMonth: Int)
        fun onShow()
        fun onDismiss()
    }

}
