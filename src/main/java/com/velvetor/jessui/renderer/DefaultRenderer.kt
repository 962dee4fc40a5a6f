package com.velvetor.jessui.renderer

import java.util.Arrays

/**
 * True only when both maps hold the same keys and each pair of arrays is equal element by element,
 * in order.
 */
internal fun Map<String,Array<String>>.compareValidationErrorMap(validationErrors: Map<String,Array<String>>):Boolean{
    if (this.size != validationErrors.size){
        return false
    }
    for (entry in this) {
        val key = entry.key
        // With equal sizes, finding every key of this map in the other means both key sets match.
        if (validationErrors.get(key) == null) {
            return false
        }
        val temmin: Array<String> = entry.value
        val temmin2: Array<String>? = validationErrors.get(key)
        if (!Arrays.equals(temmin, temmin2)) {
            return false
        }
    }
    return true
}
