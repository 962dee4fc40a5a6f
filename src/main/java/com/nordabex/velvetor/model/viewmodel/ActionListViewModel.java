/*
 * Exposes a paged list of actions belonging to one deal. init(deal) must come first to build the
 * factory and the list. refresh can swap in a new deal on the factory, then invalidates the
 * current source so Paging asks the same factory for a new one.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.datasource.ActionListDataSource;
import com.nordabex.velvetor.model.datasource.ActionListDataSourceFactory;

public class ActionListViewModel extends AndroidViewModel {

    private LiveData<PagedList<XTAction>> data;
    private ActionListDataSourceFactory factory;


    public ActionListViewModel(Application application) {
        super(application);
    }

    public void init(XTDeal deal) {
        factory =
                new ActionListDataSourceFactory(getApplication().getApplicationContext(), deal);
        PagedList.Config config =
                new PagedList.Config.Builder()
                        .setPageSize(9999)
                        .setEnablePlaceholders(true)
                        .build();
        data = new LivePagedListBuilder<>(factory, config).build();
    }

    public void refresh(XTDeal deal) {
        // A null deal keeps the factory's current deal, so refresh(null) reloads the same deal's
        // actions.
        if (deal != null) {
            factory.setDeal(deal);
        }
        // This requires that a source already exists: getValue is null until Paging has created
        // one and the posted value has arrived.
        ActionListDataSource source = factory.getMutableLiveData().getValue();
        source.invalidate();
    }

    public LiveData<PagedList<XTAction>> getItems() {
        return data;
    }
}
