/*
 * Pages geoareas through a data source factory that takes no arguments and exposes them as
 * LiveData. init must run before getItems returns a list or refresh can reach the factory.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.model.datasource.GeoAreaListDataSourceFactory;

public class GeoAreaListViewModel extends AndroidViewModel {
    private LiveData<PagedList<XTGeoarea>> geoAreas;
    private GeoAreaListDataSourceFactory factory;

    public GeoAreaListViewModel(Application application) {
        super(application);
    }


    public void init() {

        factory = new GeoAreaListDataSourceFactory();
        // With a page size of 500, one page request can cover up to 500 areas.
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(500)
                .setEnablePlaceholders(true)
                .build();
        geoAreas = (new LivePagedListBuilder(factory, config)).build();

    }

    public LiveData<PagedList<XTGeoarea>> getItems() {
        return geoAreas;
    }

    public void refresh() {
        // Needs init and a published source. Invalidating it reloads the areas through the
        // factory.
        factory.getMutableLiveData().getValue().invalidate();
    }
}
