/*
 * Pages chats 30 at a time through a data source factory built in the constructor. getItems is
 * ready right after construction, and no init call exists.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.XTChat;
import com.nordabex.velvetor.model.datasource.ChatListDataSourceFactory;

public class ChatListViewModel extends AndroidViewModel {
    private final ChatListDataSourceFactory factory;
    private final LiveData<PagedList<XTChat>> data;

    public ChatListViewModel(@NonNull Application application) {
        super(application);
        // Both fields are final and set here once, so a view model keeps one factory and one
        // LiveData for its whole life.
        factory = new ChatListDataSourceFactory(getApplication().getApplicationContext());
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(30)
                .setEnablePlaceholders(true)
                .build();
        data = (new LivePagedListBuilder(factory, config)).build();
    }

    public void refresh() {
        // Expects getMutableLiveData to already hold a source. Invalidating it makes the paged
        // LiveData load again through the same factory.
        factory.getMutableLiveData().getValue().invalidate();
    }

    public LiveData<PagedList<XTChat>> getItems() {
        return data;
    }
}
