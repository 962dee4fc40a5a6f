/*
 * Fetches the deal linked to an ad and exposes it as LiveData. init stores the ad id and starts
 * the first request, and refresh repeats it with the same id. Success publishes the deal; failure
 * first passes the error to the optional callback and then publishes null, so observers must
 * handle a null deal.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class AdDealViewModel extends AndroidViewModel {

    private final MutableLiveData<XTDeal> deal = new MutableLiveData<>();
    /**
     * Read when a request fails, not when it starts; while null, failures show only as a null
     * deal.
     */
    private ViewModelErrorCallback errorCallback;
    private long mAdId;

    public AdDealViewModel(Application application) {
        super(application);
    }

    public void init(long adId) {
        mAdId = adId;
        refresh();
    }

    public void setErrorCallback(ViewModelErrorCallback viewModelErrorCallback){
        errorCallback = viewModelErrorCallback;
    }

    public LiveData<XTDeal> getAdDeal() {
        return deal;
    }

    public void refresh() {
        Client.getInstance().getDealByAdId(mAdId, new NetworkCallback<XTDeal>() {
            @Override
            public void onSuccess(XTDeal result) {
                // setValue is only allowed on the main thread, so this depends on the client
                // delivering callbacks there.
                deal.setValue(result);
            }

            @Override
            public void onFailure(NetworkError err) {
                if(errorCallback != null){
                    errorCallback.onViewModelCallError(err);
                }
                deal.setValue(null);
            }
        });
    }
}
