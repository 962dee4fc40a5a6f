/*
 * Pages XTDeal items from a close-deal data source factory, 30 per page, and exposes them as
 * LiveData. init builds both and must run before getItems returns a list or refresh is called.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.datasource.CloseDealListDataSourceFactory;

public class CloseDealsListViewModel extends AndroidViewModel {
    private LiveData<PagedList<XTDeal>> data;
    private CloseDealListDataSourceFactory factory;

    public CloseDealsListViewModel(Application application) {
        super(application);
    }


    public void init() {

        // Calling init again replaces the factory and the LiveData. A later refresh then reloads
        // only the new LiveData, not one observed earlier.
        factory = new CloseDealListDataSourceFactory(getApplication().getApplicationContext());
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(30)
                .setEnablePlaceholders(true)
                .build();
        data = (new LivePagedListBuilder(factory, config)).build();
    }

    public void refresh() {
        // Expects init to have run and the factory to hold a published source. Invalidating it
        // makes the paged LiveData load again through the factory.
        factory.getMutableLiveData().getValue().invalidate();
    }

    public LiveData<PagedList<XTDeal>> getItems() {
        return data;
    }
}
