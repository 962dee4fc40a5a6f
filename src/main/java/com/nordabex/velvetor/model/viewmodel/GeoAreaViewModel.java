/*
 * Fetches all geoareas in one request, puts a blank entry in front, and publishes the list as
 * LiveData. A failed request leaves the value untouched, so it stays null if nothing was ever
 * loaded. refresh treats that state as a reason to ask again.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.ArrayList;
import java.util.List;

public class GeoAreaViewModel extends AndroidViewModel {

    private final MutableLiveData<List<XTGeoarea>> geoAreaList = new MutableLiveData<>();

    public GeoAreaViewModel(Application application) {
        super(application);
    }

    public void init() {
        Client.getInstance().getGeoareas(null, new NetworkCallback<ListResponse<XTGeoarea>>() {
            @Override
            public void onSuccess(ListResponse<XTGeoarea> result) {
                // The items are copied into a new list so the insert does not touch the response's
                // list. A blank XTGeoarea then goes in at index 0. For example, 3 areas from the
                // server give a list of 4 with the blank first.
                List<XTGeoarea> toSet = new ArrayList<>(result.getItems());
                toSet.add(0, new XTGeoarea());
                geoAreaList.postValue(toSet);
            }

            // Nothing is posted on failure, so observers get no signal and the last value stays.
            @Override
            public void onFailure(NetworkError err) {
            }
        });
    }

    public MutableLiveData<List<XTGeoarea>> getItems() {
        return geoAreaList;
    }

    /**
     * Reloads when no list was set, before loading or after failure, or when the list holds
     * only the leading entry.
     */
    public void refresh() {
        List<XTGeoarea> current = geoAreaList.getValue();
        if (current == null || current.size() <= 1) {
            init();
        }
    }

    public boolean hasDataSource() {
        // The field is final and set when the object is built, so this always returns true.
        return geoAreaList != null;
    }
}
