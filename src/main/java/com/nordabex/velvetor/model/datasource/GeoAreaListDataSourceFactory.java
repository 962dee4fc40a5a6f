/*
 * Creates a fresh GeoAreaListDataSource on each create() call, with no parameters to carry, and
 * posts each one to a LiveData so observers can reach the current source. postValue may be called
 * off the main thread and delivers the value there later.
 */
package com.nordabex.velvetor.model.datasource;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.XTGeoarea;

public class GeoAreaListDataSourceFactory extends DataSource.Factory<String, XTGeoarea> {

    private final MutableLiveData<GeoAreaListDataSource> mutableLiveData = new MutableLiveData<>();

    public GeoAreaListDataSourceFactory() {

    }

    @Override
    public DataSource<String, XTGeoarea> create() {
        GeoAreaListDataSource geoAreaListDataSource = new GeoAreaListDataSource();
        mutableLiveData.postValue(geoAreaListDataSource);
        return geoAreaListDataSource;
    }

    public MutableLiveData<GeoAreaListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
