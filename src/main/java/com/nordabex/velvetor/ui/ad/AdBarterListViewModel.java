/*
 * Holds a paged, observable list of the current user's ads, fed by a data source factory. Call
 * init first, because getItems returns null and refresh fails until it has run. refresh changes
 * the factory's parameters and invalidates the live data source, so the paging library asks the
 * factory for a new source and emits a new PagedList built from the changed parameters.
 */
package com.nordabex.velvetor.ui.ad;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.MyAdsPickerConditions;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.datasource.MyAdsListDataSource;
import com.nordabex.velvetor.model.datasource.MyAdsListDataSourceFactory;
import com.nordabex.velvetor.network.Client;

import java.util.HashMap;

public class AdBarterListViewModel extends AndroidViewModel {

    private LiveData<PagedList<XTAd>> ads;
    private MyAdsListDataSourceFactory factory;

    public AdBarterListViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {

        HashMap<String, Object> args = new HashMap<>();

        Long userId = Long.valueOf(Client.getInstance().getUserId());

        factory = new MyAdsListDataSourceFactory(getApplication().getApplicationContext(), AdType.PRODUCT, userId, new MyAdsPickerConditions(0, getApplication().getApplicationContext()), false);

        // Pages hold 20 items and placeholders are on, so the list reports its full size up front
        // and rows not yet loaded come back as null items.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();


        ads = new LivePagedListBuilder<>(factory, config).build();

    }


    public LiveData<PagedList<XTAd>> getItems() {
        return ads;
    }


    public void refresh(String filter, AdType adType) {

        // The new parameters must be set before invalidating, because the factory builds the
        // replacement source from them. The cast needs the factory's live data to already hold the
        // current source.
        factory.setData(adType, new MyAdsPickerConditions(0, getApplication().getApplicationContext()), filter);
        ((MyAdsListDataSource) factory.getMutableLiveData().getValue()).invalidate();

    }
}
