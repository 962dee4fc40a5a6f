/*
 * Creates a new AdSearchDataSource whenever Paging needs one and posts it to LiveData so observers
 * can reach the source in use.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.XTAd;

public class AdSearchDataSourceFactory extends DataSource.Factory<Long, XTAd> {

    private final MutableLiveData<AdSearchDataSource> mMutableData;
    private Context mContext;

    public AdSearchDataSourceFactory (@NonNull Context context) {

        // Reduced to the application context before it is passed to each source.
        this.mContext = context.getApplicationContext();
        this.mMutableData = new MutableLiveData<>();
    }

    @NonNull
    @Override
    public DataSource<Long, XTAd> create() {
        AdSearchDataSource dataSource = new AdSearchDataSource(mContext);
        // postValue may run off the main thread; observers receive the value later on the main
        // thread.
        mMutableData.postValue(dataSource);
        return dataSource;
    }

    @NonNull
    public MutableLiveData<AdSearchDataSource> getMutableData() {
        return mMutableData;
    }
}
