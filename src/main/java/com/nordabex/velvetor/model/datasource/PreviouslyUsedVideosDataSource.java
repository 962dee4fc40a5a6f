/*
 * Pages through the current user's own videos for the Paging library. It also tells one static
 * listener whether the first load produced anything. loadInitial fetches the first page and keeps
 * the next URL. loadAfter and loadBefore continue from the stored next and prev URLs and ignore
 * params.key. Only the initial load and its failure report to the listener. Later pages report
 * nothing.
 */
package com.nordabex.velvetor.model.datasource;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

public class PreviouslyUsedVideosDataSource extends BasePageKeyedDataSource<String, XTVideo> {
    /**
     * Previous-page URL; null after loadInitial and replaced by each loadBefore response.
     */
    private String prev;
    /**
     * Next-page URL, read by loadAfter and overwritten by each successful initial or later load.
     */
    private String next;
    /**
     * Static, so the most recently set listener receives results from every instance. Null (the
     * page's view is gone) skips the call.
     */
    static FinishedLoadingCallback listener;

    /**
     * Replaces the listener for every existing and future instance, since the field is static.
     */
    public static void setListener(FinishedLoadingCallback custom) {
        listener = custom;
    }

    public PreviouslyUsedVideosDataSource() {
        // Takes the context from the application class, so it can be built without arguments.
        super(VelveTorApplication.getAppContext());
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTVideo> callback) {
        // A null URL requests the first page.
        Client.getInstance().getMyUserVideos(null, new NetworkCallback<ListResponse<XTVideo>>() {
            @Override
            public void onSuccess(ListResponse<XTVideo> result) {
                prev = null;
                next = result.getNextUrl();
                // The page goes to Paging before the listener is told, so the list already holds
                // the items when onFinishedLoading runs.
                callback.onResult(result.getItems(), prev, next);

                if (listener == null) return;
                if (result.getItems().isEmpty())
                    listener.onFinishedLoadingWithoutResult();
                else
                    listener.onFinishedLoading();
            }

            @Override
            public void onFailure(NetworkError err) {
                // A failed first load counts as finishing without result, so the listener can stop
                // waiting either way.
                handleFailure(err);
                if (listener != null) listener.onFinishedLoadingWithoutResult();
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTVideo> callback) {
        // Uses the stored prev URL rather than params.key.
        Client.getInstance().getMyUserVideos(prev, new NetworkCallback<ListResponse<XTVideo>>() {
            @Override
            public void onSuccess(ListResponse<XTVideo> result) {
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
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTVideo> callback) {
        // Uses the stored next URL rather than params.key.
        Client.getInstance().getMyUserVideos(next, new NetworkCallback<ListResponse<XTVideo>>() {
            @Override
            public void onSuccess(ListResponse<XTVideo> result) {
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
