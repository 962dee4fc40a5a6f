/*
 * Pointer-addressed read and write helpers for a JSON tree rooted at an ArrayList, where maps are
 * followed by key and lists by numeric index. The pointer string becomes segments through
 * AbsoluteJSONPointer.raw, and a null raw ends each operation. Reading walks the segments down
 * from the receiver. Writing recurses through the nested containers and edits the one named by the
 * last segment in place.
 */
package com.velvetor.jess.utils

import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer

/**
 * Follows the segments one at a time. A segment that cannot be followed stops the walk, and the
 * value reached so far is tested instead: this happens with a non-numeric segment on a list, an
 * out-of-range index or a scalar. For example, segments 0 then items on [{items: [1]}] yield [1].
 * The result is returned only when it is an ArrayList.
 */
@Suppress("UNCHECKED_CAST")
internal fun ArrayList<Any>.getFromPointer(pointer: String): ArrayList<Any>? {
    var ret: Any? = this
    val rawPointer = AbsoluteJSONPointer(pointer).raw ?: return null
    for (path in rawPointer) {
        val mapValue = ret as? MutableMap<String, Any>
        val arrayValue = ret as? ArrayList<Any>
        val index = path.toIntOrNull()
        // A missing map key sets ret to null, which ends every later step and makes the result
        // null.
        if (mapValue != null) ret = mapValue[path]
        else if (arrayValue == null || index == null) break
        else ret = arrayValue.getOrNull(index) ?: break
    }
    return ret?.let { if (it is ArrayList<*>) it as ArrayList<Any> else null } ?: return null
}

/**
 * An empty segment list replaces the whole list with the elements of newValue. Otherwise the
 * recursive overload edits the nested container in place, and its return value is not used.
 */
internal fun ArrayList<Any>.set(pointer: String, newValue: Array<Any>) {
    val rawPointer = AbsoluteJSONPointer(pointer).raw
    rawPointer?.let {
        if (it.isEmpty()) {
            clear()
            addAll(newValue)
        } else set(it, newValue, this)
    }
}

/**
 * Handles one segment per call. With a single segment it writes at into on: a map key, an in-range
 * list slot, or an in-range slot of an array of maps when at is a map. With more segments it looks
 * up the child of on and recurses with the first segment dropped. Returns the edited container, or
 * null when nothing was written.
 */
@Suppress("UNCHECKED_CAST")
internal fun ArrayList<Any>.set(rawPointer: Array<out Any>, at: Any, on: Any?): Any? {
    var ret: Any? = null
    on ?: return ret
    ret = this
    val firstPath = rawPointer.first() as? String
    if (rawPointer.isNotEmpty() || at !is Array<*>) {
        if (rawPointer.size == 1 && firstPath != null) {
            val mapIn = on as? MutableMap<String, Any>
            val arrayIn = on as? Array<MutableMap<String, Any>>
            val listIn = on as? ArrayList<Any>
            val index = firstPath.toIntOrNull()
            if (mapIn != null) {
                mapIn[firstPath] = at
                return mapIn
            } else if (listIn != null && index != null && index in listIn.indices) {
                listIn[index] = at
                return listIn
            } else if (arrayIn != null && index != null && index in arrayIn.indices) {
                val value = at as? MutableMap<String, Any>
                if (value != null) {
                    arrayIn[index] = value
                    return arrayIn
                }
            }
        } else if (firstPath != null) {
            val mapIn = on as? MutableMap<String, Any>
            val arrayIn = on as? Array<MutableMap<String, Any>>
            val listIn = on as? ArrayList<Any>
            val index = firstPath.toIntOrNull()
            val onValue = if (mapIn != null) mapIn[firstPath]
                else if (listIn != null && index != null) listIn.getOrNull(index)
                else if (arrayIn != null && index != null) {
                    val value = at as? MutableMap<String, Any>
                    if (value != null) arrayIn.getOrNull(index) else null
                } else null

            val rawPointerMutableList = rawPointer.toMutableList()
            rawPointerMutableList.removeFirst()
            return set(rawPointerMutableList.toTypedArray(), at, onValue)
        }
        ret = null
    }
    return ret
}

internal fun ArrayList<Any>.remove(pointer: String) {
    // Not implemented: does nothing.
}
