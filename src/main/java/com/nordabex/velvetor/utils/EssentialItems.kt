/*
 * Caches product categories, service categories, delivery methods and geo areas in memory and
 * hands each list to a caller's callback. Each public getter returns the cached list when it is
 * non-empty. Otherwise it clears the list and starts a private fetch that follows server
 * pagination recursively, appending every page to the shared list until no next URL remains. The
 * completion lambda reads the field again when the chain ends, so callers get the final list, and
 * a failed page also ends the chain with whatever pages already arrived.
 */
package com.nordabex.velvetor.utils

import com.nordabex.velvetor.AdType
import com.nordabex.velvetor.AllDeliveryMethodsCallback
import com.nordabex.velvetor.CategoriesCallback
import com.nordabex.velvetor.GeoAreasCallback
import com.nordabex.velvetor.model.DeliveryMethod
import com.nordabex.velvetor.model.XTCategory
import com.nordabex.velvetor.model.XTGeoarea
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.network.ListResponse
import com.nordabex.velvetor.network.NetworkCallback
import com.nordabex.velvetor.network.NetworkError

object EssentialItems {

    /**
     * This is a var because fetchCategories assigns a new sorted list once the last page arrives,
     * and anyone holding the earlier list object does not see that replacement.
     */
    private var categoriesProducts: MutableList<XTCategory> = mutableListOf()
    private var categoriesServices: MutableList<XTCategory> = mutableListOf()
    private val deliveryMethods: MutableList<DeliveryMethod> = mutableListOf()
    private val geoAreas: MutableList<XTGeoarea> = mutableListOf()

    @JvmOverloads
    fun getAllCategories(adType: AdType, callback: CategoriesCallback?, forceReload: Boolean = false) {
        if (adType == AdType.PRODUCT) {
            // A product request, forced or on an empty cache, clears both category lists, so a
            // later SERVICE request finds its list empty and refetches.
            if (categoriesProducts.isEmpty() || forceReload) {
                categoriesProducts.clear()
                categoriesServices.clear()
                fetchCategories(adType, null) {
                    // The lambda reads the field only when the fetch completes, so it passes the
                    // name-sorted list that fetchCategories assigned, not the list cleared above.
                    callback?.let { callback.onListRequired(categoriesProducts) }
                }
            } else {
                callback?.let { callback.onListRequired(categoriesProducts) }
            }
        }
        if (adType == AdType.SERVICE) {
            // Service categories are fetched only when this list is empty, so a refresh of it
            // comes from the product branch clearing it first.
            if (categoriesServices.isEmpty()) {
                fetchCategories(adType, null) {
                    callback?.let { callback.onListRequired(categoriesServices) }
                }
            } else {
                callback?.let { callback.onListRequired(categoriesServices) }
            }
        }
    }

    @JvmOverloads
    fun getAllDeliveryMethods(callback: AllDeliveryMethodsCallback?, forceReload: Boolean = false) {
        // Clearing first is needed because fetchAllDeliveryMethods appends pages, and a forced
        // reload without it would duplicate every entry.
        if (deliveryMethods.isEmpty() || forceReload) {
            deliveryMethods.clear()
            fetchAllDeliveryMethods(null) {
                callback?.let { callback.onListRequired(deliveryMethods) }
            }
        } else {
            callback?.let { callback.onListRequired(deliveryMethods) }
        }
    }

    @JvmOverloads
    fun getAllGeoAreas(callback: GeoAreasCallback?, forceReload: Boolean = false) {
        if (geoAreas.isEmpty() || forceReload) {
            geoAreas.clear()
            fetchAllGeoAreas(null) {
                callback?.let { callback.onListRequired(geoAreas) }
            }
        } else {
            callback?.let { callback.onListRequired(geoAreas) }
        }
    }

    /**
     * The order matters because the PRODUCT reload clears the service list, which is what makes
     * the following SERVICE call refetch.
     */
    fun forceReload() {
        getAllDeliveryMethods(null, true)
        getAllCategories(AdType.PRODUCT, null, true)
        getAllCategories(AdType.SERVICE, null, true)
        getAllGeoAreas(null, true)
    }

    /* --- PRIVATE --- */

    private fun fetchAllDeliveryMethods(paginationLink: String?, callback: (() -> Unit)?) {
        Client.getInstance().getDeliveryMethods(paginationLink, object : NetworkCallback<ListResponse<DeliveryMethod>> {
            override fun onSuccess(result: ListResponse<DeliveryMethod>) {
                val nextUrl = result.nextUrl
                deliveryMethods.addAll(result.items)
                // A non-empty nextUrl requests the next page with the same callback, so the
                // callback fires once, after the last page; for example, three pages give three
                // appends and one invocation.
                if (!nextUrl.isNullOrEmpty()) fetchAllDeliveryMethods(nextUrl, callback)
                else callback?.invoke()
            }
            // On failure the callback still runs, so the caller receives the pages gathered so
            // far, possibly none.
            override fun onFailure(err: NetworkError) {
                callback?.invoke()
            }
        })
    }

    private fun fetchCategories(adType: AdType, paginationLink: String?, callback: (() -> Unit)?) {
        Client.getInstance().getAllCategories(adType, paginationLink, object : NetworkCallback<ListResponse<XTCategory>> {
            override fun onSuccess(result: ListResponse<XTCategory>) {
                val nextUrl = result.nextUrl
                // Any adType other than PRODUCT appends to the service list.
                if (adType == AdType.PRODUCT) categoriesProducts.addAll(result.items)
                else categoriesServices.addAll(result.items)
                if (!nextUrl.isNullOrEmpty()) fetchCategories(adType, nextUrl, callback)
                else {
                    if (adType == AdType.PRODUCT)
                        // Sorting waits for the last page so the whole set is ordered by name
                        // rather than page by page, and sortedBy builds a new list that replaces
                        // the field.
                        this@EssentialItems.categoriesProducts = this@EssentialItems.categoriesProducts.sortedBy { x -> x.name }.toMutableList()
                    else this@EssentialItems.categoriesServices = this@EssentialItems.categoriesServices.sortedBy { x -> x.name }.toMutableList()
                    callback?.invoke()
                }
            }
            // This path skips sorting, so after a failed page the list keeps its arrival order.
            override fun onFailure(err: NetworkError) {
                callback?.invoke()
            }
        })
    }

    private fun fetchAllGeoAreas(paginationLink: String?, callback: (() -> Unit)?) {
        Client.getInstance().getGeoareas(paginationLink, object : NetworkCallback<ListResponse<XTGeoarea>> {
            override fun onSuccess(result: ListResponse<XTGeoarea>) {
                val nextUrl = result.nextUrl
                geoAreas.addAll(result.items)
                if (!nextUrl.isNullOrEmpty()) fetchAllGeoAreas(nextUrl, callback)
                else callback?.invoke()
            }
            override fun onFailure(err: NetworkError) {
                callback?.invoke()
            }
        })
    }
}
