/*
 * Pages GdoItem entries for one id, 20 per page, through a data source factory and exposes them as
 * LiveData. init builds both and must run before getItems returns a list or refresh is used.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.big_player.model.GdoItem;
import com.nordabex.velvetor.model.datasource.GdoListDataSourceFactory;

import javax.annotation.Nonnull;

public class GdoListViewModel extends AndroidViewModel {

    private LiveData<PagedList<GdoItem>> items;
    private GdoListDataSourceFactory factory;

    public GdoListViewModel(@Nonnull Application application) {
        super(application);
    }

    public void init(long id) {

        // The factory is built from the id alone, with no Context.
        factory = new GdoListDataSourceFactory(id);
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        // A second init replaces this LiveData, so observers must attach to the new one.
        items = (new LivePagedListBuilder(factory, config)).build();
    }

    public LiveData<PagedList<GdoItem>> getItems() {
        return items;
    }

    public void refresh() {
        // Only the holder is checked here, so its value must already be set when refresh is
        // called. Invalidating it makes the LiveData reload through the factory.
        if (factory.getMutableLiveData() != null) {
            factory.getMutableLiveData().getValue().invalidate();
        }
    }
}
