/*
 * Builds a paged list of banned users, 20 per page with placeholders, through a data source
 * factory and lets the UI force a reload. init creates the factory and the LiveData. refresh and
 * hasDataSource read that factory, so before init getItems returns null and refresh does nothing.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.BannedUser;
import com.nordabex.velvetor.model.datasource.BanListDataSourceFactory;

import java.util.Objects;

public class BanListViewModel extends AndroidViewModel {
    private LiveData<PagedList<BannedUser>> data;
    private BanListDataSourceFactory factory;

    public BanListViewModel(@NonNull Application application) {
        super(application);
    }


    public void init() {

        Context context = getApplication().getApplicationContext();

        // A second init replaces both the factory and the LiveData. Observers of the earlier
        // getItems result must subscribe again.
        factory = new BanListDataSourceFactory(context);
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        data = (new LivePagedListBuilder(factory, config)).build();
    }

    public LiveData<PagedList<BannedUser>> getItems() {
        return this.data;
    }

    public void refresh() {
        if (factory == null) {
            return;
        }
        // If the factory has published no source yet, there is nothing to invalidate and the call
        // is skipped. Invalidating the published source makes the paged LiveData build a fresh one
        // from the factory.
        if (factory.getMutableLiveData().getValue() != null) {
            Objects.requireNonNull(
                    factory.getMutableLiveData().getValue()).invalidate();
        }
    }

    /**
     * Tells callers whether init has run.
     */
    public boolean hasDataSource() {
        return factory != null;
    }
}
