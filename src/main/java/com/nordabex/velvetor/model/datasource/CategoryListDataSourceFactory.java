/*
 * Builds a new CategoriesDataSource for the fixed ad type whenever the paging library asks for
 * one. Each source is published through a LiveData so observers can reach whichever source is
 * current, for example to invalidate it.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTCategory;

public class CategoryListDataSourceFactory extends DataSource.Factory<String, XTCategory> {

    private AdType mAdType;
    private Context mContext;
    private final MutableLiveData<CategoriesDataSource> mutableLiveData = new MutableLiveData<>();

    public CategoryListDataSourceFactory(Context context, AdType adType) {
        mContext = context;
        mAdType = adType;

    }


    @NonNull
    @Override
    public DataSource<String, XTCategory> create() {
        // A fresh source is made per call because a paged list cannot reuse a source once it has
        // been invalidated.
        CategoriesDataSource dataSource = new CategoriesDataSource(mContext, mAdType);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    public MutableLiveData<CategoriesDataSource> getMutableLiveData() { return mutableLiveData; }

}
