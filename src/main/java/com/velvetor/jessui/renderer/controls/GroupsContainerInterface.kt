/*
 * Control contract adding one group view and an optional description.
 */
package com.velvetor.jessui.renderer.controls

import android.view.View

interface GroupsContainerInterface : ControlInterface {
    var group: View?
    var description: String?
}
