/*
 * Replaces the description layout of the library's groups container with this app's own layout
 * resource.
 */
package com.nordabex.velvetor.jess

import android.content.Context
import com.velvetor.jessui.renderer.controls.GroupsContainer
import com.nordabex.velvetor.R

class CustomGroupsContainer(
    context: Context,
    descriptionLayout: Int = R.layout.jessui_custom_item_container_description_layout
) : GroupsContainer(context, descriptionLayout)
