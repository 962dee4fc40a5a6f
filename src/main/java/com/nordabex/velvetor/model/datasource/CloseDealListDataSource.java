/*
 * Pages the user's closed deals from the network client. Its page keys are URLs from each
 * response, kept in the prev and next fields, rather than the keys the paging library passes in.
 * The first load also tells the static listener whether anything came back, so a screen can switch
 * between its list and an empty state. A failed first load is reported as empty.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

public class CloseDealListDataSource extends BasePageKeyedDataSource<String, XTDeal> {

    CloseDealListDataSource(Context context) {
        super(context);
    }

    /**
     * These cursors are shared by the three loads of one instance, and each successful load
     * overwrites the one it reads.
     */
    public String  prev;
    public String  next;

    /**
     * Static, so one callback serves every instance. setListener must run before the first load
     * finishes; a load finishing while it is null (the list's view is gone) reports to no one.
     */
    static FinishedLoadingCallback listener;

    public static void setListener(FinishedLoadingCallback callback){
        listener = callback;
    }



    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTDeal> callback) {
        Client.getInstance().getMyCloseDeals(null, new NetworkCallback<ListResponse<XTDeal>>() {
            @Override
            public void onSuccess(ListResponse<XTDeal> result) {
                // A null previous key tells the paging library there is nothing before the first
                // page, so loadBefore is not reached from here.
                prev = null;
                // The forward cursor is taken from getPrevUrl, here and in loadAfter alike, so the
                // two must change together.
                next = result.getPrevUrl();
                callback.onResult(result.getItems(), prev, next);
                // Items reach the paging callback before this check, so a missing listener only
                // skips the loading report.
                if (listener == null) return;
                if(result.getItems().size() == 0){
                    listener.onFinishedLoadingWithoutResult();
                }else
                    listener.onFinishedLoading();
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
                if (listener != null) listener.onFinishedLoadingWithoutResult();
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTDeal> callback) {
        Client.getInstance().getMyCloseDeals(prev, new NetworkCallback<ListResponse<XTDeal>>() {
            @Override
            public void onSuccess(ListResponse<XTDeal> result) {
                prev = result.getNextUrl();
                callback.onResult(result.getItems(), prev);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTDeal> callback) {
        Client.getInstance().getMyCloseDeals(next, new NetworkCallback<ListResponse<XTDeal>>() {
            @Override
            public void onSuccess(ListResponse<XTDeal> result) {
                next = result.getPrevUrl();
                callback.onResult(result.getItems(), next);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }
}
