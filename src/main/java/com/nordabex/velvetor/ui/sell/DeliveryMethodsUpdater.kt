package com.nordabex.velvetor.ui.sell

import com.nordabex.velvetor.AdDetailUpdater
import com.nordabex.velvetor.AdType
import com.nordabex.velvetor.model.DeliveryMethod
import com.nordabex.velvetor.model.JoinAdDeliveryMethod
import com.nordabex.velvetor.model.XTAd
import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.network.NetworkCallback
import com.nordabex.velvetor.network.NetworkError
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Take care of coordinating the addition and removal of join_ad_delivery_method rows
 * that represent the different delivery methods in an ad
 */
class DeliveryMethodsUpdater {

    fun updateAdWithDeliveryMethods(ad: XTAd,
                                    toAdd: List<String>,
                                    toRemove: List<JoinAdDeliveryMethod>,
                                    callbackSuccess: (Boolean) -> Unit
    ) {

        GlobalScope.launch {
            // we don't add/remove delivery methods in services, so we just return true
            if (ad.type === AdType.SERVICE) {
                // Services return true without calling the server, and subscribers are not
                // notified.
                callbackSuccess(true)
                return@launch
            }

            // a list of successfully added delivery methods in the DB during this method call
            val listDMsAddedSuccessfully = ArrayList<JoinAdDeliveryMethod>()
            var success = true
            // Blocks an IO thread until the add callback fires, because addDeliveryMethodsInAd
            // launches its own coroutine and returns at once. Removals below start only after
            // every addition has finished.
            withContext(Dispatchers.IO) {
                val jobAdd = CountDownLatch(1)
                // A null entry is a failed add, so any null turns success false. Only the non-null
                // rows are kept. An empty toAdd still calls back with an empty list, so the latch
                // is released.
                addDeliveryMethodsInAd(ad.id, toAdd) { addedSuccessfally ->
                        if (addedSuccessfally.filterNotNull().size != addedSuccessfally.size) {
                            success = false
                        }
                        listDMsAddedSuccessfully.addAll(addedSuccessfally.filterNotNull())
                        jobAdd.countDown()
                }
                jobAdd.await()
            }

            // a list of successfully deleted delivery methods in the DB during this method call. This list
            // is used to update the listeners and then subtract all the successful calls.
            val listDMsRemovedSuccessfully = ArrayList<JoinAdDeliveryMethod>()
            withContext(Dispatchers.IO) {
                val jobDelete = CountDownLatch(1)
                deleteDeliveryMethodsFromAd(toRemove) { removeSuccessfully ->
                        if (removeSuccessfully.filterNotNull().size != removeSuccessfully.size) {
                            success = false
                        }
                        listDMsRemovedSuccessfully.addAll(removeSuccessfully.filterNotNull())
                        jobDelete.countDown()
                }
                jobDelete.await()
            }

            // updating the listeners that the full delivery methods update is complete. Passing true if all operations
            // were successful or false if something failed
            callbackSuccess(success)

            // delivery methods that will be added to the listeners are all the currently subscribed ones + the newly added minus
            // the ones removed
            val deliveryMethodsToUpdateListeners = ArrayList<JoinAdDeliveryMethod>()
            // Example: the ad holds [A, B], C is added and B removed, so listeners get [A, C].
            // Failed adds and failed removals leave the current state unchanged in this list.
            // Joins not yet stored (id -1) are left out: the added ones come back from the server.
            deliveryMethodsToUpdateListeners.addAll(ad.joinAdDeliveryMethods.filter { it.joinId != -1L })
            deliveryMethodsToUpdateListeners.addAll(listDMsAddedSuccessfully)
            deliveryMethodsToUpdateListeners.removeAll(listDMsRemovedSuccessfully)

            val adDetailNotifier = AdDetailUpdater.getInstance()
            adDetailNotifier.updateSubscribersWithDeliveryMethods(ad.id, deliveryMethodsToUpdateListeners)
        }
    }

    fun addDeliveryMethodsInAd(adId: Long,
                               deliveryMethodCodesToAdd: List<String>,
                               completionListener: (List<JoinAdDeliveryMethod?>) -> Unit) {
        GlobalScope.launch {
            val listDMsAddedSuccessfully = ArrayList<JoinAdDeliveryMethod?>()
            // Requests run one at a time, in input order. The result has one entry per code, null
            // where it failed.
            for (deliveryMethodCode in deliveryMethodCodesToAdd) {
                listDMsAddedSuccessfully.add(addSingleDMInAd(adId, deliveryMethodCode))
            }

            completionListener(listDMsAddedSuccessfully)
        }
    }

    internal fun deleteDeliveryMethodsFromAd(deliveryMethodsToRemove: List<JoinAdDeliveryMethod>,
                                             completionListener: (List<JoinAdDeliveryMethod?>) -> Unit) {
        GlobalScope.launch {
            val listDMsRemovesSuccessfully = ArrayList<JoinAdDeliveryMethod?>()
            for (deliveryMethod in deliveryMethodsToRemove) {
                listDMsRemovesSuccessfully.add(deleteSingleDMFromAd(deliveryMethod))
            }

            completionListener(listDMsRemovesSuccessfully)
        }
    }

    internal suspend fun addSingleDMInAd(adId: Long,
                                 deliveryMethodCode: String
    ) : JoinAdDeliveryMethod? {

        var addedDeliveryMethod : JoinAdDeliveryMethod? = null

        // Turns the callback API into a suspending result. The latch holds the IO thread until
        // onSuccess or onFailure runs.
        GlobalScope.async(Dispatchers.IO) {

            val waitCallback = CountDownLatch(1)

            Client.getInstance().addDeliveryMethodInAd(adId, DeliveryMethod(deliveryMethodCode),
                object: NetworkCallback<JoinAdDeliveryMethod> {

                    override fun onSuccess(result: JoinAdDeliveryMethod) {
                        addedDeliveryMethod = result
                        waitCallback.countDown()
                    }

                    override fun onFailure(err: NetworkError?) {
                        // Null tells the caller that this code failed.
                        addedDeliveryMethod = null
                        waitCallback.countDown()
                    }

                }
            )

            waitCallback.await()

        }.await()

        return addedDeliveryMethod
    }

    internal suspend fun deleteSingleDMFromAd(deliveryToRemove: JoinAdDeliveryMethod) : JoinAdDeliveryMethod? {

        var removedDeliveryMethod : JoinAdDeliveryMethod? = null

        GlobalScope.async (Dispatchers.IO) {

            val waitDelete = CountDownLatch(1)

            Client.getInstance().deleteDeliveryMethodInAd(deliveryToRemove, object: NetworkCallback<JSONObject> {
                override fun onSuccess(result: JSONObject?) {
                    // The delete response body is ignored. On success the very object passed in is
                    // returned, so removeAll below matches entries from toRemove.
                    removedDeliveryMethod = deliveryToRemove
                    waitDelete.countDown()
                }

                override fun onFailure(err: NetworkError?) {
                    removedDeliveryMethod = null
                    waitDelete.countDown()
                }
            })

            waitDelete.await()

        }.await()

        return removedDeliveryMethod
    }


}
