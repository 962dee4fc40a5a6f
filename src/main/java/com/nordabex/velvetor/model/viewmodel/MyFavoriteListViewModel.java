/*
 * Exposes a paged list of favourite ads for one ad type, built by MyFavoriteListDataSourceFactory
 * through LivePagedListBuilder. init builds the pipeline once. refresh switches the ad type on the
 * factory and invalidates the live data source so that the next one loads with the new type.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.datasource.MyFavoriteListDataSourceFactory;

public class MyFavoriteListViewModel extends AndroidViewModel {

    private LiveData<PagedList<XTAd>> ads;
    private MyFavoriteListDataSourceFactory factory;

    public MyFavoriteListViewModel(Application application) {
        super(application);
    }

    public void init(AdType adType){
        factory = new MyFavoriteListDataSourceFactory(getApplication().getApplicationContext(), adType);
        // Pages of 20, with placeholders standing in for items that are not loaded yet.
        PagedList.Config pagedListConfig = (new PagedList.Config.Builder())
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        ads = (new LivePagedListBuilder<>(factory, pagedListConfig)).build();

    }

    public  LiveData<PagedList<XTAd>> getItems() {
        return ads;
    }

    /**
     * Requires init and at least one published data source: factory and the LiveData value are
     * both dereferenced without checks. The type is set before invalidating so the replacement
     * source uses it.
     */
    public void refresh(AdType adType){
        factory.setAdType(adType);
        factory.getMutableLiveData().getValue().invalidate();
    }
}
