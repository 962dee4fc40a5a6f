/*
 * Creates a new PromotionListDataSource for each Paging invalidation and posts it to LiveData.
 * Observers therefore always reach the current source.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.Promotion;

public class PromotionListDataSourceFactory extends DataSource.Factory<String, Promotion> {
 
    private final MutableLiveData<PromotionListDataSource> mutableLiveData;
    private final Context mContext;

 
    public PromotionListDataSourceFactory(Context context) {
        // Stores the application context so that long-lived factories do not pin the caller's
        // context.
        this.mContext = context.getApplicationContext();
        this.mutableLiveData = new MutableLiveData<>();
    }

    @Override
    public DataSource<String, Promotion> create() {
        PromotionListDataSource ds = new PromotionListDataSource(mContext);
        // postValue is asynchronous, so observers see the new source on the main thread some time
        // after create returns.
        mutableLiveData.postValue(ds);
        return ds;
    }

    public MutableLiveData<PromotionListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
