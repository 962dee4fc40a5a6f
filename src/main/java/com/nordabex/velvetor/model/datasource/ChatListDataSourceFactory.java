/*
 * Creates a ChatListDataSource whenever the paging library needs a new one, for example after the
 * previous source is invalidated, and publishes each one through a LiveData for observers.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.XTChat;

public class ChatListDataSourceFactory extends DataSource.Factory<Long, XTChat> {
    private final Context mContext;
    private final MutableLiveData<ChatListDataSource> mutableLiveData;

    public ChatListDataSourceFactory(Context context) {
        // Only the application context is kept, so this long-lived factory holds no reference to
        // the calling screen.
        mContext = context.getApplicationContext();
        mutableLiveData = new MutableLiveData<>();
    }


    @NonNull
    @Override
    public DataSource<Long, XTChat> create() {
        ChatListDataSource dataSource = new ChatListDataSource(mContext);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    public MutableLiveData<ChatListDataSource> getMutableLiveData() { return mutableLiveData; }
}
