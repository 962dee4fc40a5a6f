/*
 * Requests the available credit count each time init is called and exposes it as LiveData. A
 * failure publishes null, so observers must treat null as unknown rather than zero.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class AvailableCreditsViewModel extends AndroidViewModel {

    /**
     * getValue is null until the first response arrives.
     */
    private final MutableLiveData<Integer> availableCredits = new MutableLiveData<>();

    public AvailableCreditsViewModel(Application application) {
        super(application);
    }

    public void init() {
        // Each init call issues a new request; the most recent response to arrive sets the value.
        Client.getInstance().getAvailableCredits(new NetworkCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                availableCredits.setValue(result);
            }

            @Override
            public void onFailure(NetworkError err) {
                availableCredits.setValue(null);
            }
        });
    }

    public LiveData<Integer> getAvailableCredits() {
        return this.availableCredits;
    }
}
