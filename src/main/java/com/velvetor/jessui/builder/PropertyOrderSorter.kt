package com.velvetor.jessui.builder

import com.velvetor.jess.json.JSONInterface

internal object PropertyOrderSorter {

    /**
     * Sorts [builtProperties] by the position of their property name in [order].
     * Properties whose name is not listed in [order] come first.
     */
    operator fun invoke(
        builtProperties: List<Map<String, Any?>>,
        order : Array<JSONInterface>
    ) = synchronized(this) {
        // For a duplicated name the last index wins; entries without a string value are skipped
        // but still use up an index.
        val orderMap = mutableMapOf<String, Int>().apply {
            order.forEachIndexed { index, pointer ->
                pointer.getString()?.let {
                   this[it] = index
                }
            }
        }

        // Unlisted names map to null, which sortedBy puts first; the sort is stable, so ties keep
        // input order.
        return@synchronized builtProperties.sortedBy {
            orderMap[it["propertyName"]]
        }.toMutableList()
    }
}
