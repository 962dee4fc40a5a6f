/*
 * Pages credit summaries, 20 per page with placeholders, through a data source factory and exposes
 * them as LiveData. init creates the factory and the LiveData and must come first: before it,
 * getItems returns null and refresh has no factory to use.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.XTCreditSummary;
import com.nordabex.velvetor.model.datasource.CreditSummaryListDataSourceFactory;

public class CreditSummaryListViewModel extends AndroidViewModel {

    private LiveData<PagedList<XTCreditSummary>> creditSummary;
    private CreditSummaryListDataSourceFactory factory;
    
    public CreditSummaryListViewModel(@NonNull Application application) {
        super(application);
    }

    public void init(){
        // Each init builds a new factory and LiveData, so observers attached to an earlier result
        // stop being the ones refresh reloads.
        factory = new CreditSummaryListDataSourceFactory(getApplication().getApplicationContext());
        PagedList.Config config = (new PagedList.Config.Builder())
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();
        creditSummary = (new LivePagedListBuilder(factory, config)).build();
    }

    public LiveData<PagedList<XTCreditSummary>> getItems() {
        return this.creditSummary;
    }

    public void refresh() {
        // Needs init and a published source. Invalidating that source makes the paged LiveData
        // request a fresh one from the factory.
        factory.getMutableLiveData().getValue().invalidate();
    }
}
