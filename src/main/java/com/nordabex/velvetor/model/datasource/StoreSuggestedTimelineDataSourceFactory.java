/*
 * Builds user paging sources for the Paging library and republishes each newly created source
 * through a LiveData holder. Callers can then reach the current source and invalidate it to force
 * a reload.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.User;

public class StoreSuggestedTimelineDataSourceFactory extends DataSource.Factory<String, User> {

    private Context mContext;
    private final MutableLiveData<StoreSuggestedTimelineDataSource> mutableLiveData;

    public StoreSuggestedTimelineDataSourceFactory(Context context) {
        // Keeps the application context, which outlives any activity or fragment context passed
        // in.
        mContext = context.getApplicationContext();
        mutableLiveData = new MutableLiveData<>();
    }

    @NonNull
    @Override
    public DataSource<String, User> create() {
        StoreSuggestedTimelineDataSource source = new StoreSuggestedTimelineDataSource(mContext);
        // postValue is used because Paging can call create() off the main thread, where setValue
        // is not allowed.
        mutableLiveData.postValue(source);
        return source;
    }

    public MutableLiveData<StoreSuggestedTimelineDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
