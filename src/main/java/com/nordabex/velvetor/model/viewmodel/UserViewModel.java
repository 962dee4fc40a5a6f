/*
 * Fetches a user by id, in expanded or plain form, through Client into one LiveData. Each init
 * call sends a new request, and its result or null replaces the previous value.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class UserViewModel extends AndroidViewModel {
    private MutableLiveData<User> user = new MutableLiveData<>();

    public UserViewModel(Application application) {
        super(application);
    }

    public void init(long userId, boolean isExpanded){
        Client.getInstance().getUserById(userId, isExpanded, new NetworkCallback<User>(){

            @Override
            public void onSuccess(User result) {
                // postValue can be called from any thread. If several posts happen before the main
                // thread runs, only the last value reaches observers.
                user.postValue(result);
            }

            @Override
            public void onFailure(NetworkError error) {
                // A failure posts null, so observers have to handle a missing user.
                user.postValue(null);
            }
        });
    }

    public LiveData<User> getUser() {
        return user;
    }
}
