/*
 * Pages the ads of one ad type, with an optional user id, and lets callers reload with a new type
 * and text filter. init must run first to build the factory. refresh pushes the new values into
 * the factory and invalidates the latest source.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.datasource.AdListDataSource;
import com.nordabex.velvetor.model.datasource.AdListDataSourceFactory;

public class AdListViewModel extends AndroidViewModel {

    private LiveData<PagedList<XTAd>> ads;
    private AdListDataSourceFactory factory;


    public AdListViewModel(Application application) {
        super(application);
    }

    /**
     * userId is boxed, so null can be passed through to the factory.
     */
    public void init(AdType adType, Long userId) {
        factory = new AdListDataSourceFactory(getApplication().getApplicationContext(), adType, userId);
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        ads = new LivePagedListBuilder<>(factory, config).build();
    }

    public LiveData<PagedList<XTAd>> getItems() {
        return ads;
    }

    public void refresh(AdType adType, String textFilter) {
        // The factory is updated even when no source exists yet.
        factory.setData(adType, textFilter);
        // Both the holder and its value are checked before invalidating, because the source may
        // not have been posted yet.
        if (factory.getMutableLiveData() != null) {
            AdListDataSource source = factory.getMutableLiveData().getValue();
            if (source != null) {
                source.invalidate();
            }
        }
    }
}
