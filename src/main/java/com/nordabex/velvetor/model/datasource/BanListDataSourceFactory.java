/*
 * Creates a BanListDataSource whenever Paging asks for one and publishes it through LiveData so
 * callers can reach the current source.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.BannedUser;

public class BanListDataSourceFactory extends DataSource.Factory<String, BannedUser> {

    private final MutableLiveData<BanListDataSource> mutableLiveData;

    private final Context mContext;

    public BanListDataSourceFactory(@NonNull Context context) {
        // The context is passed on unchanged. Each source's base class reduces it to the
        // application context, though BanListDataSource also keeps the original.
        mContext = context;
        mutableLiveData = new MutableLiveData<>();
    }
    @NonNull
    @Override
    public DataSource<String, BannedUser> create() {
        BanListDataSource dataSource = new BanListDataSource(mContext);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    @NonNull
    public MutableLiveData<BanListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
