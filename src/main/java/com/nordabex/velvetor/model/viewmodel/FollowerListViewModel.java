/*
 * Pages the follow links of one user, 20 per page, and lets the UI narrow them with a text filter.
 * init builds the factory for the user id and the LiveData. refresh stores a new filter in that
 * factory and invalidates, so the reload goes to the same LiveData.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.FollowLink;
import com.nordabex.velvetor.model.datasource.FollowerListDataSourceFactory;

public class FollowerListViewModel extends AndroidViewModel {

    private LiveData<PagedList<FollowLink>> followLinks;
    private FollowerListDataSourceFactory factory;

    public FollowerListViewModel(@NonNull Application application) {
        super(application);
    }

    public void init(Long userId){

        // The user id is fixed here. Only the text filter can change afterwards.
        factory = new FollowerListDataSourceFactory(getApplication().getApplicationContext(), userId);
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        followLinks = (new LivePagedListBuilder(factory, config)).build();
    }

    public LiveData<PagedList<FollowLink>> getItems() {
        return followLinks;
    }

    public void refresh(String textFilter) {
        // The filter is stored before invalidating so the rebuilt source can use it. Both init and
        // a published source are required here.
        factory.setTextFilter(textFilter);
        factory.getMutableLiveData().getValue().invalidate();
    }
}
