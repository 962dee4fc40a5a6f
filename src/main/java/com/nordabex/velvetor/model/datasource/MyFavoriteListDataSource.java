/*
 * Pages through the ads returned by getMyAdPreferences for one ad type, using server page URLs as
 * cursors kept in next and prev. loadInitial reports an empty or non-empty first page through the
 * static listener, which must be set with setListener before it completes. The later loads only
 * feed the paging callback.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

public class MyFavoriteListDataSource extends BasePageKeyedDataSource<String, XTAd> {

    public String next;
    public String prev;
    /**
     * Static, so every instance reports to the last listener set; it is used without a null check.
     */
    static FinishedLoadingCallback listener;
    private final AdType mAdtype;

    MyFavoriteListDataSource(Context context, AdType adType) {
        super(context);
        mAdtype= adType;
    }

    public static void setListener(FinishedLoadingCallback l){
        listener = l;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTAd> callback) {
        // A null cursor requests the first page.
        Client.getInstance().getMyAdPreferences(null, mAdtype,new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(final ListResponse<XTAd> result) {
                // A null previous key means the paging library does not call loadBefore after this
                // initial page.
                prev = null;
                next = result.getNextUrl();
                // The callback runs before the listener, so the page is already in the list when
                // the listener is called.
                callback.onResult(result.getItems(), prev, next);
                if(result.getItems().size() == 0){
                    listener.onFinishedLoadingWithoutResult();
                }else{
                    listener.onFinishedLoading();
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                // On failure only handleFailure runs; the listener is not told, unlike the other
                // list sources.
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTAd> callback) {
                Client.getInstance().getMyAdPreferences(prev, mAdtype,new NetworkCallback<ListResponse<XTAd>>() {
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
        Client.getInstance().getMyAdPreferences(next, mAdtype,new NetworkCallback<ListResponse<XTAd>>() {
                    @Override
                    public void onSuccess(final ListResponse<XTAd> result) {
                        // The new next URL is both stored and passed as the key, so the next
                        // loadAfter sends it.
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
