/*
 * Groups a fragment index, the fragment and its last focusable view.
 */
package com.velvetor.jessui.renderer

import android.view.View
import androidx.fragment.app.Fragment

data class HelpFocusData(val indexOfFragment: Int, val fragment: Fragment?,val lastElementFocusable: View?)
