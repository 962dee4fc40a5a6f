/*
 * Builds an ActionListDataSource for the current deal whenever Paging asks for one. Each new
 * source is published through LiveData so callers can reach, and invalidate, the source in use.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.model.XTDeal;

public class ActionListDataSourceFactory extends DataSource.Factory<String, XTAction> {

    private final MutableLiveData<ActionListDataSource> mutableLiveData;
    private final Context mContext;
    private XTDeal mDeal;

    public ActionListDataSourceFactory(@NonNull Context context, @NonNull XTDeal deal) {
        // Keeps only the application context, so the factory holds no Activity.
        this.mContext = context.getApplicationContext();
        this.mDeal = deal;
        this.mutableLiveData = new MutableLiveData<>();
    }

    /**
     * Affects only sources created afterwards. An existing source keeps its deal until it is
     * invalidated and Paging calls create again.
     */
    public void setDeal(@NonNull XTDeal deal)  {
        this.mDeal = deal;
    }


    @NonNull
    @Override
    public DataSource<String, XTAction> create() {
        ActionListDataSource dataSource = new ActionListDataSource(mContext, mDeal);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    @NonNull
    public MutableLiveData<ActionListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
