/*
 * Pages IAPItem entries, 20 per page with placeholders, through a data source factory and exposes
 * them as LiveData. init creates both, so getItems returns null and refresh has no factory until
 * it has run.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.IAPItem;
import com.nordabex.velvetor.model.datasource.IAPItemListDataSourceFactory;

public class IAPItemListViewModel extends AndroidViewModel {

    private LiveData<PagedList<IAPItem>> iapItems;
    private IAPItemListDataSourceFactory factory;

    public IAPItemListViewModel(Application application) {
        super(application);
    }

    public void init() {

        // The factory gets the application context rather than an activity, so it does not hold an
        // activity.
        factory = new IAPItemListDataSourceFactory(getApplication().getApplicationContext());
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        iapItems = (new LivePagedListBuilder(factory, config)).build();
    }

    public LiveData<PagedList<IAPItem>> getItems() {
        return iapItems;
    }

    public void refresh() {
        // Needs init and a published source. Invalidating it makes the paged LiveData build a new
        // source from the factory.
        factory.getMutableLiveData().getValue().invalidate();
    }
}
