/*
 * Pages through the user's notifications, optionally only unread ones, for the Paging library.
 * Each load asks Client for one page and remembers the page URLs the response returns. loadInitial
 * starts with no URL and records the next URL. loadAfter and loadBefore then call from the stored
 * next and prev fields and ignore the key in params. Failures go to handleFailure from the base
 * class.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.XTNotification;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class NotificationListDataSource extends BasePageKeyedDataSource<String, XTNotification> {
    /**
     * URL of the page before the loaded range; loadInitial sets it to null and loadBefore replaces
     * it with each response's previous URL.
     */
    public String prev;
    /**
     * URL of the page after the loaded range, read by loadAfter and replaced by every successful
     * initial or later load.
     */
    public String next;
    /**
     * Passed on every request, so all pages of one source share the same unread filter; it is
     * fixed once the object is built.
     */
    boolean returnOnlyUnread = false;

    NotificationListDataSource(Context context) {
        super(context);
    }

    NotificationListDataSource(Context context, boolean returnOnlyUnread) {
        super(context);
        this.returnOnlyUnread = returnOnlyUnread;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTNotification> callback) {
        // A null URL asks for the first page.
        Client.getInstance().getNotifications(null, returnOnlyUnread, new NetworkCallback<ListResponse<XTNotification>>() {
            @Override
            public void onSuccess(ListResponse<XTNotification> result) {
                // A null previous key tells Paging there is nothing before the first page.
                prev = null;
                next = result.getNextUrl();

                callback.onResult(result.getItems(), prev, next);
                // When the first page is empty, params and the same callback are also handed to
                // the parent's loadInitial after onResult has already been called.
                if (result.getItems().size() == 0) {
                    NotificationListDataSource.super.loadInitial(params, callback);
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTNotification> callback) {
        Client.getInstance().getNotifications(prev, returnOnlyUnread, new NetworkCallback<ListResponse<XTNotification>>() {
            @Override
            public void onSuccess(ListResponse<XTNotification> result) {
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
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTNotification> callback) {
        // Uses the stored next URL, not params.key, so calls must follow the order in which pages
        // arrived.
        Client.getInstance().getNotifications(next, returnOnlyUnread, new NetworkCallback<ListResponse<XTNotification>>() {
            @Override
            public void onSuccess(ListResponse<XTNotification> result) {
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
