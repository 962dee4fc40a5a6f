/*
 * Receives changes from a renderer; DefaultRenderer.triggerEvent calls onChangeInterface with a
 * one-element events array.
 */
package com.velvetor.jessui.renderer

import com.velvetor.jessui.renderer.controls.ControlInterface

interface RendererDelegateInterface {

    fun onChangeInterface(
        renderer: RendererInterface,
        control: ControlInterface,
        events: Array<RendererEventData>,
        type: RendererEventType
    )

}
