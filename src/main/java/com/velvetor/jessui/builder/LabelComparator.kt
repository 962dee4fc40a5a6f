package com.velvetor.jessui.builder

import com.velvetor.jessui.builder.utilities.UISchema

/**
 * This singleton holds no state, so every sort can share it.
 */
internal object LabelComparator : Comparator<Map<String, Any?>> {
    /**
     * Compare element a and b by their label keys, organising them to the right places.
     *
     * Returns -1 when a's label is smaller than b's, or when only a has a String label.
     * Returns 0 when both labels are equal or both are missing, and 1 in every other case.
     */
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        val firstLabel = a[UISchema.Keys.Label.key] as? String
        val secondLabel = b[UISchema.Keys.Label.key] as? String
        if (firstLabel == null) return if (secondLabel == null) 0 else 1
        if (secondLabel == null) return -1
        if (firstLabel < secondLabel)
            return -1
        else
            return if (firstLabel == secondLabel) 0 else 1
    }
}
