/*
 * Holds the current user's payment methods as observable data. init stores the user and fetches at
 * once; refresh asks the shared Client for that user's payment method items, unwraps each one into
 * its PaymentMethod and posts the list. init must run before refresh, because reading the lateinit
 * user earlier throws.
 */
package com.nordabex.velvetor.model

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.nordabex.velvetor.network.Client
import com.nordabex.velvetor.network.ListResponse
import com.nordabex.velvetor.network.NetworkCallback
import com.nordabex.velvetor.network.NetworkError

class PaymentMethodsViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var user: User
    private val data = MutableLiveData<List<PaymentMethod>>()

    fun init(user: User) {
        this.user = user;
        refresh();
    }

    val items: MutableLiveData<List<PaymentMethod>>
        get() = data

    fun refresh() {
        Client.getInstance().getUserPaymentMethods(user.idLong, object : NetworkCallback<ListResponse<PaymentMethodItem>>{
            override fun onSuccess(result: ListResponse<PaymentMethodItem>) {
                val list = ArrayList<PaymentMethod>()
                for (item in result.items) {
                    list.add(item.paymentMethod)
                }
                data.postValue(list)
            }

            override fun onFailure(err: NetworkError) {
                // A failed request posts null rather than an empty list, so observers must handle
                // null as a failed load.
                data.postValue(null)
            }

        })
    }
}
