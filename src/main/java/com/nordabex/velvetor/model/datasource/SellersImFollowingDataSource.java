/*
 * Loads the ads from sellers the user follows as one unpaged list through the Paging library.
 * loadInitial makes a single Client request and hands back all items with null keys on both sides.
 * The null keys stop Paging from asking for more, which is why loadBefore and loadAfter do
 * nothing.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class SellersImFollowingDataSource extends BasePageKeyedDataSource<String, XTAd> {
    SellersImFollowingDataSource(Context context) {
        super(context);
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTAd> callback) {
        // The request takes no URL or page key, so every initial load fetches the same whole set.
        Client.getInstance().getAdsFromSellerImFollowing(new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(ListResponse<XTAd> result) {
                // Null previous and next keys mark this page as both the first and the last one.
                callback.onResult(result.getItems(), null, null);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull final LoadCallback<String, XTAd> callback) { }

    @Override
    public void loadAfter(@NonNull final LoadParams<String> params, @NonNull final LoadCallback<String, XTAd> callback) { }
}
