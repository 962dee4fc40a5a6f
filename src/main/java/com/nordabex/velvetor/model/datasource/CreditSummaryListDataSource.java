/*
 * Pages the user's credit summaries from the network client. It keeps URL cursors in the prev and
 * next fields and passes them back to the client instead of the keys from the paging library. A
 * failure in any load goes to handleFailure from the base class, and nothing is delivered for that
 * page.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.XTCreditSummary;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class CreditSummaryListDataSource extends BasePageKeyedDataSource<String, XTCreditSummary> {

    CreditSummaryListDataSource(Context context) {
        super(context);
    }

    public String  prev;
    public String  next;


    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTCreditSummary> callback) {
        Client.getInstance().getSummaryCredits(null, new NetworkCallback<ListResponse<XTCreditSummary>>() {
            @Override
            public void onSuccess(ListResponse<XTCreditSummary> result) {
                // The initial load starts with no URL and a null previous key, which tells the
                // paging library there are no earlier pages to request.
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
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTCreditSummary> callback) {
        // Fetches from the stored prev URL, then replaces it with the one this response gives.
        Client.getInstance().getSummaryCredits(prev, new NetworkCallback<ListResponse<XTCreditSummary>>() {
            @Override
            public void onSuccess(ListResponse<XTCreditSummary> result) {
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
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTCreditSummary> callback) {
        // next is read when the request starts and overwritten when it succeeds, so the cursor
        // moves one page per successful call and stays where it was after a failure.
        Client.getInstance().getSummaryCredits(next, new NetworkCallback<ListResponse<XTCreditSummary>>() {
            @Override
            public void onSuccess(ListResponse<XTCreditSummary> result) {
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
