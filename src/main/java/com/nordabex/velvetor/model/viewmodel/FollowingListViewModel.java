/*
 * Pages the users a given user follows, 20 per page, narrowed by a text filter. init builds the
 * factory for the id and stores the filter. refresh swaps the filter and invalidates, so observers
 * of the one LiveData see the new results. hasDataSource tells callers whether init has run.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.FollowLink;
import com.nordabex.velvetor.model.datasource.FollowingDataSourceFactory;

import java.util.Objects;

public class FollowingListViewModel extends AndroidViewModel {

    private LiveData<PagedList<FollowLink>> data;
    private FollowingDataSourceFactory factory;

    public FollowingListViewModel(@NonNull Application application) {
        super(application);
    }

    public void init(String textFilter, String idUser) {
        factory = new FollowingDataSourceFactory(getApplication().getApplicationContext(), idUser);
        // The filter is stored before the LiveData is built so the first load can already apply
        // it.
        factory.setTextFilter(textFilter);
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        data = (new LivePagedListBuilder(factory, config)).build();
    }

    public LiveData<PagedList<FollowLink>> getItems() {
        return data;
    }

    public void refresh(String textFilter) {
        // Returns quietly before init.
        if (factory == null) {
            return;
        }
        // The new filter is stored even when no source has been published yet, so a first load
        // that comes later can still pick it up.
        factory.setTextFilter(textFilter);
        if (factory.getMutableLiveData().getValue() != null) {
            Objects.requireNonNull(
                    factory.getMutableLiveData().getValue()).invalidate();
        }
    }

    public boolean hasDataSource() {
        return factory != null;
    }
}
