/*
 * Creates a fresh IAPItemListDataSource each time the paging library calls create. Each new source
 * is posted to a LiveData so observers can reach the current one. Only the application context is
 * kept and handed to each source.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.IAPItem;

public class IAPItemListDataSourceFactory extends DataSource.Factory<Long, IAPItem> {

    private final MutableLiveData<IAPItemListDataSource> mutableLiveData;
    private Context mContext;

    public IAPItemListDataSourceFactory(Context context) {
        mutableLiveData = new MutableLiveData<>();
        mContext = context.getApplicationContext();
    }

    @Override
    public DataSource<Long, IAPItem> create() {
        IAPItemListDataSource IAPListDataSource = new IAPItemListDataSource(mContext);
        // postValue hands the source to observers later on the main thread, so create may run off
        // it.
        mutableLiveData.postValue(IAPListDataSource);
        return IAPListDataSource;
    }


    public MutableLiveData<IAPItemListDataSource> getMutableLiveData(){
        return mutableLiveData;
    }
}
