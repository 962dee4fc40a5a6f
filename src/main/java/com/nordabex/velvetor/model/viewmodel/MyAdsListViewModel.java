/*
 * Builds a paged, observable list of ads from MyAdsListDataSourceFactory, filtered by ad type,
 * user id and a picker condition. init creates the factory and the LivePagedListBuilder pipeline.
 * refresh changes the factory's filters and invalidates the current data source, so the paging
 * library asks the factory for a fresh one. Calls must come in order: setNotInShowcase, then init,
 * then refresh.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.MyAdsPickerConditions;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.datasource.MyAdsListDataSourceFactory;

public class MyAdsListViewModel extends AndroidViewModel {

    private LiveData<PagedList<XTAd>> ads;
    private MyAdsListDataSourceFactory factory;
    /**
     * Only read by init when the factory is built, so changing it afterwards has no effect on the
     * current list.
     */
    private boolean notInShowcase = false;

    public MyAdsListViewModel(Application application) {
        super(application);
    }

    public void init(AdType adType, Long userId, MyAdsPickerConditions condition) {
        factory = new MyAdsListDataSourceFactory(getApplication().getApplicationContext(), adType, userId, condition, notInShowcase);
        // Pages of 20 items. With placeholders enabled, the list can report its full size with
        // null entries for items not yet loaded, if the data source supplies a total count.
        PagedList.Config pagedListConfig = (new PagedList.Config.Builder())
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        ads = (new LivePagedListBuilder<>(factory, pagedListConfig)).build();
    }

    public void setNotInShowcase(boolean b){
        notInShowcase = b;
    }

    public  LiveData<PagedList<XTAd>> getItems() {
        return ads;
    }

    /**
     * Requires init to have run, because factory is null until then. New filters go to the factory
     * first, so the data source created after invalidation is built with them.
     */
    public void refresh(AdType adType, MyAdsPickerConditions conditionType, String filter){
        factory.setData(adType, conditionType, filter);

        // No data source has been published yet, so there is nothing to invalidate; only the
        // factory's filters were updated.
        if(factory.getMutableLiveData() == null || factory.getMutableLiveData().getValue() == null){
            return;
        }
        factory.getMutableLiveData().getValue().invalidate();
    }
}
