package com.velvetor.jessui.builder.utilities

/**
 * Data class to define enumNames to use when generating the UI.
 *
 * @param key Enum value.
 * @param value User friendly name.
 */
data class EnumName(val key: Any, val value: String)
