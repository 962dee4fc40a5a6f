/*
 * Fetches a single ad by id and publishes it as LiveData, choosing between two network calls. The
 * expired-ad endpoint is used when the ad is flagged as the user's expired ad, and the regular
 * lookup otherwise. refresh feeds the shared fetch into the LiveData and publishes null on any
 * failure, while getAd(callback) runs the same fetch with the caller's handler. init fetches at
 * once, so both flags should be set before it.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class AdViewModel extends AndroidViewModel {

    private final MutableLiveData<XTAd> ad = new MutableLiveData<>();
    private long mAdId;
    /**
     * Defaults to true and is passed to getAdById as its visit flag; setShouldIncrementVisits
     * changes it for later fetches.
     */
    private boolean incrementVisits = true;
    /**
     * Package-private, default false; when true, getAd uses the expired-ad endpoint instead of
     * getAdById.
     */
    boolean isThisMyExpiredAd = false;

    public AdViewModel(Application application) {
        super(application);
    }

    public void init(long adId) {
        mAdId = adId;
        refresh();
    }

    public void setMyExpiredAd(boolean myExpiredAd){
        isThisMyExpiredAd = myExpiredAd;
    }

    public LiveData<XTAd> getAd() {
        return ad;
    }

    public void refresh() {

        getAd( new NetworkCallback<XTAd>() {
            @Override
            public void onSuccess(XTAd result) {
                ad.setValue(result);
            }

            @Override
            public void onFailure(NetworkError err) {
                ad.setValue(null);
            }
        });
    }

    /**
     * mAdId and both flags are read at call time, so a flag change affects the next fetch, not one
     * already running.
     */
    public void getAd(final NetworkCallback<XTAd> callback){
        if(isThisMyExpiredAd) {
            Client.getInstance().getMyAdExpired(mAdId, true, new NetworkCallback<XTAd>() {
                @Override
                public void onSuccess(XTAd result) {
                   callback.onSuccess(result);
                }

                @Override
                public void onFailure(NetworkError err) {
                    // Both branches hand onFailure a null error, so callers get no failure detail.
                    callback.onFailure(null);
                }
            });
        } else {
            Client.getInstance().getAdById(mAdId, incrementVisits, true, new NetworkCallback<XTAd>() {
                @Override
                public void onSuccess(XTAd result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(NetworkError err) {

                    // Only the regular lookup shows a long no-internet toast when there is no
                    // connection. The expired-ad path just reports failure.
                    if (!ConnectionUtils.getInstance().hasConnection()) {
                        // The application context is used for the toast because a view model holds
                        // no activity.
                        Context context = getApplication().getApplicationContext();
                        Toast.makeText(context, context.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                    }

                    callback.onFailure(null);
                }
            });
        }
    }

    public void setShouldIncrementVisits(boolean incrementVisits) {
        this.incrementVisits = incrementVisits;
    }
}
