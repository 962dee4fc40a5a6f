/*
 * Makes the paging sources for a filtered deal list. Each create() builds a
 * DealFilterListDataSource from the filter held at that moment and publishes it through a
 * LiveData, so a filter set with setFilter applies only to sources created later.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.ui.activity.activity.DealsListFragment;

public class DealFilterListDataSourceFactory extends DataSource.Factory<String, XTDeal>{

    private final MutableLiveData<DealFilterListDataSource> mutableLiveData;
    private final Context mContext;
    private DealsListFragment.ActivityTabFilter mFilter;

    public DealFilterListDataSourceFactory(Context context, DealsListFragment.ActivityTabFilter filter) {
        this.mContext = context.getApplicationContext();
        this.mFilter = filter;
        this.mutableLiveData = new MutableLiveData();
    }

    public void setFilter(DealsListFragment.ActivityTabFilter filter) {
        this.mFilter = filter;
    }

    @Override
    public DataSource<String, XTDeal> create() {
        DealFilterListDataSource dataSource = new DealFilterListDataSource(mContext, mFilter);
        // postValue may run off the main thread; if two sources are posted before the main thread
        // handles them, observers see only the later one.
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    public MutableLiveData<DealFilterListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
