package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.XTTag;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.List;

/**
 * Loads the tags of one ad through Client into a LiveData. Each init builds a new LiveData and
 * replaces the field, so getTags must be called after init, and observers of an earlier instance
 * do not see later results.
 */
public class TagsViewModel extends AndroidViewModel {

    private LiveData<List<XTTag>> tags;

    public TagsViewModel(Application application) {
        super(application);
    }

    public void init(long adId) {
        MutableLiveData<List<XTTag>> data = new MutableLiveData<>();
        Client.getInstance().getTagsByAdId(adId, new NetworkCallback<ListResponse<XTTag>>() {
            @Override
            public void onSuccess(ListResponse<XTTag> result) {
                // Publishes only the list taken from the response wrapper, which is what observers
                // receive.
                data.setValue(result.getItems());
            }

            @Override
            public void onFailure(NetworkError err) {
                // Failure publishes null instead of an empty list, so observers must check for
                // null.
                data.setValue(null);
            }
        });

        tags = data;
    }

    public LiveData<List<XTTag>> getTags() {
        return tags;
    }
}
