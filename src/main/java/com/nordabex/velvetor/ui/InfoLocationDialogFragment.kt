/*
 * Shows a dialog about location use, with a button that closes it and a tappable line that closes
 * it and opens this app's page in the system settings. After the first layout pass, the dialog's
 * width is set to five sixths of the display width. A listener given through setOnDismissListener
 * is called after the fragment's own dismiss handling.
 */
package com.nordabex.velvetor.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication

/**
 * Instances are created through newInstance(); the constructor is public so the system can recreate the fragment.
 */
class InfoLocationDialogFragment : DialogFragment() {
    /**
     * Held only in this field and not in the saved state, so it is lost when the system recreates
     * the fragment and must be set again.
     */
    private var dismissListener: DialogInterface.OnDismissListener? = null

    override fun getTheme() = R.style.Theme_AppCompat_Dialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.info_location_dialog_fragment, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Posting waits until the view is attached before it is sized; for example, a 1080 px wide
        // display gives 1080 * 5 / 6 = 900 px wide, with the height wrapping the content. With no
        // activity, size stays 0 and the width becomes 0.
        view.post {
            val size = Point()
            activity?.windowManager?.defaultDisplay?.getSize(size)
            val dialogPixelWidth = size.x * 5 / 6
            val params = FrameLayout.LayoutParams(dialogPixelWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            view.layoutParams = params
        }

        view.findViewById<TextView>(R.id.info_fragment_title).text = getText(R.string.location_model_title)
        view.findViewById<Button>(R.id.info_fragment_button).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.info_fragment_body).text = getText(R.string.location_model_body)
        view.findViewById<TextView>(R.id.info_fragment_body_clickable).run {
            text = getText(R.string.location_model_body_clickable)
            setOnClickListener { openSettings() }

        }
    }

    fun openSettings() {
        // Build intent that displays the App settings screen.
        val intent = Intent().apply{
            // The package URI turns the generic details screen into the page for this app.
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", VelveTorApplication.getAppContext().packageName, null)
        }
        // Dismissal happens even when there is no activity, in which case nothing is launched.
        dismiss()
        activity?.startActivity(intent)
    }

    companion object {
        fun newInstance() = InfoLocationDialogFragment()
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) {
        dismissListener = listener
    }

    /**
     * super runs first so the fragment's own dismiss handling finishes before the listener is
     * called.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss(dialog)
    }
}
