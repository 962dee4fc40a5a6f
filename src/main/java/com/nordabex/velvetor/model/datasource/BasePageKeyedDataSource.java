/*
 * Common base for the app's page-keyed sources. It holds the application context, a static
 * FinishedLoadingCallback shared by subclasses that don't declare their own, and a failure handler
 * that shows a toast on the main thread. Its loadInitial only notifies the listener, and it runs
 * only for subclasses that call super.
 */
package com.nordabex.velvetor.model.datasource;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

public abstract class BasePageKeyedDataSource<K, V> extends PageKeyedDataSource<K, V> {

    private final Context mContext;

    public BasePageKeyedDataSource(@NonNull Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * Must be set before any source calls the base loadInitial, which uses it with no null check.
     */
    static FinishedLoadingCallback listener;
    public static void setListener(FinishedLoadingCallback listener) {
        BasePageKeyedDataSource.listener = listener;
    }

    Context getContext() {
        return mContext;
    }

    void handleFailure(@NonNull NetworkError err) {
        // Posting to the main looper lets this be called from any thread, since a Toast must be
        // shown from a thread with a Looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (err.getInternalCode() != 401) { //check if it is not UNAUTHORIZED
                    // Any code other than 401, 1007 and 100 shows a toast: the offline message
                    // when there is no connection, otherwise a generic error.
                    if (err.getInternalCode() == 1007 || err.getInternalCode() == 100) {
                        //no toast for these error codes
                    } else {
                        if (!ConnectionUtils.getInstance().hasConnection()) {
                            Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.generic_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void loadInitial(@NonNull PageKeyedDataSource.LoadInitialParams<K> params, @NonNull PageKeyedDataSource.LoadInitialCallback<K, V> callback) {
        listener.onFinishedLoading();
    }
}
