/*
 * Builds a fresh NotificationListDataSource whenever Paging needs one and publishes each new
 * instance through LiveData. Observers can then reach the source that is live at that moment, for
 * example to read its page URLs.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.XTNotification;

public class NotificationListDataSourceFactory extends DataSource.Factory<String, XTNotification> {
 
    private final MutableLiveData<NotificationListDataSource> mutableLiveData;
    private Context mContext;
    private boolean onlyUnread;

 
    public NotificationListDataSourceFactory(Context context, boolean onlyUnread) {
        // Keeps the application context rather than the caller's, so the factory holds no
        // reference to a shorter-lived context.
        mContext = context.getApplicationContext();
        mutableLiveData = new MutableLiveData<>();
        this.onlyUnread = onlyUnread;
    }

    /**
     * Affects only data sources created after the call; an existing source keeps its own filter
     * until it is replaced.
     */
    public void setOnlyUnread(boolean onlyUnread) {
        this.onlyUnread = onlyUnread;
    }

    @Override
    public DataSource<String, XTNotification> create() {
        NotificationListDataSource ds = new NotificationListDataSource(mContext, onlyUnread);
        // postValue delivers on the main thread later, so observers may see the new source after
        // Paging has already started loading it.
        mutableLiveData.postValue(ds);
        return ds;
    }

    public MutableLiveData<NotificationListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
