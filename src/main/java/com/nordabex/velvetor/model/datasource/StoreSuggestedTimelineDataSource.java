/*
 * Pages through suggested store users for the Paging library, keeping its own page URLs.
 * loadInitial requests the first page with no URL, sets prev to null and stores the next URL from
 * the response. loadAfter and loadBefore send the stored next or prev URL, not params.key, and
 * replace it with the URL from the new response. Failures in all three loads go to the base
 * class's handleFailure.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class StoreSuggestedTimelineDataSource extends BasePageKeyedDataSource<String, User> {
    /**
     * Previous-page URL; null after the initial load.
     */
    public String prev;
    /**
     * Next-page URL, replaced after every successful initial or forward load.
     */
    public String next;

    StoreSuggestedTimelineDataSource(Context context) {
        super(context);
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, User> callback) {
        // A null URL requests the first page.
        Client.getInstance().getStoreSuggested(null, new NetworkCallback<ListResponse<User>>() {
            @Override
            public void onSuccess(ListResponse<User> result) {
                // A null previous key tells Paging there is nothing before the first page.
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
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, User> callback) {
        // Depends on prev having been set by the latest backward response.
        Client.getInstance().getStoreSuggested(prev, new NetworkCallback<ListResponse<User>>() {
            @Override
            public void onSuccess(final ListResponse<User> result) {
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
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, User> callback) {
        // Depends on next having been set by the latest successful load.
        Client.getInstance().getStoreSuggested(next, new NetworkCallback<ListResponse<User>>() {
            @Override
            public void onSuccess(final ListResponse<User> result) {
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
