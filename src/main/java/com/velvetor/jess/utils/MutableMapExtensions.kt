/*
 * Pointer-addressed read, removal and write helpers for a JSON tree rooted at a map, where nested
 * maps are followed by key and Kotlin Arrays by numeric index. Removal and writing start from a
 * shallow copy of the receiver. The recursive removeAt and set return the rebuilt container at
 * each level, and each parent stores the child it gets back. The top-level result is written back
 * through setNewValue, which replaces the receiver's entries only when that result is a map. A
 * null return at any level leaves the parent entry as it was.
 */
package com.velvetor.jess.utils

import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer

/**
 * Walks the segments like the ArrayList variant, but it indexes Arrays rather than ArrayLists, and
 * an out-of-range index yields null instead of stopping the walk. Returns the reached value only
 * if it is a map.
 */
@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.getFromPointer(pointer: String): MutableMap<String, Any?>? {
    var ret: Any? = this
    val rawPointer = AbsoluteJSONPointer(pointer).raw ?: return null
    for (path in rawPointer) {
        val mapValue = ret as? MutableMap<String, Any>
        val arrayValue = ret as? Array<Any>
        val index = path.toIntOrNull()
        if (mapValue != null) ret = mapValue[path]
        else if (arrayValue == null || index == null) break
        else ret = arrayValue.getOrNull(index)
    }
    return ret?.let { if (it is MutableMap<*, *>) it as MutableMap<String, Any?> else null } ?: return null
}

/**
 * An empty pointer clears the whole map. Otherwise the removal runs on a shallow copy, and the
 * rebuilt map replaces the receiver's contents.
 */
internal fun MutableMap<String, Any?>.removeValAt(pointer: String) {
    val rawPointer = AbsoluteJSONPointer(pointer).raw
    rawPointer?.let {
        if (it.isEmpty()) {
            clear()
            return
        }

        val newValue = removeAt(it, toMutableMap())
        newValue?.let {
            this.setNewValue(it)
        }
    }
}

/**
 * With one segment, the key is removed from a copy of the map, or the index from a copy of the
 * array; an out-of-range index returns an unchanged copy. With more segments, the child is edited
 * recursively and put back. A non-numeric segment on an array, an unsupported target or an empty
 * segment list returns null.
 */
@Suppress("UNCHECKED_CAST")
internal fun MutableMap<String, Any?>.removeAt(rawPointer: Array<out Any>, target: Any?): Any? {
    target ?: return null
    if (rawPointer.isNotEmpty()) {
        val firstPath = rawPointer.first() as? String
        if (firstPath != null) {
            if (rawPointer.size == 1) {
                var mapTarget = target as? MutableMap<String, Any>
                if (mapTarget != null) {
                    mapTarget = mapTarget.toMutableMap()
                    mapTarget.remove(firstPath)
                    return mapTarget
                }
                val arrayTarget = target as? Array<Any?>
                if (arrayTarget != null) {
                    val index = firstPath.toIntOrNull() ?: return null
                    val list = arrayTarget.toMutableList()
                    if (arrayTarget.indices.contains(index)) list.removeAt(index)
                    return list.toTypedArray()
                }
            } else {
                // drop(1) passes the remaining segments to the child, so [a, 0, b] becomes [0, b].
                val drop = rawPointer.drop(1).toTypedArray()
                var mapTarget = target as? MutableMap<String, Any>
                if (mapTarget != null) {
                    val newValue = removeAt(drop, mapTarget[firstPath])
                    newValue?.let {
                        mapTarget[firstPath] = it
                    }
                    return mapTarget
                }
                var arrayTarget = target as? Array<Any?>
                if (arrayTarget != null) {
                    // A non-numeric segment on an array returns null, so the parent keeps its old
                    // value.
                    val index = firstPath.toIntOrNull() ?: return null
                    if (arrayTarget.indices.contains(index)) {
                        val list = arrayTarget.toMutableList()
                        val newValue = removeAt(drop, arrayTarget[index])
                        newValue?.let {
                            list[index] = it
                        }
                        arrayTarget = list.toTypedArray()
                    }
                    return arrayTarget
                }
            }
        }
    }
    return null
}

/**
 * An empty pointer replaces the receiver's entries with newValue when it is a map, and otherwise
 * changes nothing.
 */
internal fun MutableMap<String, Any?>.set(newValue: Any, at: String) {
    val rawPointer = AbsoluteJSONPointer(at).raw
    rawPointer?.let {
        if (it.isEmpty()) {
            setNewValue(newValue)
            return
        }

        val finalValue = set(newValue, it, toMutableMap())
        finalValue?.let {
            this.setNewValue(it)
        }
    }
}

/**
 * Mirrors removeAt. One segment writes into a copy of the map or array. More segments recurse into
 * the child at the first segment and store what it returns. A null on or a non-numeric array
 * segment returns null.
 */
@Suppress("UNCHECKED_CAST")
internal fun MutableMap<String, Any?>.set(newValue: Any, at: Array<out Any>, on: Any?): Any? {
    on ?: return null
    if (at.isNotEmpty()) {
        val firstPath = at.first() as? String
        if (firstPath != null) {
            if (at.size == 1) {
                var mapOn = on as? MutableMap<String, Any>
                if (mapOn != null) {
                    mapOn = mapOn.toMutableMap()
                    mapOn[firstPath] = newValue
                    return mapOn

                }
                val arrayOn = on as? Array<Any?>
                if (arrayOn != null) {
                    val index = firstPath.toIntOrNull() ?: return null
                    val list = arrayOn.toMutableList()
                    // Inserts rather than overwrites: with on = [a, b], index 1 gives [a, x, b],
                    // and an out-of-range index such as 5 appends to give [a, b, x].
                    if (arrayOn.indices.contains(index)) list.add(index, newValue)
                    else list.add(newValue)
                    return list.toTypedArray()
                }
            } else {
                val drop = at.drop(1).toTypedArray()
                var mapOn = on as? MutableMap<String, Any>
                if (mapOn != null) {
                    val finalValue = set(newValue, drop, mapOn[firstPath])
                    finalValue?.let {
                        mapOn[firstPath] = it
                    }
                    return mapOn
                }
                var arrayOn = on as? Array<Any?>
                if (arrayOn != null) {
                    val index = firstPath.toIntOrNull() ?: return null
                    val list = arrayOn.toMutableList()
                    // An intermediate index outside the array returns the array unchanged instead
                    // of creating a path.
                    if (!arrayOn.indices.contains(index)) return arrayOn
                    val finalValue = set(newValue, drop, arrayOn[index])
                    finalValue?.let {
                        if (list.size >= index) list[index] = it else list.add(it)
                    }
                    return list.toTypedArray()
                }
            }
        }
    }
    return null
}

/**
 * Copies the entries before clear(), so passing the receiver itself does not empty the source. A
 * newValue that is not a map is ignored.
 */
private fun MutableMap<String, Any?>.setNewValue(newValue: Any) {
    (newValue as? MutableMap<String, Any>)?.let {
        val toReplace = it.toMutableMap()
        clear()
        putAll(toReplace)
    }
}

/**
 * Because T is reified, the cast checks the runtime class at each call site and throws
 * ClassCastException on a mismatch. Type arguments of a generic T are not checked.
 */
@Suppress("UNCHECKED_CAST")
internal inline fun <reified T> cast(from: Any): T {
    return from as T
}
