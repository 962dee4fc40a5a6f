/*
 * Builds ShowcaseAreaDataSource instances from the geoarea, ad type, query and mode it holds. It
 * hands each new source to an optional OnDataSourceReady listener and then posts it to LiveData.
 * The setters change only the fields used by the next create call. A new search or area therefore
 * needs the current source invalidated before it takes effect.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.ui.base.OnDataSourceReady;

public class ShowcaseAreaDataSourceFactory extends DataSource.Factory<String, XTAd> {
 
    private final MutableLiveData<ShowcaseAreaDataSource> mutableLiveData;
    private final Context mContext;
    private AdType adType;
    private String query;
    private XTGeoarea mGeoarea;
    /**
     * Set only in the constructor, so every source from this factory uses the same mode.
     */
    private boolean isDataForMostInteresting;
    /**
     * Last source created, overwritten on every create call.
     */
    ShowcaseAreaDataSource ds;
    OnDataSourceReady listener;

    /**
     * Only sources created after this call are passed to the listener.
     */
    public void setListener(OnDataSourceReady listener) {
        this.listener = listener;
    }

    public ShowcaseAreaDataSourceFactory(Context context, XTGeoarea geoArea, AdType adType, boolean isDataForMostInteresting, String query) {
        this.isDataForMostInteresting = isDataForMostInteresting;
        this.mContext = context.getApplicationContext();
        this.adType = adType;
        this.query = query;
        mGeoarea = geoArea;
        mutableLiveData = new MutableLiveData<>();
    }

    /**
     * Takes effect on the next create call; the running source keeps its ad type.
     */
    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    /**
     * Takes effect on the next create call; the running source keeps its query.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Takes effect on the next create call; the running source keeps its geoarea.
     */
    public void setGeoArea(XTGeoarea geoArea) {
        mGeoarea = geoArea;
    }


    @Override
    public DataSource<String, XTAd> create() {
        ds = new ShowcaseAreaDataSource(mContext, mGeoarea, adType, isDataForMostInteresting, query);

        // Synchronous, so the listener can attach its own callbacks, such as setCustomListener,
        // before Paging starts loadInitial.
        if (listener != null)
            listener.onDatasourceReady(ds);

        // Asynchronous, unlike the listener above: LiveData observers see the source later on the
        // main thread.
        mutableLiveData.postValue(ds);
        return ds;
    }

    public MutableLiveData<ShowcaseAreaDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
