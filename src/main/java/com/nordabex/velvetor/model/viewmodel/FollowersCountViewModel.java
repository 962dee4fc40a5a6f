/*
 * Asks the server for a user's follower count and publishes it as LiveData. The LiveData exists
 * from construction, so getFollowers can be observed before init runs.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class FollowersCountViewModel extends AndroidViewModel {

    private MutableLiveData<Long> followersCount = new MutableLiveData<>();

    public FollowersCountViewModel(Application application){
        super(application);

    }

    public void init(long userId) {

        Client.getInstance().getFollowersCountByUserId(userId, new NetworkCallback<Long>() {
            @Override
            public void onSuccess(Long result) {
                // postValue lets the callback run on any thread and hands the value to observers
                // on the main thread. If several posts arrive before dispatch, only the last one
                // is delivered.
                followersCount.postValue(result);
            }

            @Override
            public void onFailure(NetworkError err) {
                // A failed call posts null, which observers should read as no count.
                followersCount.postValue(null);
            }
        });
    }

    public LiveData<Long> getFollowers() {
        return this.followersCount;
    }

}
