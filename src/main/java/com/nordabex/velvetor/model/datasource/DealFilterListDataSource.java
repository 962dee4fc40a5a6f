/*
 * Pages the deals that match one tab filter from the network client. URL cursors from each
 * response are kept in the prev and next fields and sent back on the next request. The first load
 * tells the static listener whether any deals arrived, and a failed first load is reported as
 * having no result, so the screen shows its empty state in both cases.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.activity.activity.DealsListFragment;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

public class DealFilterListDataSource extends BasePageKeyedDataSource<String, XTDeal> {
    /**
     * The filter is fixed for the life of this source, so showing another tab's deals needs a new
     * source.
     */
    private final DealsListFragment.ActivityTabFilter mFilter;
    /**
     * Because this is static, the most recently set callback is shared by every instance,
     * including sources made after it was set.
     */
    static FinishedLoadingCallback listener;

    public String  prev;
    public String  next;

    public static void setListener(FinishedLoadingCallback callback){
        listener = callback;
    }

    DealFilterListDataSource(Context context, final DealsListFragment.ActivityTabFilter filter) {
        super(context);
        mFilter = filter;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTDeal> callback) {
        Client.getInstance().getDealsFilter(null, mFilter, new NetworkCallback<ListResponse<XTDeal>>() {
            @Override
            public void onSuccess(ListResponse<XTDeal> result) {
                prev = null;
                next = result.getNextUrl();
                // The paging callback gets the items before the listener hears the outcome.
                callback.onResult(result.getItems(), prev, next);
                if(result.getItems().size()>0){
                    listener.onFinishedLoading();
                }else
                    listener.onFinishedLoadingWithoutResult();

            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
                listener.onFinishedLoadingWithoutResult();
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTDeal> callback) {
        Client.getInstance().getDealsFilter(prev, mFilter, new NetworkCallback<ListResponse<XTDeal>>() {
            @Override
            public void onSuccess(ListResponse<XTDeal> result) {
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
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTDeal> callback) {
        // Walks forward by each response's next URL, so the chain ends once the paging library
        // receives a null key.
        Client.getInstance().getDealsFilter(next, mFilter, new NetworkCallback<ListResponse<XTDeal>>() {
            @Override
            public void onSuccess(ListResponse<XTDeal> result) {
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
