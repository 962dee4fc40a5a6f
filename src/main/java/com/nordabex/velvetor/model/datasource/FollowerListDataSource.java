/*
 * Pages the followers of one seller from the network, keyed by server-supplied page URLs, and
 * sends an optional text filter on every request. loadInitial starts from a null URL and seeds the
 * public next and prev fields. loadBefore and loadAfter request the stored URL rather than
 * params.key and replace it with the one from the response, so each field holds the URL of the
 * next page to fetch in its direction.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.FollowLink;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class FollowerListDataSource extends BasePageKeyedDataSource<String, FollowLink> {

    public String next;
    public String prev;
    private final Long mUserId;
    /**
     * Never reassigned after construction, so a different filter needs a new source from the
     * factory.
     */
    private String textFilter;

    FollowerListDataSource(Context context, final Long userId, String textFilter) {
        super(context);
        this.mUserId = userId;
        this.textFilter = textFilter;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, final @NonNull LoadInitialCallback<String, FollowLink> callback) {
        Client.getInstance().getFollowersBySellerId(mUserId, null, textFilter, new NetworkCallback<ListResponse<FollowLink>>() {
            @Override
            public void onSuccess(ListResponse<FollowLink> result) {
                prev = null;
                next = result.getNextUrl();
                callback.onResult(result.getItems(), prev, next);
                // An empty first page is delivered first, and then the base class loadInitial also
                // runs with the same params and callback.
                if(result.getItems().size() == 0) {
                    FollowerListDataSource.super.loadInitial(params, callback);
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                // On failure the callback is left uncalled and next and prev keep their values, so
                // the failed URL stays the stored key.
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, final @NonNull LoadCallback<String, FollowLink> callback) {
        Client.getInstance().getFollowersBySellerId(mUserId, prev, textFilter, new NetworkCallback<ListResponse<FollowLink>>() {
            @Override
            public void onSuccess(ListResponse<FollowLink> result) {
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
    public void loadAfter(final @NonNull LoadParams<String> params, final @NonNull LoadCallback<String, FollowLink> callback) {
        Client.getInstance().getFollowersBySellerId(mUserId, next, textFilter, new NetworkCallback<ListResponse<FollowLink>>() {
            @Override
            public void onSuccess(ListResponse<FollowLink> result) {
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
