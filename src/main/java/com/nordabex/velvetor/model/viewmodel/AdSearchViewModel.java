package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.datasource.AdSearchDataSourceFactory;

public class AdSearchViewModel extends AndroidViewModel {

    /**
     * Built in the constructor, so the paged list exists as soon as the view model does. refresh()
     * does nothing until the factory has posted a source.
     */
    private final LiveData<PagedList<XTAd>> ads;
    private final AdSearchDataSourceFactory factory;

    public AdSearchViewModel(Application application) {
        super(application);
        factory = new AdSearchDataSourceFactory(application.getApplicationContext());
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();

        ads = new LivePagedListBuilder<>(factory, config).build();
    }


    public void refresh() {
        if (factory.getMutableData().getValue() != null) {
            factory.getMutableData().getValue().invalidate();
        }
    }
}
