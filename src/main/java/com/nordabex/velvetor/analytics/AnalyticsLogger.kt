/*
 * Builds analytics payloads for marketplace events and sends them to AppsFlyer, Firebase or both.
 * Callers pass an event name constant and loosely typed arguments to the public logEvent. It picks
 * a builder by name, casts the arguments and hands the map to the private logEvent. That method
 * resolves a name for each service and calls AppsFlyerWrapper with the map, or the Firebase
 * wrapper with a Bundle made by toBundle. logEventWithCustomEventNames skips the builders and
 * sends a prepared map under separate names per service. The ad builders share most fields and
 * call putDiscountFromAd, and several read the current user's type from Client.
 */
package com.nordabex.velvetor.analytics

import android.os.Bundle
import androidx.core.os.bundleOf
import com.nordabex.velvetor.AdType
import com.nordabex.velvetor.FormatUtils
import com.nordabex.velvetor.model.User
import com.nordabex.velvetor.model.XTAction
import com.nordabex.velvetor.model.XTAd
import com.nordabex.velvetor.model.XTFilter
import com.nordabex.velvetor.model.XTTag
import com.nordabex.velvetor.model.VelveTorProduct
import com.nordabex.velvetor.network.Client
import kotlin.math.roundToInt

/**
 * Spreads the map's entries as key/value pairs into bundleOf; a value of a type a Bundle cannot
 * hold makes bundleOf throw IllegalArgumentException.
 */
fun Map<String, Any?>.toBundle(): Bundle = bundleOf(*toList().toTypedArray())

/**
 * Proxy class to the AppsFlyerWrapper and FirebaseAnalyticsWrapper logEvent methods.
 */
object AnalyticsLogger {

    // Event names understood by the public logEvent; each selects a payload builder there, and
    // START_CHAT, ON_STOP and LOGGED_USER_ON_FOREGROUND are sent with an empty payload.
    const val PUBLISH_AD = "xt_publish_ad"
    const val EXPLORE_SEARCH = "xt_explore_search"
    const val START_CHAT = "xt_start_chat"
    const val FOLLOW = "xt_follow"
    const val VIEW_AD = "xt_view_ad"
    const val ADD_FAVORITE = "xt_add_favorite"
    const val ADD_IN_SHOWCASE = "xt_add_in_showcase"
    const val RENEW_AD = "xt_renew_ad"
    const val CREATE_TAG = "xt_create_tag"
    const val START_DEAL = "xt_start_deal"
    const val INSERT_DEAL_ACTION = "xt_insert_deal_action"
    const val ON_STOP = "xt_onstop"
    const val LOGGED_USER_ON_FOREGROUND = "xt_logged_user_on_foreground"
    const val BUY_VELVETOR_PRODUCT = "xt_buy_velvetor_product"
    const val REDEEM_COUPON = "xt_redeem_coupon"

    // No branch in the public logEvent matches this name, so logEvent with it logs nothing; it can
    // still go out as a custom name through logEventWithCustomEventNames.
    const val COMPLETE_REGISTRATION = "complete_registration"

    /**
     * logEvent for Firebase and/or AppsFlyer.
     *
     * @param eventToLog event name for both services; when null or empty the custom names are used
     * @param customFirebaseEventName name used for Firebase when eventToLog is null or empty
     * @param customAppsFlyerEventName name used for AppsFlyer when eventToLog is null or empty
     */
    private fun logEvent(logToAppsFlyer: Boolean, logToFirebase: Boolean, eventToLog: String?, customFirebaseEventName: String?, customAppsFlyerEventName: String?, eventValue: Map<String, Any?>) {
        // A non-empty eventToLog wins over the custom name. If the resolved AppsFlyer name is null
        // the method returns at once, so the Firebase block below is not reached either, even when
        // logToFirebase is true.
        if (logToAppsFlyer) {
            val eventName: String? = if (eventToLog.isNullOrEmpty()) {
                customAppsFlyerEventName
            } else {
                eventToLog
            }
            if (eventName == null) {
                return
            }
            AppsFlyerWrapper.logEvent(eventName, eventValue)
        }
        if (logToFirebase) {
            val eventName: String? = if (eventToLog.isNullOrEmpty()) {
                customFirebaseEventName
            } else {
                eventToLog
            }
            if (eventName == null) {
                return
            }
            // Firebase receives the same payload converted with toBundle, so every value must be a
            // type a Bundle can hold.
            FirebaseAnalyticsWrapper.getInstance().logEvent(eventName, eventValue.toBundle())
        }
    }

    // Picks the payload builder by eventToLog and casts args to the types it needs. For
    // two-argument events each argument is found by its type, so either order works: PUBLISH_AD
    // accepts (ad, names) or (names, ad). Too few arguments or a wrong type throws
    // ArrayIndexOutOfBoundsException or ClassCastException from here.
    fun logEvent(logToAppsFlyer: Boolean, logToFirebase: Boolean, eventToLog: String, vararg args: Any) {
        // Stays null for a name with no branch below, and a null payload is never sent.
        var eventValue: Map<String, Any?>? = null
        when (eventToLog) {
            // Non-String entries of the list are dropped by filterIsInstance before the names are
            // joined.
            PUBLISH_AD -> eventValue = buildPublishAd(if (args[0] is XTAd) args[0] as XTAd else args[1] as XTAd, if (args[0] is List<*>) (args[0] as List<*>).filterIsInstance<String>() else (args[1] as List<*>).filterIsInstance<String>())
            ADD_FAVORITE -> eventValue = buildAdFavorite(args[0] as XTAd)
            EXPLORE_SEARCH -> eventValue = buildExploreSearch(args[0] as XTFilter)
            START_CHAT -> eventValue = emptyMap()
            FOLLOW -> eventValue = buildLogFollow(args[0] as User)
            VIEW_AD -> eventValue = buildLogViewAd(args[0] as XTAd)
            // The geo area id must be boxed as a Long: with (ad, 7) where 7 is an Int, args[0] is
            // not a Long, so args[1] is cast to Long and throws ClassCastException.
            ADD_IN_SHOWCASE -> eventValue = buildAddInShowcase(if (args[0] is XTAd) args[0] as XTAd else args[1] as XTAd, if (args[0] is Long) args[0] as Long else args[1] as Long)
            RENEW_AD -> eventValue = buildRenewAd(args[0] as XTAd)
            CREATE_TAG -> eventValue = buildCreateTag(args[0] as XTTag)
            START_DEAL -> eventValue = buildStartDeal(if (args[0] is XTAd) args[0] as XTAd else args[1] as XTAd, if (args[0] is XTAction) args[0] as XTAction else args[1] as XTAction)
            INSERT_DEAL_ACTION -> eventValue = buildInsertDealAction(if (args[0] is XTAd) args[0] as XTAd else args[1] as XTAd, if (args[0] is XTAction) args[0] as XTAction else args[1] as XTAction)
            ON_STOP -> eventValue = emptyMap()
            LOGGED_USER_ON_FOREGROUND -> eventValue = emptyMap()
            // Credits must be passed as an Int and the code as a VelveTorProduct.Code, in either
            // order.
            BUY_VELVETOR_PRODUCT -> eventValue = buildBuyVelveTorProduct(if (args[0] is VelveTorProduct.Code) args[0] as VelveTorProduct.Code else args[1] as VelveTorProduct.Code, if (args[0] is Int) args[0] as Int else args[1] as Int)
            REDEEM_COUPON -> eventValue = buildRedeemCoupon(args[0] as String)
        }

        // An empty map is still sent here, unlike in logEventWithCustomEventNames; eventToLog is
        // non-empty for every branch that yields a payload, so the private logEvent uses it and
        // not the custom names.
        eventValue?.let { logEvent(logToAppsFlyer, logToFirebase, eventToLog, null, null, it) }
    }

    // Sends a ready payload under separate names per service, skipping the builders. A service is
    // used only when its name is non-empty, and nothing is sent when both names are empty or the
    // payload is empty; for example (name, null, map) logs to AppsFlyer only.
    fun logEventWithCustomEventNames(appsFlyerEventName: String?, firebaseEventName: String?, eventValue: Map<String, Any?>) {
        if (appsFlyerEventName.isNullOrEmpty() && firebaseEventName.isNullOrEmpty()) {
            return
        }

        if (eventValue.isEmpty()) {
            return
        }

        val logToAppsFlyer: Boolean = !appsFlyerEventName.isNullOrEmpty()
        val logToFirebase: Boolean = !firebaseEventName.isNullOrEmpty()
        // Passing null as eventToLog makes the private logEvent use the custom names; its
        // parameters take the Firebase name before the AppsFlyer name, matching this argument
        // order.
        logEvent(logToAppsFlyer, logToFirebase, null, firebaseEventName, appsFlyerEventName, eventValue)
    }

    // Payload for a newly published ad. The delivery methods come in as ready-made names rather
    // than from the ad itself, and this is the only ad builder that logs ad_name.
    private fun buildPublishAd(ad: XTAd, deliveryMethodsList: List<String>?): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()

        // A NullPointerException from any read stops filling: the keys set before it are returned
        // and the event is still logged with that partial payload. Other exceptions propagate to
        // the caller.
        try {
            attributes["ad_id"] = ad.id
            attributes["ad_name"] = ad.title
            attributes["ad_type"] = if (ad.type == AdType.PRODUCT) "PRODUCT" else "SERVICE"
            // 1 for a fixed-position ad, 2 otherwise; every ad builder uses this encoding.
            attributes["ad_position_type"] = if (ad.isFixedPosition) 1 else 2
            // Coordinates are added only when present here, so this payload may lack ad_lat and
            // ad_lng.
            if (ad.latitude != null) {
                attributes["ad_lat"] = ad.latitude
            }
            if (ad.longitude != null) {
                attributes["ad_lng"] = ad.longitude
            }
            attributes["ad_price"] = ad.rawPrice
            // The insert date is parsed as UTC by FormatUtils and logged through its toString.
            attributes["ad_date_insert"] = FormatUtils.getInstance().getUTCDate(ad.date_insert).toString()
            attributes["ad_multiple_quantity"] = ad.multiple_quantity
            attributes["ad_fixed_price"] = if (ad.hasFixedPrice()) 1 else 0

            putDiscountFromAd(attributes, ad)

            // Logged as the raw value, not converted to 1 or 0.
            attributes["ad_highlighted"] = ad.highligthed

            if (ad.type == AdType.PRODUCT) { //product only
                // Condition id "0" is logged as NEW and any other id as USED; this and the keys
                // below are set only for PRODUCT ads.
                attributes["ad_conditions"] = if (ad.condition.id == "0") "NEW" else "USED"
                // Joins the names with ", ": ["A", "B"] becomes "A, B"; a null or empty list
                // leaves the key out.
                if (deliveryMethodsList != null && !deliveryMethodsList.isEmpty()) {
                    val builder = StringBuilder()
                    for (i in 0..deliveryMethodsList.size - 1) {
                        builder.append(deliveryMethodsList[i])
                        if (i != deliveryMethodsList.size - 1)
                            builder.append(", ")
                    }
                    attributes["ad_delivery_methods"] = builder.toString()
                }
                attributes["ad_barter"] = if (ad.isBarterEnabled) 1 else 0
                attributes["ad_rent"] = if (ad.isRentEnabled) 1 else 0
            }
            // Logs the STORE code when the client's userType parses to STORE, and the USER code
            // for any other value.
            attributes["user_account_type"] = if (User.AccountType.fromString(Client.getInstance().userType) === User.AccountType.STORE) User.AccountType.STORE.toInt() else User.AccountType.USER.toInt()
            attributes["ad_category"] = ad.category.id

        } catch (e: NullPointerException) {
            print("NullPointerException in buildPublishAd")
        }

        return attributes
    }

    // Payload for a search built from the filter state; only filters that are set are added, while
    // the boolean flags are always logged as 1 or 0.
    private fun buildExploreSearch(filters: XTFilter): Map<String, Any> {
        val filterAttributes: MutableMap<String, Any> = HashMap()
        if (filters.text != null) {
            // Text that is blank after trimming is not logged; otherwise the trimmed text is.
            if (filters.text.trim().length > 0) {
                filterAttributes["filter_text"] = filters.text.trim()
            }
        }

        // Sort types other than these four add no filter_order_by key.
        when (filters.orderBy) {
            XTFilter.SortType.DISTANCE -> filterAttributes["filter_order_by"] = "DISTANCE"
            XTFilter.SortType.DATE -> filterAttributes["filter_order_by"] = "DATE"
            XTFilter.SortType.LOW_TO_HIGH -> filterAttributes["filter_order_by"] = "PRICE_ASC"
            XTFilter.SortType.HIGH_TO_LOW -> filterAttributes["filter_order_by"] = "PRICE_DESC"
            else -> {}
        }

        if (filters.location != null) {
            filterAttributes["filter_lat"] = filters.location.latitude
            filterAttributes["filter_lng"] = filters.location.longitude
        }

        if (!filters.categories.isEmpty()) {
            // Category and delivery-method filters are logged in whatever form
            // getStringForPickerInterfaceList returns.
            val list = filters.getStringForPickerInterfaceList(filters.categories)
            filterAttributes["filter_categories"] = list
        }

        if (!filters.deliveryMethods.isEmpty()) {
            filterAttributes["filter_delivery_methods"] = filters.getStringForPickerInterfaceList(filters.deliveryMethods)
        }

        filterAttributes["filter_private"] = if (filters.isPrivate) 1 else 0
        filterAttributes["filter_store"] = if (filters.isStore) 1 else 0
        filterAttributes["filter_hide_my_ads"] = if (filters.hideMyAds) 1 else 0
        filterAttributes["filter_fixed_price"] = if (filters.isFixedPrice) 1 else 0

        // Condition and offer-type keys apply only when the filter is for PRODUCT ads.
        if (filters.adType == AdType.PRODUCT.toInt()) {
            filterAttributes["filter_new"] = if (filters.isNew) 1 else 0
            filterAttributes["filter_used"] = if (filters.isUsed) 1 else 0

            if (filters.offertType != null) {
                // offer type id "1" is barter, any other is rent
                filterAttributes["filter_offer_type"] = if (filters.offertType.id == "1") "BARTER" else "RENT"
            }
        }

        // Reads indices 0 and 1, so a non-empty range must hold at least two values. Rounding only
        // decides the default check: [-80000.4, 500000.2] rounds to the default and is skipped,
        // while [0.0, 1500.5] is logged as the strings "0.0" and "1500.5".
        if (!filters.priceRange.isEmpty()) {
            val min = filters.priceRange[0].roundToInt()
            val max = filters.priceRange[1].roundToInt()

            if (!(min == -80000 && max == 500000)) {  // the default range is not logged
                filterAttributes["price_min"] = filters.priceRange[0].toString()
                filterAttributes["price_max"] = filters.priceRange[1].toString()
            }
        }

        // The ad type is logged as its raw integer for every search, not only product ones.
        filterAttributes["filter_ad_type"] = filters.adType

        return filterAttributes
    }

    // Only the followed user's id is logged.
    private fun buildLogFollow(user: User): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["followed_id"] = user.idLong
        return attributes
    }

    // Only the tag's value is logged.
    private fun buildCreateTag(tag: XTTag): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["tag_value"] = tag.value
        return attributes
    }

    // Payload for favouriting an ad. Unlike buildPublishAd it puts the coordinates
    // unconditionally, adds ad_in_showcase and joins the codes of the ad's own delivery methods;
    // it has no NullPointerException guard and logs no account type.
    private fun buildAdFavorite(ad: XTAd): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["ad_id"] = ad.id
        attributes["ad_type"] = if (ad.type == AdType.PRODUCT) "PRODUCT" else "SERVICE"
        attributes["ad_position_type"] = if (ad.isFixedPosition) 1 else 2
        attributes["ad_lat"] = ad.latitude
        attributes["ad_lng"] = ad.longitude
        attributes["ad_price"] = ad.rawPrice
        attributes["ad_date_insert"] = FormatUtils.getInstance().getUTCDate(ad.date_insert).toString()

        putDiscountFromAd(attributes, ad)

        attributes["ad_highlighted"] = ad.highligthed
        attributes["ad_in_showcase"] = if (ad.inShowcase) 1 else 0

        if (ad.type == AdType.PRODUCT) { //product only
            attributes["ad_conditions"] = if (ad.condition.id == "0") "NEW" else "USED"

            if (ad.deliveryMethods != null) {
                if (!ad.deliveryMethods.isEmpty()) {
                    val builder = StringBuilder()
                    // Same ", "-joined format as in buildPublishAd, built from each method's code.
                    for (i in 0..ad.deliveryMethods.size - 1) {
                        builder.append(ad.deliveryMethods[i].code)
                        if (i != ad.deliveryMethods.size - 1)
                            builder.append(", ")
                    }
                    attributes["ad_delivery_methods"] = builder.toString()
                }
            }

            attributes["ad_barter"] = if (ad.isBarterEnabled) 1 else 0
            attributes["ad_rent"] = if (ad.isRentEnabled) 1 else 0
        }

        attributes["ad_category"] = ad.category.getId()

        return attributes
    }

    // Payload when a deal starts: seller_id is the ad owner, deal_id comes from the action's deal,
    // and sender_account_type is the current client's type.
    private fun buildStartDeal(ad: XTAd, action: XTAction): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["seller_id"] = ad.userId
        attributes["deal_action_type"] = action.type.toInt()
        attributes["deal_id"] = action.deal.id
        attributes["ad_id"] = ad.id
        attributes["ad_type"] = if (ad.type == AdType.PRODUCT) "PRODUCT" else "SERVICE"
        attributes["ad_position_type"] = if (ad.isFixedPosition) 1 else 2
        attributes["ad_lat"] = ad.latitude
        attributes["ad_lng"] = ad.longitude
        attributes["ad_price"] = ad.rawPrice
        attributes["ad_date_insert"] = FormatUtils.getInstance().getUTCDate(ad.date_insert).toString()
        attributes["ad_in_showcase"] = if (ad.inShowcase) 1 else 0

        putDiscountFromAd(attributes, ad)

        if (ad.type == AdType.PRODUCT) { //product only
            attributes["ad_conditions"] = if (ad.condition.id == "0") "NEW" else "USED"

            if (ad.deliveryMethods != null) {
                if (!ad.deliveryMethods.isEmpty()) {
                    val builder = StringBuilder()
                    for (i in 0..ad.deliveryMethods.size - 1) {
                        builder.append(ad.deliveryMethods[i].code)
                        if (i != ad.deliveryMethods.size - 1)
                            builder.append(", ")
                    }
                    attributes["ad_delivery_methods"] = builder.toString()
                }
            }
            attributes["ad_barter"] = if (ad.isBarterEnabled) 1 else 0
            attributes["ad_rent"] = if (ad.isRentEnabled) 1 else 0
        }

        attributes["sender_account_type"] = if (User.AccountType.fromString(Client.getInstance().userType) === User.AccountType.STORE) User.AccountType.STORE.toInt() else User.AccountType.USER.toInt()
        attributes["ad_category"] = ad.category.id

        return attributes
    }

    // Payload for an action added to a deal: the same ad fields as buildStartDeal plus the
    // action's insert date, with the ad owner logged as receiver_id.
    private fun buildInsertDealAction(ad: XTAd, action: XTAction): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["deal_action_type"] = action.type.toInt()
        attributes["deal_action_date_insert"] = FormatUtils.getInstance().getUTCDate(action.date_insert).toString()
        attributes["deal_id"] = action.deal.id
        attributes["receiver_id"] = ad.userId
        attributes["ad_id"] = ad.id
        attributes["ad_type"] = if (ad.type == AdType.PRODUCT) "PRODUCT" else "SERVICE"
        attributes["ad_position_type"] = if (ad.isFixedPosition) 1 else 2
        attributes["ad_lat"] = ad.latitude
        attributes["ad_lng"] = ad.longitude
        attributes["ad_price"] = ad.rawPrice
        attributes["ad_date_insert"] = FormatUtils.getInstance().getUTCDate(ad.date_insert).toString()
        attributes["ad_in_showcase"] = if (ad.inShowcase) 1 else 0

        putDiscountFromAd(attributes, ad)

        if (ad.type == AdType.PRODUCT) { //product only
            attributes["ad_conditions"] = if (ad.condition.id == "0") "NEW" else "USED"

            if (ad.deliveryMethods != null) {
                if (!ad.deliveryMethods.isEmpty()) {
                    val builder = StringBuilder()
                    for (i in 0..ad.deliveryMethods.size - 1) {
                        builder.append(ad.deliveryMethods[i].code)
                        if (i != ad.deliveryMethods.size - 1)
                            builder.append(", ")
                    }
                    attributes["ad_delivery_methods"] = builder.toString()
                }
            }
            attributes["ad_barter"] = if (ad.isBarterEnabled) 1 else 0
            attributes["ad_rent"] = if (ad.isRentEnabled) 1 else 0
        }

        attributes["sender_account_type"] = if (User.AccountType.fromString(Client.getInstance().userType) === User.AccountType.STORE) User.AccountType.STORE.toInt() else User.AccountType.USER.toInt()
        attributes["ad_category"] = ad.category.id

        return attributes
    }

    // Logs the product's code string and the credit count as passed.
    private fun buildBuyVelveTorProduct(code: VelveTorProduct.Code, credits: Int): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["velvetor_product_code"] = code.code
        attributes["credits"] = credits
        return attributes
    }

    // The coupon text is logged unchanged as promotion_code.
    private fun buildRedeemCoupon(coupon: String): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["promotion_code"] = coupon
        return attributes
    }

    // Payload for putting an ad in the showcase; adGeoAreaId is logged as geo_area_id next to the
    // current user's account type.
    private fun buildAddInShowcase(ad: XTAd, adGeoAreaId: Long): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["ad_id"] = ad.id
        attributes["ad_type"] = if (ad.type == AdType.PRODUCT) "PRODUCT" else "SERVICE"
        attributes["ad_position_type"] = if (ad.isFixedPosition) 1 else 2
        attributes["ad_lat"] = ad.latitude
        attributes["ad_lng"] = ad.longitude
        attributes["ad_price"] = ad.rawPrice
        attributes["ad_date_insert"] = FormatUtils.getInstance().getUTCDate(ad.date_insert).toString()
        attributes["ad_in_showcase"] = if (ad.inShowcase) 1 else 0

        putDiscountFromAd(attributes, ad)

        if (ad.type == AdType.PRODUCT) { //product only
            attributes["ad_conditions"] = if (ad.condition.id == "0") "NEW" else "USED"

            if (ad.deliveryMethods != null) {
                if (!ad.deliveryMethods.isEmpty()) {
                    val builder = StringBuilder()
                    for (i in 0..ad.deliveryMethods.size - 1) {
                        builder.append(ad.deliveryMethods[i].code)
                        if (i != ad.deliveryMethods.size - 1)
                            builder.append(", ")
                    }
                    attributes["ad_delivery_methods"] = builder.toString()
                }
            }

            attributes["ad_barter"] = if (ad.isBarterEnabled) 1 else 0
            attributes["ad_rent"] = if (ad.isRentEnabled) 1 else 0
        }

        attributes["geo_area_id"] = adGeoAreaId
        attributes["user_account_type"] = if (User.AccountType.fromString(Client.getInstance().userType) === User.AccountType.STORE) User.AccountType.STORE.toInt() else User.AccountType.USER.toInt()
        attributes["ad_category"] = ad.category.id
        return attributes
    }

    // Payload for viewing an ad; buildRenewAd builds exactly the same keys, so the two events
    // differ only in name.
    private fun buildLogViewAd(ad: XTAd): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["ad_id"] = ad.id
        attributes["ad_type"] = if (ad.type == AdType.PRODUCT) "PRODUCT" else "SERVICE"
        attributes["ad_position_type"] = if (ad.isFixedPosition) 1 else 2
        attributes["ad_lat"] = ad.latitude
        attributes["ad_lng"] = ad.longitude
        attributes["ad_price"] = ad.rawPrice
        attributes["ad_date_insert"] = FormatUtils.getInstance().getUTCDate(ad.date_insert).toString()
        attributes["ad_in_showcase"] = if (ad.inShowcase) 1 else 0

        putDiscountFromAd(attributes, ad)

        if (ad.type == AdType.PRODUCT) { //product only
            attributes["ad_conditions"] = if (ad.condition.id == "0") "NEW" else "USED"

            if (ad.deliveryMethods != null) {
                if (!ad.deliveryMethods.isEmpty()) {
                    val builder = StringBuilder()
                    for (i in 0..ad.deliveryMethods.size - 1) {
                        builder.append(ad.deliveryMethods[i].code)
                        if (i != ad.deliveryMethods.size - 1)
                            builder.append(", ")
                    }
                    attributes["ad_delivery_methods"] = builder.toString()
                }
            }
            attributes["ad_barter"] = if (ad.isBarterEnabled) 1 else 0
            attributes["ad_rent"] = if (ad.isRentEnabled) 1 else 0
        }

        attributes["ad_category"] = ad.category.id

        return attributes
    }

    // Same keys as buildLogViewAd, so a change to one payload needs the same change in the other
    // to keep them matching.
    private fun buildRenewAd(ad: XTAd): Map<String, Any> {
        val attributes: MutableMap<String, Any> = HashMap()
        attributes["ad_id"] = ad.id
        attributes["ad_type"] = if (ad.type == AdType.PRODUCT) "PRODUCT" else "SERVICE"
        attributes["ad_position_type"] = if (ad.isFixedPosition) 1 else 2
        attributes["ad_lat"] = ad.latitude
        attributes["ad_lng"] = ad.longitude
        attributes["ad_price"] = ad.rawPrice
        attributes["ad_date_insert"] = FormatUtils.getInstance().getUTCDate(ad.date_insert).toString()
        attributes["ad_in_showcase"] = if (ad.inShowcase) 1 else 0

        putDiscountFromAd(attributes, ad)

        if (ad.type == AdType.PRODUCT) { //product only
            attributes["ad_conditions"] = if (ad.condition.id == "0") "NEW" else "USED"

            if (ad.deliveryMethods != null) {
                if (!ad.deliveryMethods.isEmpty()) {
                    val builder = StringBuilder()
                    for (i in 0..ad.deliveryMethods.size - 1) {
                        builder.append(ad.deliveryMethods[i].code)
                        if (i != ad.deliveryMethods.size - 1)
                            builder.append(", ")
                    }
                    attributes["ad_delivery_methods"] = builder.toString()
                }
            }
            attributes["ad_barter"] = if (ad.isBarterEnabled) 1 else 0
            attributes["ad_rent"] = if (ad.isRentEnabled) 1 else 0
        }

        attributes["ad_category"] = ad.category.id

        return attributes
    }

    // Adds discount data by ad.discount: 0 adds the full price, 1 adds the percentage plus its
    // expiry when one is set, and any other value adds nothing. The expiry is parsed as UTC and
    // logged as a formatted date without hours.
    private fun putDiscountFromAd(result: MutableMap<String, Any>, ad: XTAd) {
        when (ad.discount) {
            0 -> result["ad_full_price"] = ad.rawFullPrice
            1 -> {
                result["ad_discount_percentage"] = ad.discountPercentage
                if (ad.discountPercentageDateExpiry != null) {
                    val rawDate: String = FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(FormatUtils.getInstance().getUTCDate(ad.discountPercentageDateExpiry))
                    result["ad_discount_percentage_date_expiry"] = rawDate
                }
            }
        }
    }
}
