/*
 * Holds the query settings for the own-ads list and builds a MyAdsListDataSource from them each
 * time the paging library calls create. Each new source is posted to a LiveData for observers. The
 * user id and showcase flag are fixed by the constructor. setData changes the ad type, conditions
 * and text for sources created afterwards. The text filter stays null until setData is called.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.MyAdsPickerConditions;
import com.nordabex.velvetor.model.XTAd;

public class MyAdsListDataSourceFactory extends DataSource.Factory<String, XTAd> {
    private final MutableLiveData<MyAdsListDataSource> mutableLiveData;
    private Long mUserId;
    private Context mContext;
    private AdType mAdType;
    private MyAdsPickerConditions mCondition;
    private String mTextFilter;
    private boolean mNotInShowCase;

    public MyAdsListDataSourceFactory(Context context,AdType adType, Long userId, MyAdsPickerConditions condition, boolean notInShowCase) {
        mutableLiveData = new MutableLiveData<>();
        mContext = context.getApplicationContext();
        mUserId = userId;
        mAdType = adType;
        mCondition = condition;
        mNotInShowCase = notInShowCase;
    }

    /**
     * A change only reaches the list once the current source is invalidated and create runs again.
     */
    public void setData(AdType adType, MyAdsPickerConditions condition, String text) {
        mAdType = adType;
        mCondition = condition;
        mTextFilter = text;
    }

    @Override
    public DataSource<String, XTAd> create() {
        MyAdsListDataSource listDataSource = new MyAdsListDataSource(mContext, mAdType, mUserId, mCondition, mTextFilter, mNotInShowCase);
        // postValue delivers the source to observers asynchronously on the main thread.
        mutableLiveData.postValue(listDataSource);
        return listDataSource;
    }


    public MutableLiveData<MyAdsListDataSource> getMutableLiveData(){
        return mutableLiveData;
    }
}
