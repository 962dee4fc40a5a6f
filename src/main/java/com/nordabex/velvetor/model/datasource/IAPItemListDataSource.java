/*
 * Loads store items from the server, prices them through the billing library, keeps only the items
 * the store returns details for, and delivers them sorted by credits. Every load follows the same
 * chain: server list, SKU ids, async billing query, merge, then callback. Page keys are worked out
 * from the page number in the response, because the request itself carries no page. If the billing
 * query does not return OK with a details list, the callback is never called and that page never
 * arrives.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.nordabex.velvetor.iap.BillingManager;
import com.nordabex.velvetor.model.IAPItem;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IAPItemListDataSource extends BasePageKeyedDataSource<Long,IAPItem> {

    IAPItemListDataSource(Context context) {
        super(context);
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull final LoadInitialCallback<Long, IAPItem> callback) {
        Client.getInstance().getAppStoreItemsList(new NetworkCallback<ListResponse<IAPItem>>() {
            @Override
            public void onSuccess(final ListResponse<IAPItem> result) {
                // The previous key is one below the response page, held at 1: page 1 gives 1, page
                // 4 gives 3.
                long prevPage = result.getPage();
                prevPage = (prevPage == 1) ? 1 : prevPage - 1;
                // The next key is page plus one, with no check against the page count here;
                // loadAfter performs that check.
                long nextPage = result.getPage() + 1;
                List<IAPItem> items =  result.getItems();
                List<String> items_sku = skuListFromIAPItems(items);
                // prevPage is reassigned above, so the lambda needs this final copy to capture it.
                final long finalPrevPage = prevPage;
                BillingManager.getInstance(getContext()).queryIAPListAsync(items_sku, (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        List<IAPItem> itemsWithPrice = combineStorePrices(skuDetailsList, items);
                        // Sorting happens only when there are at least two priced items.
                        callback.onResult((itemsWithPrice.size()>1) ? orderListByPrice(itemsWithPrice) : itemsWithPrice,
                                finalPrevPage,
                                (nextPage) );
                    }
                });
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<Long> params, @NonNull final LoadCallback<Long, IAPItem> callback) {
        Client.getInstance().getAppStoreItemsList(new NetworkCallback<ListResponse<IAPItem>>() {
            @Override
            public void onSuccess(final ListResponse<IAPItem> result) {
                long prevPage = result.getPage();
                prevPage = (prevPage == 1) ? 1 : prevPage - 1;
                // Responses on page 1 or 2 give a previous page of at most 1, so nothing is
                // delivered. Page 3 delivers its items with key 2.
                if(prevPage > 1 ) {
                    List<IAPItem> items =  result.getItems();
                    List<String> items_sku = skuListFromIAPItems(items);
                    final long finalPrevPage = prevPage;
                    BillingManager.getInstance(getContext()).queryIAPListAsync(items_sku, (billingResult, skuDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            List<IAPItem> itemsWithPrice = combineStorePrices(skuDetailsList, items);
                            callback.onResult((itemsWithPrice.size()>1) ? orderListByPrice(itemsWithPrice) : itemsWithPrice,(finalPrevPage > 1) ? finalPrevPage : null);
                        }
                    });
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadAfter(@NonNull final LoadParams<Long> params, @NonNull final LoadCallback<Long, IAPItem> callback) {
        Client.getInstance().getAppStoreItemsList(new NetworkCallback<ListResponse<IAPItem>>() {
            @Override
            public void onSuccess(final ListResponse<IAPItem> result) {
                long pageCount = result.getPageCount();
                // params.key is the requested page. At or past the page count it returns without
                // calling the callback, so key 3 with 3 pages ends loading.
                if(params.key >= pageCount){
                    return;
                }
                // The next key comes from the page in the response, not from params.key.
                long nextPage = result.getPage() + 1;
                List<IAPItem> items =  result.getItems();
                List<String> items_sku = skuListFromIAPItems(items);
                BillingManager.getInstance(getContext()).queryIAPListAsync(items_sku, (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        List<IAPItem> itemsWithPrice = combineStorePrices(skuDetailsList, items);
                        callback.onResult((itemsWithPrice.size()>1) ? orderListByPrice(itemsWithPrice) : itemsWithPrice,(nextPage) );
                    }
                });
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    /**
     * Ids are listed in the same order as the items.
     */
    private List<String> skuListFromIAPItems(List<IAPItem> items) {
        List<String> items_sku = new ArrayList<>(items.size());
        for (final IAPItem item : items) {
            items_sku.add(item.getId());
        }
        return items_sku;
    }

    /**
     * The output follows the store's order and drops unmatched items. For items A, B, C with
     * details for C and A, the result is C, A without B. Matched items are changed in place with
     * the store price and SKU details, and an id matching two details is added twice.
     */
    private List<IAPItem> combineStorePrices(List<SkuDetails> skuDetailList, List<IAPItem> items) {
        List<IAPItem> combined = new ArrayList<>(items.size());
        for (SkuDetails skuItem : skuDetailList) {
            for (IAPItem item : items) {
                if( item.getId().equals(skuItem.getSku())){
                    item.price = skuItem.getPrice();
                    item.setSkuAssociated(skuItem);
                    combined.add(item);
                }
            }
        }
        return combined;
    }

    /**
     * Sorts the given list in place by credits, in ascending order, and returns that same list.
     */
    private List<IAPItem> orderListByPrice(List<IAPItem> items) {
        Collections.sort(items, new Comparator<IAPItem>() {
            @Override
            public int compare(IAPItem item1, IAPItem item2)
            {
                return item1.credits.compareTo(item2.credits);
            }
        });
        return items;
    }
}
