/*
 * Pages promotions through PromotionListDataSourceFactory. The whole pipeline is built in the
 * constructor, so getItems is usable straight away without an init call. refresh invalidates the
 * current data source, and the paging library then requests a new one from the same factory.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.Promotion;
import com.nordabex.velvetor.model.datasource.PromotionListDataSourceFactory;

public class PromotionListViewModel extends AndroidViewModel {

    private final LiveData<PagedList<Promotion>> promotions;
    private final PromotionListDataSourceFactory factory;

    public PromotionListViewModel(Application application) {
        super(application);
        factory = new PromotionListDataSourceFactory(application.getApplicationContext());
        // Pages of 20, with placeholders for items not yet loaded.
        PagedList.Config pagedListConfig =
                (new PagedList.Config.Builder())
                        .setPageSize(20)
                        .setEnablePlaceholders(true)
                        .build();
        promotions = (new LivePagedListBuilder<>(factory, pagedListConfig))
                .build();
    }

    public LiveData<PagedList<Promotion>> getItems() {
        return promotions;
    }

    /**
     * Requires that the factory has already published a data source: the LiveData value is
     * dereferenced without a null check, so calling this before the first load starts would throw.
     */
    public void refresh(){
        factory.getMutableLiveData().getValue().invalidate();
    }
}
