/*
 * Fetches the badge list for one target and user over the network and exposes it as LiveData for
 * the UI to observe. getBadges returns null until init has run.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.XTBadge;
import com.nordabex.velvetor.model.XTTarget;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.List;

public class BadgesViewModel extends AndroidViewModel {

    /**
     * Stays null until the first init call. Once set, it makes every later init return early.
     */
    private LiveData<List<XTBadge>> badges;

    public BadgesViewModel(Application application) {
        super(application);
    }

    public void init(Long targetId, Long userId){

        // Only the first call fetches, so a later call with other ids keeps the first result.
        if(badges != null){
            return;
        }

        MutableLiveData<List<XTBadge>> data = new MutableLiveData<>();

        Client.getInstance().getBadgesByTarget(targetId, userId, new NetworkCallback<XTTarget>() {
            @Override
            public void onSuccess(XTTarget result) {
                data.setValue(result.getGoals());
            }

            @Override
            public void onFailure(NetworkError err) {
                // A failed call publishes null, so observers must read null as an error.
                data.setValue(null);
            }
        });

        badges = data;
    }

    public LiveData<List<XTBadge>> getBadges() {
        return badges;
    }
}
