/*
 * Provides a paged list of search results for one cluster. init(cluster) creates the factory and
 * the LiveData list. refresh hands a new cluster, location, ad type and filter map to the factory,
 * then invalidates the current source so Paging calls create() on that factory again.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;
import android.location.Location;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTCluster;
import com.nordabex.velvetor.model.XTSearchList;
import com.nordabex.velvetor.model.datasource.ClusterDataSource;
import com.nordabex.velvetor.model.datasource.ClusterDataSourceFactory;

import java.util.HashMap;

public class AdClusterListViewModel extends AndroidViewModel {

    private LiveData<PagedList<XTSearchList>> ads;
    private ClusterDataSourceFactory factory;

    public AdClusterListViewModel(Application application) {
        super(application);
    }

    public void init(XTCluster cluster) {
        factory = new ClusterDataSourceFactory(cluster);
        PagedList.Config config = new PagedList.Config.Builder().setPageSize(20).setEnablePlaceholders(true).build();
        ads = new LivePagedListBuilder<>(factory, config).build();
    }

    public LiveData<PagedList<XTSearchList>> getItems() {
        return ads;
    }

    /**
     * Tells callers whether init has run; refresh dereferences the factory and needs it.
     */
    public boolean hasDataSource() {
        return factory != null;
    }

    public void refresh(XTCluster cluster, Location location, AdType adType, HashMap<String, String> filter) {
        // Stored on the factory before invalidating, so the values are in place when create() runs
        // again.
        factory.setFilter(cluster, location, adType, filter);
        ClusterDataSource source = factory.getMutableLiveData().getValue();
        // No source yet means there is nothing to invalidate; only the factory settings change.
        if (source != null) {
            source.invalidate();
        }
    }
}
