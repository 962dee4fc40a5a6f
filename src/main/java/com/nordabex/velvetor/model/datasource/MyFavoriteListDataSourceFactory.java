/*
 * Creates a MyFavoriteListDataSource for the current ad type each time the paging library calls
 * create, and posts it to a LiveData for observers. setAdType only affects sources created
 * afterwards, so the current source must be invalidated for a new type to load.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTAd;

public class MyFavoriteListDataSourceFactory extends DataSource.Factory<String, XTAd> {

    private Context mContext;
    private final MutableLiveData<MyFavoriteListDataSource> mutableLiveData;
    private AdType mAdType;

    public MyFavoriteListDataSourceFactory(Context context, AdType type) {
        mAdType = type;
        mutableLiveData = new MutableLiveData<>();
        // Only the application context is kept for the sources it creates.
        mContext = context.getApplicationContext();
    }

    public void setAdType(AdType a){
        mAdType = a;
    }
    @Override
    public DataSource<String, XTAd> create() {
        MyFavoriteListDataSource myFavoriteListDataSource = new MyFavoriteListDataSource(mContext, mAdType);
        mutableLiveData.postValue(myFavoriteListDataSource);
        return myFavoriteListDataSource;
    }


    public MutableLiveData<MyFavoriteListDataSource> getMutableLiveData(){
        return mutableLiveData;
    }
}
