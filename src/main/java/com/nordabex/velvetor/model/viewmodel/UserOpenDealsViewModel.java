/*
 * Fetches an open-deals count through Client and publishes it as a LiveData. init stores the id
 * and fetches it immediately. refresh repeats the request with the stored id and writes into the
 * same LiveData.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class UserOpenDealsViewModel extends AndroidViewModel {

    /**
     * Defaults to 0 until init runs. It is the argument passed to getOpenDealsCountBySellerId on
     * every refresh.
     */
    private long mAdId;
    private final MutableLiveData<Long> openDealsCount = new MutableLiveData<>();

    public UserOpenDealsViewModel(Application application) {
        super(application);
    }

    public void init(long adId){
        mAdId = adId;
        refresh();
    }

    public LiveData<Long> getOpenDealsCount(){
        return openDealsCount;
    }

    public void refresh(){
        Client.getInstance().getOpenDealsCountBySellerId(mAdId, new NetworkCallback<Long>(){
            @Override
            public void onSuccess(Long result) {
                // The count is boxed as a Long, so observers receive whatever the client hands
                // over, including null.
                openDealsCount.setValue(result);
            }
            @Override
            public void onFailure(NetworkError err) {
                // A failure replaces any earlier count with null.
                openDealsCount.setValue(null);
            }
        });
    }
}
