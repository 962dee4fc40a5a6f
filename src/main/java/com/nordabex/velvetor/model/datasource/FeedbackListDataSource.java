/*
 * Pages a user's feedback actions from the network for the paging library, using server-supplied
 * page URLs as keys. loadInitial asks for the first page with a null URL and stores the next and
 * previous URLs in the public fields. loadBefore and loadAfter then request those stored URLs
 * rather than the key the paging library passes in, and advance them from each response.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class FeedbackListDataSource extends BasePageKeyedDataSource<String, XTAction> {

    public String next;
    public String prev;
    private Long mUid;

    FeedbackListDataSource(Context context, Long uid) {
        super(context);
        this.mUid = uid;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, final @NonNull LoadInitialCallback<String, XTAction> callback) {

        Client.getInstance().getFeedbacksByUser(mUid, null, new NetworkCallback<ListResponse<XTAction>>() {
            @Override
            public void onSuccess(ListResponse<XTAction> result) {
                // A null previous key tells PageKeyedDataSource that nothing comes before the
                // first page, so loadBefore is not called for it.
                prev = null;
                next = result.getNextUrl();
                callback.onResult(result.getItems(), prev, next);
                // An empty first page has already been delivered to the callback by this point,
                // and the base class loadInitial then also runs with the same params and callback.
                if (result.getItems().size() == 0) {
                    FeedbackListDataSource.super.loadInitial(params, callback);
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                // On failure the callback is not invoked, so this load delivers no items, and the
                // error goes to the base class handleFailure.
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, final @NonNull LoadCallback<String, XTAction> callback) {
        Client.getInstance().getFeedbacksByUser(mUid, prev, new NetworkCallback<ListResponse<XTAction>>() {
            @Override
            public void onSuccess(ListResponse<XTAction> result) {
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
    public void loadAfter(final @NonNull LoadParams<String> params, final @NonNull LoadCallback<String, XTAction> callback) {
        Client.getInstance().getFeedbacksByUser(mUid, next, new NetworkCallback<ListResponse<XTAction>>() {
            @Override
            public void onSuccess(ListResponse<XTAction> result) {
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
