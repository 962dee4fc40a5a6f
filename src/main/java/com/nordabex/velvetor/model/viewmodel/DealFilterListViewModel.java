/*
 * Pages deals 30 at a time through a factory that holds an activity tab filter, and lets the UI
 * switch that filter by refreshing. init sets up the factory and the LiveData. refresh changes the
 * factory's filter and invalidates, so the new filter reaches the same LiveData that observers
 * already hold.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.datasource.DealFilterListDataSourceFactory;
import com.nordabex.velvetor.ui.activity.activity.DealsListFragment;

public class DealFilterListViewModel extends AndroidViewModel {
    private LiveData<PagedList<XTDeal>> data;
    private DealFilterListDataSourceFactory factory;

    public DealFilterListViewModel(Application application) {
        super(application);
    }


    public void init(DealsListFragment.ActivityTabFilter filter) {

        factory = new DealFilterListDataSourceFactory(getApplication().getApplicationContext(), filter);
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(30)
                .setEnablePlaceholders(true)
                .build();
        data = (new LivePagedListBuilder(factory, config)).build();
    }

    public void refresh(DealsListFragment.ActivityTabFilter filter) {
        // The filter is changed only when a source has been published, since setFilter sits inside
        // this check. If no source exists, the call is dropped and the old filter stays. The
        // filter is set before invalidating so the source built next can read it.
        if (factory.getMutableLiveData().getValue() != null) {
            factory.setFilter(filter);
            factory.getMutableLiveData().getValue().invalidate();
        }
    }

    public LiveData<PagedList<XTDeal>> getItems() {
        return data;
    }

    /**
     * True once init has run.
     */
    public boolean hasDataSource() {
        return factory != null;
    }
}
