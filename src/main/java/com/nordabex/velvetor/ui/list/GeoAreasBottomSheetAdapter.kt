package com.nordabex.velvetor.ui.list

/**
 * Distinct view type values; they must differ so RecyclerView keeps separate holder pools.
 */
private const val GEO_AREA_ITEM_TYPE = 0

private const val EMPTY_ITEM_TYPE = 1
