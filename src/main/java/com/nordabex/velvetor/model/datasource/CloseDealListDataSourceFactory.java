/*
 * Supplies a new CloseDealListDataSource each time the paging library calls create, such as after
 * an invalidation. It posts the source to a LiveData so observers can reach the current one.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.XTDeal;

public class CloseDealListDataSourceFactory extends DataSource.Factory<String, XTDeal> {
    private final Context mContext;
    private final MutableLiveData<CloseDealListDataSource> mutableLiveData;

    public CloseDealListDataSourceFactory(Context context) {
        // Storing the application context keeps this factory from holding on to the screen that
        // built it.
        mContext = context.getApplicationContext();
        mutableLiveData = new MutableLiveData<>();
    }


    @NonNull
    @Override
    public DataSource<String, XTDeal> create() {
        CloseDealListDataSource dataSource = new CloseDealListDataSource(mContext);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    public MutableLiveData<CloseDealListDataSource> getMutableLiveData() { return mutableLiveData; }
}
