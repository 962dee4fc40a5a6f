package com.velvetor.jessui.builder

import com.velvetor.jessui.builder.utilities.UISchema

/**
 * This singleton holds no state, so every sort can share it.
 */
internal object LabelComparator : Comparator<Map<String, Any?>> {
    /**
     * Compare element a and b by their label keys, organising them to the right places.
     *
     * Returns -1 only when both objects have a String label and a's label is smaller than b's.
     * In every other case (a missing label or a's label not smaller than b's) it returns 1.
     */
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        val firstLabel = a[UISchema.Keys.Label.key] as? String ?: return 1
        val secondLabel = b[UISchema.Keys.Label.key] as? String ?: return 1
        if (firstLabel < secondLabel)
            return -1
        else
            return 1
    }
}
