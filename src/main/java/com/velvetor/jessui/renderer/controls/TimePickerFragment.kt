package com.velvetor.jessui.renderer.controls

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class TimePickerFragment(private val callback: Callback?) : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * Used by the system when it re-creates the picker. The callback cannot be restored, so
     * onCreate closes such a picker.
     */
    constructor() : this(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null) {
            dismiss()
        }
    }

    interface Callback {
        fun onShow()
        fun onTimeSet(hourOfDay: Int, minute: Int)
        fun onDismiss()
    }

    /**
     * The picker opens at the current time. The clock shows 12 or 24 hours according to the device
     * setting.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current time as the default values for the picker
        val calendar = Calendar.getInstance()
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        // callback onShow
        callback?.onShow()

        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(context, this, hourOfDay, minute, DateFormat.is24HourFormat(context))
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including after a time was set.
        callback?.onDismiss()
    }

    /**
     * hourOfDay is 0–23 even when the picker shows AM/PM.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // callback onTimeSet
        callback?.onTimeSet(hourOfDay, minute)
    }
}
