/*
 * Makes FollowerListDataSource instances for one user, hands each the text filter set at the time
 * of create(), and posts each new source to a LiveData. A source never changes its filter, so
 * setTextFilter takes effect only for the next source created.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.FollowLink;

public class FollowerListDataSourceFactory extends DataSource.Factory<String, FollowLink> {

    /**
     * Null until setTextFilter is called, and passed as null to any source created before that.
     */
    private String textFilter;
    private final MutableLiveData<FollowerListDataSource> mutableLiveData = new MutableLiveData<>();
    private Context mContext;
    private Long mUserId;

    public FollowerListDataSourceFactory(Context context, Long userId) {
        this.mContext = context.getApplicationContext();
        this.mUserId = userId;
    }

    @Override
    public DataSource<String, FollowLink> create() {
        FollowerListDataSource followerListDataSource = new FollowerListDataSource(mContext, mUserId, textFilter);
        mutableLiveData.postValue(followerListDataSource);
        return followerListDataSource;
    }

    public MutableLiveData<FollowerListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }

    public void setTextFilter(String textFilter) {
        this.textFilter = textFilter;
    }
}
