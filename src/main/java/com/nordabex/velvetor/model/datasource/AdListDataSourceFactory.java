/*
 * Creates AdListDataSource instances for a fixed user with the current ad type and text filter,
 * and publishes each new source through LiveData. Changing the query takes two steps: call
 * setData, then invalidate the current source so Paging calls create with the new values.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTAd;

public class AdListDataSourceFactory extends DataSource.Factory<String, XTAd> {

    private final MutableLiveData<AdListDataSource> mutableLiveData = new MutableLiveData<>();
    private Context mContext;
    /**
     * Stays null until setData is called, so the first source may be built without a filter.
     */
    private String mTextFilter;
    private AdType mAdType;
    private Long mUserId;

    public AdListDataSourceFactory(@NonNull Context context, @NonNull AdType adType, @NonNull Long uid) {

        this.mContext = context.getApplicationContext();
        this.mUserId = uid;
        this.mAdType = adType;
    }

    /**
     * Only stores the values; the source in use keeps its old type and filter.
     */
    public void setData(@NonNull AdType adType, @Nullable String textFilter) {

        this.mTextFilter = textFilter;
        this.mAdType = adType;
    }

    @NonNull
    @Override
    public DataSource<String, XTAd> create() {
        AdListDataSource dataSource = new AdListDataSource(mContext, mAdType, mUserId, mTextFilter);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    @NonNull
    public MutableLiveData<AdListDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
