/*
 * Pages through a seller's ads of one AdType, optionally narrowed by a text filter, following the
 * next and previous URLs the server provides. The first load reports to the listener inherited
 * from BasePageKeyedDataSource: onFinishedLoading for a non-empty page, and
 * onFinishedLoadingWithoutResult for an empty page or a failure. Later pages report only through
 * handleFailure on error.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PageKeyedDataSource;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class AdListDataSource extends BasePageKeyedDataSource<String, XTAd> {

    public String prev;
    public String next;

    /**
     * These query values are fixed at construction; changing the type or filter needs a new source
     * from the factory.
     */
    private final Long mUserId;
    private final String mTextFilter;
    private final AdType mAdType;

    AdListDataSource(@NonNull Context context, @NonNull AdType adType, @NonNull Long uid, @Nullable String textFilter) {
        super(context);

        mUserId = uid;
        mAdType = adType;
        mTextFilter = textFilter;
    }

    @Override
    public void loadAfter(@NonNull PageKeyedDataSource.LoadParams<String> params, @NonNull final PageKeyedDataSource.LoadCallback<String, XTAd> callback) {

        // Sends the stored next URL together with the same type, user and filter. Paging stops
        // calling this once a null next key has been delivered.
        Client.getInstance().getProductsBySellerId(mAdType, mUserId, mTextFilter, next,
                new NetworkCallback<ListResponse<XTAd>>() {
                    @Override
                    public void onSuccess(@NonNull ListResponse<XTAd> result) {

                        next = result.getNextUrl();
                        callback.onResult(result.getItems(), next);
                    }

                    @Override
                    public void onFailure(@NonNull NetworkError err) {
                        handleFailure(err);
                    }
                });
    }

    @Override
    public void loadBefore(@NonNull PageKeyedDataSource.LoadParams<String> params, @NonNull final PageKeyedDataSource.LoadCallback<String, XTAd> callback) {

        // Mirrors loadAfter using prev. Paging never calls it from the first page, because
        // loadInitial delivers a null previous key.
        Client.getInstance().getProductsBySellerId(mAdType, mUserId, mTextFilter, prev,
                new NetworkCallback<ListResponse<XTAd>>() {
                    @Override
                    public void onSuccess(@NonNull ListResponse<XTAd> result) {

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
    public void loadInitial(@NonNull PageKeyedDataSource.LoadInitialParams<String> params, @NonNull final PageKeyedDataSource.LoadInitialCallback<String, XTAd> callback) {

        Client.getInstance().getProductsBySellerId(mAdType, mUserId, mTextFilter, null,
                new NetworkCallback<ListResponse<XTAd>>() {
                    @Override
                    public void onSuccess(@NonNull ListResponse<XTAd> result) {

                        prev = null;
                        next = result.getNextUrl();
                        // onResult runs before the listener is told, so the list is handed over
                        // first.
                        callback.onResult(result.getItems(), prev, next);
                        if (result.getItems().size() == 0) {
                            // Reads the static listener declared in BasePageKeyedDataSource, which
                            // is shared by every subclass that does not declare its own. The null
                            // checks make the listener optional here.
                            if (AdListDataSource.listener != null) {
                                AdListDataSource.listener.onFinishedLoadingWithoutResult();
                            }
                        }
                        else {
                            if (AdListDataSource.listener != null) {
                                AdListDataSource.listener.onFinishedLoading();
                            }
                        }

                    }

                    @Override
                    public void onFailure(@NonNull NetworkError err) {
                        // The toast decision is posted to the main thread, while the listener
                        // below is told right away.
                        handleFailure(err);
                        if (AdListDataSource.listener != null) {
                            AdListDataSource.listener.onFinishedLoadingWithoutResult();
                        }
                    }
                });
    }
}
