package com.nordabex.velvetor.ui

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle

import com.nordabex.velvetor.utils.LifecycleResumeStateObserver

/**
 * DialogFragment that can defer its dismissal until the given lifecycle is resumed.
 */
open class XTDialogFragment : DialogFragment() {

    fun dismiss(lifecycle: Lifecycle) {
        // The observer is not kept here; dismiss() runs through its callback once the lifecycle is
        // resumed.
        LifecycleResumeStateObserver(lifecycle) { dismiss() }
    }
}
