package com.nordabex.velvetor.model

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.network.ListResponse
import com.nordabex.velvetor.network.NetworkCallback
import com.nordabex.velvetor.network.NetworkError

import org.json.JSONObject

/**
 * Collects every delivery method of an ad across all result pages into one list, then publishes it
 * with an empty entry in front.
 */
class AdDeliveryMethodsViewModel(application: Application): AndroidViewModel(application) {

    private val data : MutableLiveData<List<DeliveryMethod>> =  MutableLiveData()
    private var collectedMethods : MutableList<DeliveryMethod> = mutableListOf()

    private lateinit var ad : XTAd

    private lateinit var completionListener : (success : Boolean) -> Unit

    /**
     * Must run before getData or refresh, since ad and completionListener are lateinit and reading
     * them earlier throws.
     */
    fun init(ad : XTAd, completionListener: (success : Boolean) -> Unit){
        this.ad = ad
        this.completionListener = completionListener
        getData()
    }

    // Follows the pagination links until the last page, then publishes the collected list
    fun getData(paginationLink: String? = null){
        val collected = collectedMethods
        Client.getInstance().getAdDeliveryMethods(ad.id, paginationLink, object : NetworkCallback<ListResponse<JoinAdDeliveryMethod>> {
            override fun onSuccess(response : ListResponse<JoinAdDeliveryMethod>) {
                // A refresh since this page was asked for started a new list; this page is dropped.
                if (collected !== collectedMethods) return
                val nextPage = response.nextUrl
                val list = response.items

                list.forEach { join ->
                    val obj = join.deliveryMethod
                    // Joins that carry no embedded delivery method are skipped.
                    obj?.let { collectedMethods.add(it) }
                }

                if(nextPage.isNullOrEmpty()){
                    // Built from an empty JSONObject, so this entry has empty code, name and
                    // description.
                    collectedMethods.add(0,DeliveryMethod(JSONObject()))
                    data.value = collectedMethods
                    completionListener(true)
                }else{
                    getData(nextPage)
                }

            }

            override fun onFailure(err: NetworkError) {
                if (collected !== collectedMethods) return
                // A failure on any page reports false and publishes nothing; items from earlier
                // pages stay in collectedMethods.
                completionListener(false)
            }

        })

    }

    fun refresh(ad : XTAd){
        this.ad = ad
        // A new list keeps the previous ad's methods, and pages of a load still on its way, from
        // being merged into the new ad's list, and leaves the list already published as it was.
        collectedMethods = mutableListOf()
        data.postValue(collectedMethods)
        getData()
    }

    fun getItems() : MutableLiveData<List<DeliveryMethod>> {
        return data
    }

}
