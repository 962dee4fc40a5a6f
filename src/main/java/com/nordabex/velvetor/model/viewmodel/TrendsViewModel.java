/*
 * Fetches trend statistics for a store through Client into one long-lived LiveData. Each execute
 * sends a request, and only successful results are published.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.StatisticTrends;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class TrendsViewModel extends AndroidViewModel {

    private MutableLiveData<StatisticTrends> data = new MutableLiveData<>();

    public TrendsViewModel(Application application) {
        super(application);
    }

    public MutableLiveData<StatisticTrends> getData() {
        return data;
    }

    public void execute(long storeId) {
        Client.getInstance().getStoreTrends(storeId, new NetworkCallback<StatisticTrends>() {
            @Override
            public void onSuccess(StatisticTrends result) {
                // setValue only works on the main thread, so this relies on the client delivering
                // the callback there.
                data.setValue(result);
            }

            // Errors are ignored: the previous trends, or no value, stay in place, and observers
            // are not notified.
            @Override
            public void onFailure(NetworkError err) {

            }
        });
    }
}
