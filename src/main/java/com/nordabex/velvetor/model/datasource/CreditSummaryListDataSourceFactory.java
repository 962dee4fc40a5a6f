/*
 * Makes a new CreditSummaryListDataSource on every create call from the paging library and posts
 * it to a LiveData, where observers find the source behind the current list.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.XTCreditSummary;

public class CreditSummaryListDataSourceFactory extends DataSource.Factory<String, XTCreditSummary> {

    private Context mContext;
    private final MutableLiveData<CreditSummaryListDataSource> mutableLiveData = new MutableLiveData<>();

    public CreditSummaryListDataSourceFactory(Context context) {
        // Holding the application context rather than the caller's keeps the factory from pinning
        // a screen in memory.
        mContext = context.getApplicationContext();
    }


    @NonNull
    @Override
    public DataSource<String, XTCreditSummary> create() {
        CreditSummaryListDataSource dataSource = new CreditSummaryListDataSource(mContext);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    public MutableLiveData<CreditSummaryListDataSource> getMutableLiveData() { return mutableLiveData; }
}
