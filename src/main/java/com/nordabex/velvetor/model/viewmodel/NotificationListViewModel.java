/*
 * Pages notifications, either all of them or only unread ones depending on the flag given to init,
 * through NotificationListDataSourceFactory and LivePagedListBuilder. refresh invalidates the
 * current data source so the list reloads. hasDataSource tells callers whether init has already
 * built the pipeline.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.model.datasource.NotificationListDataSourceFactory;

public class NotificationListViewModel extends AndroidViewModel {

    private LiveData<PagedList<XTNotification>> data;
    private NotificationListDataSourceFactory factory;

    public NotificationListViewModel(Application application) {
        super(application);
    }

    public void init(boolean isUnread){
        factory = new NotificationListDataSourceFactory(getApplication().getApplicationContext(), isUnread);
        PagedList.Config pagedListConfig = (new PagedList.Config.Builder())
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        // The unread flag is fixed for this factory; showing the other set needs another init,
        // which replaces both the factory and the LiveData.
        data = (new LivePagedListBuilder<>(factory, pagedListConfig)).build();
    }

    /**
     * Requires init, because factory is null before it. An empty LiveData means no data source
     * exists yet, so there is nothing to invalidate.
     */
    public void refresh() {

        if (factory.getMutableLiveData().getValue() == null){
            return;
        }

        factory.getMutableLiveData().getValue().invalidate();
    }

    public LiveData<PagedList<XTNotification>> getItems() {
        return data;
    }

    /**
     * factory is only assigned in init, so this reports whether init has been called.
     */
    public boolean hasDataSource(){
        return factory != null;
    }
}
