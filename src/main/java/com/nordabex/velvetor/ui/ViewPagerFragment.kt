/*
 * Contract for a pager host to return the page fragment that is currently selected.
 */
package com.nordabex.velvetor.ui

import androidx.fragment.app.Fragment

interface ViewPagerFragment {
    fun currentlySelectedTab(): Fragment
}
