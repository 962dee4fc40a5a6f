/*
 * Fetches a User through the client's me request and exposes it as observable LiveData. Calling
 * init starts the request, and the callback writes either the result or null into the same
 * LiveData that getUser returns, so observers can subscribe before or after init.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class MeViewModel extends AndroidViewModel {
    private MutableLiveData<User> user = new MutableLiveData<>();

    public MeViewModel(Application application) {
        super(application);
    }

    public void init() {
        Client.getInstance().me(new NetworkCallback<User>() {
            @Override
            public void onSuccess(User result) {
                // setValue must run on the main thread, so this relies on the client delivering
                // its callbacks there.
                user.setValue(result);
            }

            @Override
            public void onFailure(NetworkError error) {
                // A failure publishes null, so observers must treat null as "no user" rather than
                // as not yet loaded.
                user.setValue(null);
            }
        });
    }

    public MutableLiveData<User> getUser() {
        return user;
    }

    public boolean hasDataSource() {
        return user != null;
    }
}
