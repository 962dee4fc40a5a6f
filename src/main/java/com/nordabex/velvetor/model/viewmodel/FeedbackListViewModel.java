/*
 * Pages XTAction entries for one user id, 30 per page, through a data source factory and exposes
 * them as LiveData. init binds the id and must come before getItems and refresh.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.model.datasource.FeedbackListDataSourceFactory;

public class FeedbackListViewModel extends AndroidViewModel {
    private LiveData<PagedList<XTAction>> data;
    private FeedbackListDataSourceFactory factory;

    public FeedbackListViewModel(@NonNull Application application) {
        super(application);
    }

    public void init(Long uid) {
        // The user id is fixed in the factory. To show another user, init must run again, which
        // gives a new LiveData.
        factory = new FeedbackListDataSourceFactory(
                getApplication().getApplicationContext(), uid);
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(30)
                .setEnablePlaceholders(true)
                .build();
        data = (new LivePagedListBuilder(factory, config)).build();
    }


    public void refresh() {
        // Needs a published source. Invalidating it reloads the list through the factory with the
        // same user id.
        factory.getMutableLiveData().getValue().invalidate();
    }

    public LiveData<PagedList<XTAction>> getItems() {
        return data;
    }
}
