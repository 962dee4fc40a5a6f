package com.nordabex.velvetor.model.datasource;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.CategoriesCallback;
import com.nordabex.velvetor.model.XTCategory;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.utils.EssentialItems;

import java.util.List;

/**
 * Lists the categories for one ad type in a single load. There is no paging beyond that first
 * result.
 */
public class CategoriesDataSource extends BasePageKeyedDataSource<String, XTCategory> {
    private final AdType mAdType;
    /**
     * Static, so every instance shares the last callback passed to setListener. It is null while
     * no category list is shown, and then no loading outcome is reported.
     */
    static FinishedLoadingCallback listener;

    public String  prev;
    public String  next;

    public static void setListener(FinishedLoadingCallback callback){
        listener = callback;
    }

    CategoriesDataSource(Context context, AdType adType) {
        super(context);

        // Init DataSource
        mAdType = adType;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<String> params, @NonNull final LoadInitialCallback<String, XTCategory> callback) {
            EssentialItems.INSTANCE.getAllCategories(mAdType,new CategoriesCallback() {
            @Override
            public void onListRequired(List<XTCategory> categories) {
                // Both page keys are null, so the paging library never calls loadBefore or
                // loadAfter. Those two methods can stay empty.
                callback.onResult(categories,null,null);
                // An empty list is still delivered to the paging callback first. After that the
                // listener, if one is set, reports the empty state.
                if (listener == null)
                    return;
                if(categories.size() == 0){
                    listener.onFinishedLoadingWithoutResult();
                }else
                    listener.onFinishedLoading();
            }
        },false);
    }

    @Override
    public void loadBefore(@NonNull LoadParams<String> params, @NonNull LoadCallback<String, XTCategory> callback) {

    }

    @Override
    public void loadAfter(@NonNull LoadParams<String> params, @NonNull LoadCallback<String, XTCategory> callback) {

    }
}
