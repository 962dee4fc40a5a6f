/*
 * Produces a new SellersImFollowingDataSource each time Paging asks and posts it to LiveData.
 * Holders of the factory can then observe whichever source is current.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.XTAd;

public class SellersImFollowingDataSourceFactory extends DataSource.Factory<String, XTAd> {
    private final MutableLiveData<SellersImFollowingDataSource> mutableLiveData;
    private Context mContext;

    public SellersImFollowingDataSourceFactory(Context context) {
        mutableLiveData = new MutableLiveData<>();
        // Keeps only the application context, so the factory does not hold the caller's context.
        mContext = context.getApplicationContext();
    }

    @Override
    public DataSource<String, XTAd> create() {
        SellersImFollowingDataSource ds = new SellersImFollowingDataSource(mContext);
        // postValue hands the source to observers on the main thread, after this method has
        // returned.
        mutableLiveData.postValue(ds);
        return ds;
    }

    public MutableLiveData<SellersImFollowingDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
