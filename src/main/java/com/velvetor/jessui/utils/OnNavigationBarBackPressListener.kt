/*
 * Back-press callback, enabled by default, that passes itself to the given lambda on each back
 * press.
 */
package com.velvetor.jessui.utils

import androidx.activity.OnBackPressedCallback

class OnNavigationBarBackPressListener (enable: Boolean = true, private val callback: (onBackPressedCallback: OnBackPressedCallback) -> Unit): OnBackPressedCallback(enable) {
  override fun handleOnBackPressed() {
    this@OnNavigationBarBackPressListener.callback.invoke(this)
  }
}
