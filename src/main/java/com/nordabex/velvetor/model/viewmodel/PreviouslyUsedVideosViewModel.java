/*
 * Pages the previously used videos through a private DataSource.Factory that records each data
 * source it creates in a LiveData. LivePagedListBuilder calls create for the first load and again
 * after every invalidation. refresh invalidates whichever source was recorded last, and that
 * triggers a new one and a reload.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.model.datasource.PreviouslyUsedVideosDataSource;

public class PreviouslyUsedVideosViewModel extends AndroidViewModel {

    /**
     * Null until init runs, so refresh must not be called before init.
     */
    private PreviouslyUsedVideosFactory factory;
    private LiveData<PagedList<XTVideo>> videos;

    public PreviouslyUsedVideosViewModel(Application application) {
        super(application);
    }

    public void init(){
        factory = new PreviouslyUsedVideosFactory();
        // Pages of 20 with placeholders enabled.
        PagedList.Config pagedListConfig = (new PagedList.Config.Builder())
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        videos = (new LivePagedListBuilder<>(factory, pagedListConfig)).build();
    }

    public LiveData<PagedList<XTVideo>> getItems() {
        return videos;
    }

    public void refresh(){
        // Returns early while no data source has been posted yet, for example before the first
        // load or before the asynchronous postValue in create has been applied.
        if (factory.getMutableLiveData() == null || factory.getMutableLiveData().getValue() == null){
            return;
        }
        factory.getMutableLiveData().getValue().invalidate();
    }

    /**
     * Keyed by String page keys. It holds no parameters, so every data source it creates is
     * identical.
     */
    private static class PreviouslyUsedVideosFactory extends DataSource.Factory<String, XTVideo> {

        /**
         * Always holds the most recently created data source, which is the only one worth
         * invalidating.
         */
        private final MutableLiveData<PreviouslyUsedVideosDataSource> mutableLiveData = new MutableLiveData<>();

        PreviouslyUsedVideosFactory() {

        }

        @Override
        public DataSource<String, XTVideo> create() {
            PreviouslyUsedVideosDataSource dataSource = new PreviouslyUsedVideosDataSource();
            // postValue is used because LivePagedListBuilder calls create on a background
            // executor, where setValue is not allowed. The value arrives on the main thread later.
            mutableLiveData.postValue(dataSource);
            return dataSource;
        }

        public MutableLiveData<PreviouslyUsedVideosDataSource> getMutableLiveData() {
            return mutableLiveData;
        }
    }
}
