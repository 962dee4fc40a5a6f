/*
 * One reported change: the schema scope, the instance path and the optional new value.
 */
package com.velvetor.jessui.renderer

import com.velvetor.jess.json.JSONInterface

data class RendererEventData(val scope: String, val instancePath: String, val value: JSONInterface? = null)
