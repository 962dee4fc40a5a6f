/*
 * Static helpers for the form renderer's Android views: converting dp to pixels, adding a remove
 * button to a repeated control container, building spinner adapters and turning enum JSON entries
 * into strings.
 */
package com.velvetor.jessui.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.velvetor.jess.json.JSONInterface
import com.velvetor.jessui.renderer.RendererEventData
import com.velvetor.jessui.renderer.RendererEventType
import com.velvetor.jessui.renderer.RendererInterface
import com.velvetor.jessui.renderer.controls.ControlContainer
import com.velvetor.jessui.renderer.controls.ControlInterface

/**
 * Class with useful methods like
 * - [dpToPx]
 */
class Generic {
  companion object {

    /**
     * Multiplies by the screen density without rounding: 16 dp at density 2.75 gives 44.0.
     */
    fun dpToPx(context: Context, dp: Int): Float {
      return dp * context.resources.displayMetrics.density
    }

    /**
     * Only a ControlContainer gets a remove button; any other control returns null. The event data
     * captures the container's scope and instance path when the button is added, not when it is
     * clicked.
     */
    fun addMinusButton(renderer: RendererInterface, controlContainer: ControlInterface): View? {
      if (controlContainer is ControlContainer) {
        val datas = arrayOf(RendererEventData(controlContainer.scope, controlContainer.instancePath, null))

        return controlContainer.setRemoveButton(View.OnClickListener {
          val parent = controlContainer.parentControl
          // The click does nothing unless the parent is both a ViewGroup and a ControlInterface.
          // The delegate hears of the removal after the view is gone and before refreshIndexes
          // renumbers the remaining siblings.
          if (parent is ViewGroup) {
            if (parent is ControlInterface) {
              parent.removeView(controlContainer)
              renderer.delegate?.onChangeInterface(
                renderer,
                controlContainer,
                datas,
                RendererEventType.Remove
              )
              parent.refreshIndexes()
            }
          }
        })
      }

      return null
    }

    /**
     * Defaults to the platform's simple spinner layouts for the item and its drop-down.
     */
    fun <T> getAdapter(
      context: Context,
      values: List<T>,
      itemLayout: Int = android.R.layout.simple_spinner_item,
      dropDownLayout: Int = android.R.layout.simple_spinner_dropdown_item
    ): ArrayAdapter<T> {
      val adapter = ArrayAdapter(context, itemLayout, values)
      adapter.setDropDownViewResource(dropDownLayout)

      return adapter
    }

    /**
     * Returns the stringified values in the order their keys first appear, since toMap keeps
     * insertion order: keys a, b, a give the last a value first, then b.
     */
    fun enumToStringList(enums: Array<JSONInterface>): List<String> {
      // Entries without both "key" and "value" are skipped; a repeated key keeps its last value
      return enums.mapNotNull {
        val key = it.obj?.get("key")
        val value = it.obj?.get("value")
        if (key != null && value != null) key to value else null
      }.toMap().values.map { jsonInterface -> jsonInterface.stringify() }
    }
  }
}
