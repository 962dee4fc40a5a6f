/*
 * Fetches how many users a given user follows and exposes the number as LiveData. The LiveData is
 * created with the view model, so observers can attach before init.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class FollowingCountViewModel extends AndroidViewModel {

    private MutableLiveData<Long> followingCount = new MutableLiveData<>();

    public FollowingCountViewModel(Application application){
        super(application);
    }

    /**
     * Each call sends a new request and nothing guards repeats, so calling it twice posts two
     * results in arrival order.
     */
    public void init(long userId) {

        Client.getInstance().getFollowingCountByUserId(userId, new NetworkCallback<Long>() {
            @Override
            public void onSuccess(Long result) {
                // postValue is used rather than setValue, so this callback need not run on the
                // main thread.
                followingCount.postValue(result);
            }

            @Override
            public void onFailure(NetworkError err) {
                // Failure posts null and so clears any earlier count.
                followingCount.postValue(null);
            }
        });
    }

    public LiveData<Long> getFollowing() {
        return this.followingCount;
    }

}
