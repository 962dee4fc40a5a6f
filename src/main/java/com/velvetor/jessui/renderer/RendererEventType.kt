/*
 * The kinds of change a control reports through the renderer to its delegate.
 */
package com.velvetor.jessui.renderer

enum class RendererEventType(s: String){
   Add("add"), Push("push"), Remove("remove"),Submit("submit"),Update("change")
}
