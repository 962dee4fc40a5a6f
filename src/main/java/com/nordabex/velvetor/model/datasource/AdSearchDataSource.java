/*
 * Pages through ad search results keyed by page number. The first request is made with no page,
 * and the page number in its response seeds the keys. Later pages are fetched by the key Paging
 * supplies; the next key is always page plus one, and the end of the list is detected only by
 * comparing the key with the response's page count. Errors go to handleFailure.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class AdSearchDataSource extends BasePageKeyedDataSource<Long, XTAd> {

    AdSearchDataSource(@NonNull Context context) {
        super(context);
    }


    @Override
    public void loadInitial(@NonNull PageKeyedDataSource.LoadInitialParams<Long> params, @NonNull final PageKeyedDataSource.LoadInitialCallback<Long, XTAd> callback) {

        // No listener is notified, because this override does not call the base loadInitial.
        Client.getInstance().searchAds(null, new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(@NonNull ListResponse<XTAd> result) {

                long thisPage = result.getPage();
                // Example: page 1 gives no prev and next 2; page 3 gives prev 2 and next 4.
                Long prev = thisPage == 1 ? null : thisPage - 1;
                long next = thisPage + 1;

                callback.onResult(result.getItems(), prev, next);

            }

            @Override
            public void onFailure(@NonNull NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadAfter(@NonNull final PageKeyedDataSource.LoadParams<Long> params, @NonNull final PageKeyedDataSource.LoadCallback<Long, XTAd> callback) {

        Client.getInstance().searchAds(params.key, new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(@NonNull ListResponse<XTAd> result) {

                long pageCount = result.getPageCount();
                // With pageCount 5, a key higher than 5 returns without calling onResult.
                if (params.key > pageCount) {
                    return;
                }

                // The next key comes from the page the server reports, not from params.key.
                long page = result.getPage();
                long next = page + 1;

                callback.onResult(result.getItems(), next);

            }

            @Override
            public void onFailure(@NonNull NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadBefore(@NonNull PageKeyedDataSource.LoadParams<Long> params, @NonNull final PageKeyedDataSource.LoadCallback<Long, XTAd> callback) {

        Client.getInstance().searchAds(null, new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(@NonNull ListResponse<XTAd> result) {

                long thisPage = result.getPage();
                // Example: page 3 gives prev 2, which is delivered. Page 2 gives prev 1 and page 1
                // also gives prev 1; neither is delivered, since the check below needs prev above
                // 1.
                long prev = thisPage == 1 ? 1 : thisPage - 1;

                if (prev > 1) {
                    callback.onResult(result.getItems(), prev);
                }

            }

            @Override
            public void onFailure(@NonNull NetworkError err) {
                handleFailure(err);
            }
        });
    }

}
