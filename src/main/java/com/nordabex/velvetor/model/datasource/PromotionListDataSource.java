/*
 * Pages through promotions for the Paging library using URLs the server returns. loadInitial
 * fetches the first page with no URL, sets prev to null and stores the next URL. loadAfter and
 * loadBefore call again with the stored next or prev URL, replace it with the one in the response,
 * and pass the page on. Errors in any of the three loads go to the base class's handleFailure.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.Promotion;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class PromotionListDataSource extends BasePageKeyedDataSource<String, Promotion> {
    /**
     * Previous-page URL, null after the initial load.
     */
    public String prev;
    /**
     * Next-page URL, replaced after every successful forward load.
     */
    public String next;

    public PromotionListDataSource(Context context) {
        super(context);
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, Promotion> callback) {
        // A null URL asks for the first page.
        Client.getInstance().getPromotions(null, new NetworkCallback<ListResponse<Promotion>>() {
            @Override
            public void onSuccess(ListResponse<Promotion> result) {
                // A null previous key tells Paging that nothing comes before the first page.
                prev = null;
                next = result.getNextUrl();
                callback.onResult(result.getItems(), prev, next);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, Promotion> callback) {
        // Reads the field rather than params.key, so it depends on the most recent response having
        // set prev.
        Client.getInstance().getPromotions(prev, new NetworkCallback<ListResponse<Promotion>>() {
            @Override
            public void onSuccess(ListResponse<Promotion> result) {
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
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, Promotion> callback) {
        // Reads the stored next field rather than params.key.
        Client.getInstance().getPromotions(next, new NetworkCallback<ListResponse<Promotion>>() {
            @Override
            public void onSuccess(ListResponse<Promotion> result) {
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
