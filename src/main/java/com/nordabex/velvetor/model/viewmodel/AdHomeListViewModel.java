/*
 * Backs a paged list of search results for an ad type and filter. init builds the factory and the
 * LiveData list and must run before refresh. refresh stores the new filter and ad type on the
 * factory, then invalidates the current source so Paging builds a replacement from the same
 * factory.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTFilter;
import com.nordabex.velvetor.model.XTSearchList;
import com.nordabex.velvetor.model.datasource.HomeDataSource;
import com.nordabex.velvetor.model.datasource.HomeDataSourceFactory;

public class AdHomeListViewModel extends AndroidViewModel {

    private LiveData<PagedList<XTSearchList>> ads;
    private HomeDataSourceFactory factory;

    public AdHomeListViewModel(Application application) {
        super(application);
    }

    public void init(AdType adType, final XTFilter filterData) {
        factory = new HomeDataSourceFactory(getApplication().getApplicationContext(), adType, filterData);
        // 21 results per page.
        PagedList.Config config = new PagedList.Config.Builder().setPageSize(21).setEnablePlaceholders(true).build();
        ads = new LivePagedListBuilder<>(factory, config).build();
    }

    public LiveData<PagedList<XTSearchList>> getItems() {
        return ads;
    }

    public boolean hasDataSource() {
        return factory != null;
    }

    public void refresh(AdType adType, XTFilter filterData) {
        // Both values are set before invalidation so they are already in place when create() runs
        // again.
        factory.setFilter(filterData);
        factory.setAdType(adType);
        HomeDataSource source = factory.getMutableLiveData().getValue();

        // Null until Paging has created a source and the posted value has arrived. In that case
        // refresh only updates the factory.
        if (source != null){
            source.invalidate();
        }
    }
}
