/*
 * Builds a HomeDataSource from the current ad type and filter each time the paging library calls
 * create. Each new instance is published through a LiveData so observers can reach the active
 * source. setFilter and setAdType only affect sources created afterwards, so the current source
 * must be invalidated for a change to show.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTFilter;
import com.nordabex.velvetor.model.XTSearchList;

public class HomeDataSourceFactory extends DataSource.Factory<String, XTSearchList> {

    private final MutableLiveData<HomeDataSource> mutableLiveData;
    private XTFilter mFilterData;
    private Context mContext;
    private AdType mAdType;

    public HomeDataSourceFactory(Context context,AdType a,XTFilter filterData) {
        mutableLiveData = new MutableLiveData<>();
        // Only the application context is kept, so the factory does not hold on to the caller's
        // context.
        mContext = context.getApplicationContext();
        mFilterData= filterData;
        mAdType = a;
    }

    public void setFilter(XTFilter f){
        mFilterData = f;
    }

    public void setAdType(AdType a){
        mAdType = a;
    }

    @Override
    public DataSource<String, XTSearchList> create() {
        HomeDataSource homeDataSource = new HomeDataSource(mContext,mAdType,mFilterData);
        // postValue delivers the new source to observers later on the main thread, which allows
        // create to run off it.
        mutableLiveData.postValue(homeDataSource);
        return homeDataSource;
    }


    public MutableLiveData<HomeDataSource> getMutableLiveData(){
        return mutableLiveData;
    }
}
