/*
 * Makes a new FeedbackListDataSource for one fixed user id each time the paging library asks, and
 * posts it to a LiveData so callers can reach the source currently in use.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.XTAction;

public class FeedbackListDataSourceFactory extends DataSource.Factory<String, XTAction> {

    private final MutableLiveData<FeedbackListDataSource> mutableLiveData;
    private final Context mContext;
    private final Long mUid;

    public FeedbackListDataSourceFactory(Context context, Long uid) {
        // Only the application context is kept, so the factory, which outlives its sources, holds
        // no reference to an Activity.
        this.mContext = context.getApplicationContext();
        this.mutableLiveData = new MutableLiveData();
        this.mUid = uid;
    }

    @Override
    public DataSource<String, XTAction> create() {
        FeedbackListDataSource feedbackListDataSource = new FeedbackListDataSource(mContext, mUid);
        mutableLiveData.postValue(feedbackListDataSource);
        return feedbackListDataSource;
    }

    public MutableLiveData<FeedbackListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
