/*
 * Base class for pager pages that tracks whether the page is shown. setVisibilityChanged only
 * records the flag. onResume reports the page as visible on the first resume without a check, and
 * on later resumes only while the flag is still true.
 */
package com.nordabex.velvetor.ui

import androidx.fragment.app.Fragment

import com.nordabex.velvetor.model.XTGeoarea

abstract class ViewPagerInnerFragment() : Fragment() {
    /**
     * Must be assigned before it is first read, or the lateinit access throws.
     */
    lateinit var geoArea: XTGeoarea
    var isVisibleToUser = false
    private var isResumingForTheFirstTime = true

    fun setVisibilityChanged(isVisible: Boolean) {
        if (isVisibleToUser == isVisible) return
        isVisibleToUser = isVisible
    }

    override fun onResume() {
        super.onResume()
        if (isResumingForTheFirstTime) {
            isResumingForTheFirstTime = false
            isVisibleToUser = true
            onFragmentVisibilityChanged(true)
        } else if (isVisibleToUser) {
            onFragmentVisibilityChanged(true)
        }
    }

    abstract fun onFragmentVisibilityChanged(isVisible: Boolean)
}
