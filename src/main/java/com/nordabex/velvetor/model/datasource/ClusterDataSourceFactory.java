/*
 * Builds ClusterDataSource instances from the cluster, location, ad type and filters the factory
 * currently holds, and posts each new source to a LiveData. setFilter only changes what the next
 * create call uses. A source that already exists keeps its own copies of the references, so new
 * settings appear only once the paging library asks for a fresh source.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTCluster;
import com.nordabex.velvetor.model.XTSearchList;

import java.util.HashMap;

public class ClusterDataSourceFactory extends DataSource.Factory<String, XTSearchList> {

    private Context mContext;
    private XTCluster mCluster;
    private Location mLocation;
    private AdType mAdType;
    private HashMap<String, String> mFilters;
    private final MutableLiveData<ClusterDataSource> mutableLiveData = new MutableLiveData<>();

    public ClusterDataSourceFactory(XTCluster cluster) {
        mContext = VelveTorApplication.getAppContext();
        mCluster = cluster;
        // Until setFilter supplies a location, sources built here make no requests, and the ad
        // type and filters stay null.
        mLocation = null;
    }

    public void setFilter(@NonNull XTCluster cluster, @NonNull Location location, AdType adType,HashMap<String, String> xtFilter) {
        mCluster = cluster;
        mLocation = location;
        mAdType = adType;
        mFilters = xtFilter;
    }

    @NonNull
    @Override
    public DataSource<String, XTSearchList> create() {
        ClusterDataSource dataSource = new ClusterDataSource(mContext, mCluster, mLocation,
                mAdType,mFilters);
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    public MutableLiveData<ClusterDataSource> getMutableLiveData() { return mutableLiveData; }
}
