/*
 * Loads the user's chats page by page from the network client and hands each page to the paging
 * library with the page numbers before and after it. Those numbers come from the page the server
 * reports in each response, not from a local count, and every failure goes to the base class's
 * handleFailure.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.model.XTChat;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

/**
 * Pages chats by page number, and the key is a page index. The first request takes no key; a
 * later page is requested by its key.
 */
public class ChatListDataSource extends BasePageKeyedDataSource<Long, XTChat> {

    ChatListDataSource(Context context) {
        super(context);
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull final LoadInitialCallback<Long, XTChat> callback) {
        Client.getInstance().getChats(null, new NetworkCallback<ListResponse<XTChat>>() {
            @Override
            public void onSuccess(ListResponse<XTChat> result) {
                // Keys are worked out from the returned page: page 1 gives previous 1 and next 2,
                // and page 4 gives previous 3 and next 5, so the previous key never drops below 1.
                long page = result.getPage();
                long prev_page = page == 1 ? 1:(page - 1);
                long next_page = page + 1;
                callback.onResult(result.getItems(), prev_page, next_page);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<Long> params, @NonNull final LoadCallback<Long, XTChat> callback) {
        Client.getInstance().getChats(null, new NetworkCallback<ListResponse<XTChat>>() {
            @Override
            public void onSuccess(ListResponse<XTChat> result) {
                long page = result.getPage();
                long prev_page = page == 1 ? 1:(page - 1);

                if(prev_page > 1)
                    callback.onResult(result.getItems(),prev_page);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }

    @Override
    public void loadAfter(@NonNull final LoadParams<Long> params, @NonNull final LoadCallback<Long, XTChat> callback) {
        // Unlike the other two loads, this one requests the page named by the key the paging
        // library passes in.
        Client.getInstance().getChats(params.key, new NetworkCallback<ListResponse<XTChat>>() {
            @Override
            public void onSuccess(ListResponse<XTChat> result) {
                long totalPageCount = result.getPageCount();
                // Stops once the requested key is past the server's page count. For example, key 6
                // of 5 pages returns without calling the callback.
                if (params.key > totalPageCount)
                    return;

                // The next key follows from the page the server actually returned, so asking for
                // key 3 and getting page 3 back yields key 4 for the following call.
                long page = result.getPage();
                long next_page = page + 1;
                callback.onResult(result.getItems(), next_page);
            }

            @Override
            public void onFailure(NetworkError err) {
                handleFailure(err);
            }
        });
    }
}
