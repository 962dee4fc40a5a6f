/*
 * Fetches statistics for one store id through Client and publishes them in a LiveData shared
 * across calls. Each execute issues a new request.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.StoreStatistics;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class StatisticsViewModel extends AndroidViewModel {

    private MutableLiveData<StoreStatistics> data = new MutableLiveData<>();

    public StatisticsViewModel(Application application) {
        super(application);
    }

    public MutableLiveData<StoreStatistics> getData() {
        return data;
    }
    public void execute(long storeId) {
        Client.getInstance().getStoreStatistics(storeId, new NetworkCallback<StoreStatistics>() {
            @Override
            public void onSuccess(StoreStatistics result) {
                // setValue requires the main thread, so this depends on the client calling back
                // there.
                data.setValue(result);
            }

            // Failures are ignored: the LiveData keeps its last value, or stays empty, and
            // observers receive nothing.
            @Override
            public void onFailure(NetworkError err) {

            }
        });
    }
}
