/*
 * Loads items page by page for the paging library, using server-supplied page URLs as keys stored
 * in the public next and prev fields. Only loadInitial talks to the static
 * FinishedLoadingCallback, and every call to it is null-checked, so the source also works with no
 * listener set. loadBefore and loadAfter fetch the stored URL, ignore params.key, and on success
 * replace the URL with the one the response gives.
 */
package com.nordabex.velvetor.model.datasource;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.big_player.model.GdoItem;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

/**
 * Pages the items of campaign idCampaign. It takes the application context from VelveTorApplication
 * instead of from the caller.
 */
public class GdoListDataSource extends BasePageKeyedDataSource<String, GdoItem> {

    private final long idCampaign;
    /**
     * Because this field is static, one listener is shared by every instance and every campaign,
     * so setting it for one list changes where all later first loads report.
     */
    static FinishedLoadingCallback listener;
    public String next;
    public String prev;
    private boolean loaded = false;

    GdoListDataSource(long id) {
        super(VelveTorApplication.getAppContext());
        this.idCampaign = id;
    }

    public static void setListener(FinishedLoadingCallback finishedLoadingCallback) {
        listener = finishedLoadingCallback;
    }

    @Override
    public void loadInitial(@NonNull final PageKeyedDataSource.LoadInitialParams<String> params, @NonNull final PageKeyedDataSource.LoadInitialCallback<String, GdoItem> callback) {
        Client.getInstance().getGdoItemList(idCampaign, null, new NetworkCallback<ListResponse<GdoItem>>() {
            @Override
            public void onSuccess(ListResponse<GdoItem> result) {
                // Clearing prev marks the first page as the start of the list, so no page is
                // requested before it.
                prev = null;
                next = result.getNextUrl();
                callback.onResult(result.getItems(), prev, next);
                if(result.getItems().size() == 0) {
                    // Empty first page: with no listener the base class loadInitial handles it.
                    if (listener == null) {
                        GdoListDataSource.super.loadInitial(params, callback);
                    } else {
                        listener.onFinishedLoadingWithoutResult();
                    }
                } else {
                    if (listener != null) listener.onFinishedLoading();
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
                // A failed first load reaches the listener through onFinishLoadingWithError,
                // unlike an empty result, so the listener can tell the two apart.
                if (listener != null) listener.onFinishLoadingWithError();
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, GdoItem> callback) {
        Client.getInstance().getGdoItemList(idCampaign, prev, new NetworkCallback<ListResponse<GdoItem>>() {
            @Override
            public void onSuccess(ListResponse<GdoItem> result) {
                prev = result.getPrevUrl();
                callback.onResult(result.getItems(), prev);
            }

            @Override
            public void onFailure(NetworkError err) {
                // A failure on a later page goes only to handleFailure; the listener hears nothing
                // and the stored prev URL is kept.
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, GdoItem> callback) {
        Client.getInstance().getGdoItemList(idCampaign, next, new NetworkCallback<ListResponse<GdoItem>>() {
            @Override
            public void onSuccess(ListResponse<GdoItem> result) {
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
