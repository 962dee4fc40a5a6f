/*
 * Pages through the ban list using the next and previous URLs the server provides, held in prev
 * and next. It declares its own static listener, hiding the one in BasePageKeyedDataSource. The
 * first load always reports to it: onFinishedLoading for a non-empty page, and
 * onFinishedLoadingWithoutResult for an empty page or a failure. Later pages deliver results on
 * success and do nothing on failure.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.nordabex.velvetor.model.BannedUser;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

public class BanListDataSource extends BasePageKeyedDataSource<String, BannedUser> {

    private Context mContext;
    private String prev, next;

    /**
     * Must be set before the first load, because loadInitial calls it without a null check and an
     * unset listener throws NullPointerException.
     */
    static FinishedLoadingCallback listener;

    /**
     * Being static final, this hides the base setListener for this class and cannot itself be
     * hidden by a subclass. Set the listener here, not through
     * BasePageKeyedDataSource.setListener, which writes a different field.
     */
    public static final void setListener(FinishedLoadingCallback listener) {
        BanListDataSource.listener = listener;
    }

    BanListDataSource(@NonNull Context context) {
        super(context);
        // Kept as given, while the base class stores the application context.
        mContext = context;
    }

    @Override
    public void loadInitial(@NonNull PageKeyedDataSource.LoadInitialParams<String> params, @NonNull final PageKeyedDataSource.LoadInitialCallback<String, BannedUser> callback) {

        Client.getInstance().getBanList(null,
                new NetworkCallback<ListResponse<BannedUser>>() {
                    @Override
                    public void onSuccess(@NonNull ListResponse<BannedUser> result) {

                        prev = null;
                        next = result.getNextUrl();

                        // Delivering null as the previous key keeps Paging from calling loadBefore
                        // for this list.
                        callback.onResult(result.getItems(), prev, next);
                        if (result.getItems().size() == 0) {
                            BanListDataSource.listener.onFinishedLoadingWithoutResult();
                        }
                        else {
                            BanListDataSource.listener.onFinishedLoading();
                        }

                    }

                    @Override
                    public void onFailure(@NonNull NetworkError err) {
                        handleFailure(err);
                        BanListDataSource.listener.onFinishedLoadingWithoutResult();
                    }
                });
    }

    @Override
    public void loadBefore(@NonNull PageKeyedDataSource.LoadParams<String> params, @NonNull final PageKeyedDataSource.LoadCallback<String, BannedUser> callback) {

        Client.getInstance().getBanList(prev, new NetworkCallback<ListResponse<BannedUser>>() {
            @Override
            public void onSuccess(@NonNull ListResponse<BannedUser> result) {
                prev = result.getPrevUrl();
                callback.onResult(result.getItems(), prev);
            }

            @Override
            public void onFailure(@NonNull NetworkError err) {
            }
        });
    }

    @Override
    public void loadAfter(@NonNull PageKeyedDataSource.LoadParams<String> params, @NonNull final PageKeyedDataSource.LoadCallback<String, BannedUser> callback) {

        Client.getInstance().getBanList(next, new NetworkCallback<ListResponse<BannedUser>>() {
            @Override
            public void onSuccess(@NonNull ListResponse<BannedUser> result) {
                // Stores the new next URL before delivering it, so the following loadAfter reads
                // it.
                next = result.getNextUrl();
                callback.onResult(result.getItems(), next);
            }

            @Override
            public void onFailure(@NonNull NetworkError err) {
            }
        });
    }

}
