/*
 * Creates a new GdoListDataSource for a fixed campaign id whenever the paging library asks, and
 * posts it to a LiveData so callers can reach the source in use. No Context is needed here, since
 * the source is given only the id.
 */
package com.nordabex.velvetor.model.datasource;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.big_player.model.GdoItem;

public class GdoListDataSourceFactory extends DataSource.Factory<String, GdoItem> {

    private final MutableLiveData<GdoListDataSource> mutableLiveData = new MutableLiveData<>();
    private long campaignID;

    public GdoListDataSourceFactory(long id) {
        this.campaignID = id;
    }

    @Override
    public DataSource<String, GdoItem> create() {
        GdoListDataSource dataSource = new GdoListDataSource(campaignID);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    public MutableLiveData<GdoListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
