/*
 * Loads one store by id through Client, once per view model. init creates the LiveData, starts the
 * request and keeps the LiveData, so getStore returns null until init has been called.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.Store;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class StoreViewModel extends AndroidViewModel {
    private LiveData<Store> store;

    public StoreViewModel(Application application) {
        super(application);
    }

    /**
     * Only the first call has any effect. Later calls, even with a different storeId, return
     * immediately and leave the first store in place.
     */
    public void init(long storeId) {

        if(this.store != null){
            return;
        }

        // The callback writes to this local instance, so the value reaches the same object that is
        // stored in store below.
        MutableLiveData<Store> data = new MutableLiveData<>();
        Client.getInstance().getStoreById(storeId, new NetworkCallback<Store>() {
            @Override
            public void onSuccess(Store result) {
                data.setValue(result);
            }

            @Override
            public void onFailure(NetworkError error) {
                // A failed request publishes null, so observers cannot tell a failure from a
                // missing store.
                data.setValue(null);
            }
        });

        this.store = data;
    }

    public LiveData<Store> getStore() {
        return store;
    }
}
