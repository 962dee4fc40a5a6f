/*
 * Pages through the actions of one deal by following the next and previous page URLs the server
 * returns. These URLs are kept in the prev and next fields rather than taken from the keys Paging
 * passes in. Each page is decorated before delivery: the last action of the final page is flagged,
 * the first page gets an extra default XTAction at the top, and the final page gets an info-box
 * row when the deal is not Chiusa and is either Bloccata or has an expired ad. Failures go to
 * handleFailure.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.activity.activity.ActionRecyclerAdapter;

import java.util.List;

public class ActionListDataSource extends BasePageKeyedDataSource<String, XTAction> {

    /**
     * Fixed for the life of this source, so showing another deal needs a new source from the
     * factory.
     */
    private final XTDeal mDeal;
    public String prev;
    public String next;


    ActionListDataSource(@NonNull Context context, @NonNull final XTDeal deal) {
        super(context);
        this.mDeal = deal;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTAction> callback) {

        Client.getInstance().getActionsByDeal(null, mDeal, new NetworkCallback<ListResponse<XTAction>>() {
            @Override
            public void onSuccess(@NonNull ListResponse<XTAction> result) {

                // A null previous key makes Paging treat this as the first page, so it never calls
                // loadBefore.
                prev = null;
                next = result.getNextUrl();

                List<XTAction> actions = result.getItems();

                // Runs only on the last page. An empty page is skipped so that get is never called
                // with index -1.
                if (next == null && !actions.isEmpty()) {
                    int lastIdx = actions.size() -1;
                    actions.get(lastIdx).setIsLastAction(true);
                }

                XTAction firstAction = new XTAction();
                // Inserted after the last-action flag so the flag lands on a real action, not on
                // this added row. The list from getItems must be mutable, or add throws
                // UnsupportedOperationException.
                actions.add(0, firstAction);

                // isExpired is evaluated only when the status is neither Chiusa nor Bloccata.
                // Example: a Bloccata deal on its last page always gets the info box; a Chiusa
                // deal never does.
                if (next == null &&
                        mDeal.status != XTDeal.DealStatus.DealStatus_Chiusa &&
                        (mDeal.status == XTDeal.DealStatus.DealStatus_Bloccata || mDeal.ad.isExpired()) ) {
                    XTAction action = new XTAction();
                    action.actionViewType = ActionRecyclerAdapter.ActionViewType.ActionViewType_last_infoBox;
                    // The index is read after the leading row was inserted.
                    int pos = result.getItems().size();
                    actions.add(pos, action);
                }
                callback.onResult(actions, prev, next);

            }

            @Override
            public void onFailure(@NonNull NetworkError err) {
                handleFailure(err);
            }
        });

        // The base loadInitial notifies the shared listener with onFinishedLoading once the
        // request call returns, which need not be after onSuccess has run.
        super.loadInitial(params, callback);
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTAction> callback) {

        // Requests the page at the stored prev URL; params.key is not read.
        Client.getInstance().getActionsByDeal(prev, mDeal, new NetworkCallback<ListResponse<XTAction>>() {
            @Override
            public void onSuccess(@NonNull ListResponse<XTAction> result) {

                prev = result.getPrevUrl();
                callback.onResult(result.getItems(), prev);

            }

            @Override
            public void onFailure(@NonNull NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTAction> callback) {

        // Requests the page at the stored next URL, which the previous load saved.
        Client.getInstance().getActionsByDeal(next, mDeal, new NetworkCallback<ListResponse<XTAction>>() {
            @Override
            public void onSuccess(@NonNull ListResponse<XTAction> result) {

                next = result.getNextUrl();

                List<XTAction> actions = result.getItems();

                if (next == null && !actions.isEmpty()) {

                    int lastIdx = actions.size() -1;
                    actions.get(lastIdx).setIsLastAction(true);

                }

                // Same info-box rule as on the first page, but later pages get no leading row.
                if (next == null &&
                        mDeal.status != XTDeal.DealStatus.DealStatus_Chiusa &&
                        (mDeal.status == XTDeal.DealStatus.DealStatus_Bloccata || mDeal.ad.isExpired()) ) {
                    XTAction action = new XTAction();
                    action.actionViewType = ActionRecyclerAdapter.ActionViewType.ActionViewType_last_infoBox;
                    int pos = result.getItems().size();
                    actions.add(pos, action);
                }


                callback.onResult(actions, next);

            }

            @Override
            public void onFailure(@NonNull NetworkError err) {
                handleFailure(err);
            }
        });
    }
}
