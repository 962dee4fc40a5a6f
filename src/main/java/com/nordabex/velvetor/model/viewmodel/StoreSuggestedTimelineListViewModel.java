/*
 * Pages suggested stores, as User items, through StoreSuggestedTimelineDataSourceFactory. The
 * factory and LiveData are built once in the constructor, so getItems works right away. refresh
 * invalidates the current data source to force a reload from a new one.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.datasource.StoreSuggestedTimelineDataSourceFactory;

public class StoreSuggestedTimelineListViewModel extends AndroidViewModel {
    private final LiveData<PagedList<User>> stores;
    private final StoreSuggestedTimelineDataSourceFactory factory;

    public StoreSuggestedTimelineListViewModel(Application application) {
        super(application);
        factory = new StoreSuggestedTimelineDataSourceFactory(application.getApplicationContext());
        // Pages of 20, with placeholders for items that are not yet loaded.
        PagedList.Config pagedListConfig =
                (new PagedList.Config.Builder())
                        .setPageSize(20)
                        .setEnablePlaceholders(true)
                        .build();
        stores = (new LivePagedListBuilder<>(factory, pagedListConfig))
                .build();
    }

    public LiveData<PagedList<User>> getItems() {
        return stores;
    }

    /**
     * Requires that a data source already exists: the LiveData value is used without a null check,
     * so calling this before the first load would throw.
     */
    public void refresh(){
        factory.getMutableLiveData().getValue().invalidate();
    }
}
