/*
 * Pages categories for a given ad type, 20 per page, through a data source factory and exposes
 * them as LiveData for the UI. init must run before getItems or refresh, because factory is set
 * only there.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTCategory;
import com.nordabex.velvetor.model.datasource.CategoryListDataSourceFactory;

public class CategoryListViewModel extends AndroidViewModel {

    private LiveData<PagedList<XTCategory>> categories;
    private CategoryListDataSourceFactory factory;

    public CategoryListViewModel(Application application) {
        super(application);
    }

    public void init(AdType adType){

        // The ad type is fixed into the factory here. Listing another type needs a new init call,
        // which also replaces the LiveData.
        factory = new CategoryListDataSourceFactory(getApplication().getApplicationContext(), adType);
        PagedList.Config config = (new PagedList.Config.Builder()).setPageSize(20).setEnablePlaceholders(true).build();
        categories = new LivePagedListBuilder(factory, config).build();

    }

    public LiveData<PagedList<XTCategory>> getItems(){
        return categories;
    }

    public void refresh() {
        // Both the holder and its value are checked, so a refresh before the first source is
        // published does nothing.
        if (factory.getMutableLiveData() != null && factory.getMutableLiveData().getValue() != null) {
            factory.getMutableLiveData().getValue().invalidate();
        }
    }
}
