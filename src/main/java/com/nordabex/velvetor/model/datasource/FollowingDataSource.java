/*
 * Pages the sellers a user follows, keyed by server-supplied page URLs, and reports the outcome of
 * the first load through a static FinishedLoadingCallback. The user id arrives as a String and is
 * converted with Integer.decode on every request. loadInitial sends the text filter with a null
 * URL. loadBefore and loadAfter send the stored prev or next URL with a null filter and move the
 * stored URL forward from each response.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.FollowLink;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

public class FollowingDataSource extends BasePageKeyedDataSource<String, FollowLink> {

    private final String idUser;
    /**
     * Because this field is static, one listener serves every instance, and setListener replaces
     * it for all sources, including those already loading.
     */
    static FinishedLoadingCallback listener;
    private String next;
    private String prev;
    private String textFilter;

    FollowingDataSource(Context context, String textFilter, String idUser) {
        super(context);
        this.textFilter = textFilter;
        this.idUser = idUser;
    }

    public static void setListener(FinishedLoadingCallback finishedLoadingCallback) {
        listener = finishedLoadingCallback;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, final @NonNull LoadInitialCallback<String, FollowLink> callback) {

        // Integer.decode also reads hex and octal forms, so "0x1A" gives 26 and "012" gives 10,
        // and text that is not a number throws NumberFormatException.
        Client.getInstance().getFollowedsBySellerId(null, textFilter, Integer.decode(idUser), new NetworkCallback<ListResponse<FollowLink>>() {
            @Override
            public void onSuccess(ListResponse<FollowLink> result) {
                prev = null;
                next = result.getNextUrl();
                // onResult runs before the listener, so the first page is already delivered
                // when the listener fires.
                callback.onResult(result.getItems(), prev, next);
                // An empty first page and a failed first load both end in
                // onFinishedLoadingWithoutResult, so the listener cannot tell them apart.
                if(result.getItems().size() == 0) {
                    listener.onFinishedLoadingWithoutResult();
                } else {
                    listener.onFinishedLoading();
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                // Only the first load reports failure to the listener; a failure in loadAfter goes
                // to handleFailure alone.
                handleFailure(err);
                listener.onFinishedLoadingWithoutResult();
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, final @NonNull LoadCallback<String, FollowLink> callback) {
        Client.getInstance().getFollowedsBySellerId(prev, null, Integer.decode(idUser), new NetworkCallback<ListResponse<FollowLink>>() {
            @Override
            public void onSuccess(ListResponse<FollowLink> result) {
                prev = result.getPrevUrl();
                callback.onResult(result.getItems(), prev);
            }

            @Override
            public void onFailure(NetworkError err) {

            }
        });
    }

    @Override
    public void loadAfter(final @NonNull LoadParams<String> params, final @NonNull LoadCallback<String, FollowLink> callback) {
        Client.getInstance().getFollowedsBySellerId(next, null, Integer.decode(idUser), new NetworkCallback<ListResponse<FollowLink>>() {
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
