/*
 * Makes a FollowingDataSource for one user id, held as a String, each time create() is called. It
 * passes in the text filter set at that moment and posts the new source to a LiveData for
 * observers.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.FollowLink;

public class FollowingDataSourceFactory extends DataSource.Factory<String, FollowLink> {

    private String textFilter;
    private final MutableLiveData<FollowingDataSource> mutableLiveData;
    private final Context mContext;
    private final String idUser;

    public FollowingDataSourceFactory(Context context, String idUser) {
        this.mContext = context.getApplicationContext();
        this.mutableLiveData = new MutableLiveData();
        this.idUser = idUser;
    }

    @Override
    public DataSource<String, FollowLink> create() {
        FollowingDataSource followingDataSource = new FollowingDataSource(mContext, textFilter, idUser);
        mutableLiveData.postValue(followingDataSource);
        return followingDataSource;

    }

    public MutableLiveData<FollowingDataSource> getMutableLiveData() {
        return mutableLiveData;
    }

    /**
     * Affects only sources created afterwards; the source in use keeps the filter it was built
     * with.
     */
    public void setTextFilter(String textFilter) {
        this.textFilter = textFilter;
    }
}
