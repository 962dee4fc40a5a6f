/*
 * Pages through a user's own ads, filtered by ad type, picker conditions, text and a showcase
 * flag, all fixed at construction. The server returns page URLs, which are kept in next and prev
 * and sent back as the cursor of the following request. loadInitial reports whether the first page
 * is empty through the static listener, which must be set with setListener before a load
 * completes.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.MyAdsPickerConditions;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

public class MyAdsListDataSource extends BasePageKeyedDataSource<String, XTAd> {
    public String next;
    public String prev;
    /**
     * Static, so every instance reports to the last listener set; it is used without a null check.
     */
    static FinishedLoadingCallback listener;
    private final Long mUserId;
    private final AdType mAdType;
    private final MyAdsPickerConditions mConditions;
    private boolean mNotInShowCase;
    private final String mTextFilter;

    public static void setListener(FinishedLoadingCallback l){
        listener = l;
    }

    MyAdsListDataSource(Context context, AdType adType, final Long userId, MyAdsPickerConditions conditions, String text, boolean notinShowcase) {
        super(context);
        mUserId = userId;
        mAdType = adType;
        mConditions = conditions;
        mTextFilter = text;
        mNotInShowCase=notinShowcase;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTAd> callback) {
            // A null cursor requests the first page.
            Client.getInstance().getMyProfileAds(mAdType,mUserId,null,mConditions,mTextFilter,mNotInShowCase, new NetworkCallback<ListResponse<XTAd>>() {
                @Override
                public void onSuccess(final ListResponse<XTAd> result) {
                    // A null previous key tells the paging library there is nothing before the
                    // first page, so this load does not lead to loadBefore.
                    prev = null;
                    next = result.getNextUrl();
                    // The callback runs before the listener, so the list already holds the page
                    // when the listener hears of it.
                    callback.onResult(result.getItems(), prev, next);
                    if(result.getItems().size() == 0) {
                        listener.onFinishedLoadingWithoutResult();
                    }else{
                        listener.onFinishedLoading();
                    }
                }

                @Override
                public void onFailure(NetworkError err) {
                    handleFailure(err);
                    // A failed first load is reported the same way as an empty one.
                    listener.onFinishedLoadingWithoutResult();
                }
            });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTAd> callback) {
        Client.getInstance().getMyProfileAds(mAdType,mUserId, prev, mConditions, mTextFilter,mNotInShowCase,new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(final ListResponse<XTAd> result) {
                prev = result.getPrevUrl();
                callback.onResult(result.getItems(), prev);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTAd> callback) {
        // Sends the stored next field, which holds the same URL given to the paging library as the
        // next key.
        Client.getInstance().getMyProfileAds(mAdType,mUserId, next, mConditions, mTextFilter,mNotInShowCase,new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(final ListResponse<XTAd> result) {
                next = result.getNextUrl();
                callback.onResult(result.getItems(), next);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }
}
