/*
 * Pages showcase ads for a geographic area, ad type and search query through
 * ShowcaseAreaDataSourceFactory. init fixes the "most interesting" flag and builds the pipeline.
 * refresh updates type, query and optionally the area on the factory, then invalidates the current
 * data source so the next one loads with the new filters. getFactory gives callers direct access
 * to the factory.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.model.datasource.ShowcaseAreaDataSourceFactory;

public class ShowcaseAdViewModel extends AndroidViewModel {
    private LiveData<PagedList<XTAd>> data;
    private ShowcaseAreaDataSourceFactory factory;

    public ShowcaseAdViewModel(Application application) {
        super(application);
    }

    public void init(XTGeoarea geoArea, AdType adType, boolean isDataForMostInteresting, String query) {
        factory = new ShowcaseAreaDataSourceFactory(getApplication().getApplicationContext(), geoArea, adType, isDataForMostInteresting, query);
        // Pages of 30, larger than the 20 used by the other lists here, with placeholders.
        PagedList.Config pagedListConfig = (new PagedList.Config.Builder())
                .setPageSize(30)
                .setEnablePlaceholders(true)
                .build();
        data = (new LivePagedListBuilder<>(factory, pagedListConfig)).build();
    }

    public LiveData<PagedList<XTAd>> getItems() {
        return data;
    }

    /**
     * Requires init, because factory is null before it. adType and query are always overwritten,
     * so passing null replaces them with null.
     */
    public void refresh(AdType adType, String query, XTGeoarea geoArea) {

        factory.setAdType(adType);
        factory.setQuery(query);

        // A null area keeps the previously set area instead of clearing it.
        if(geoArea != null){
            factory.setGeoArea(geoArea);
        }

        // No data source has been published yet; the new filters stay on the factory for when one
        // is created.
        if (factory.getMutableLiveData().getValue() == null){
            return;
        }

        factory.getMutableLiveData().getValue().invalidate();
    }

    public ShowcaseAreaDataSourceFactory getFactory(){
        return factory;
    }
}
