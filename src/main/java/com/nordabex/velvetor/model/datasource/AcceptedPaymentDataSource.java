/*
 * Loads the full list of accepted payment methods in one request and hands it to the Paging
 * library as a single page with no neighbouring keys. It keeps its own static
 * FinishedLoadingCallback, separate from the one in BasePageKeyedDataSource, and signals it only
 * when the list comes back empty or the request fails. No error toast is shown here.
 */
package com.nordabex.velvetor.model.datasource;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.PaymentMethod;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;

import java.util.List;

public class AcceptedPaymentDataSource extends BasePageKeyedDataSource<String, PaymentMethod> {

    public String prev;
    public String next;

    /**
     * Static, so one listener is shared by every instance. It hides the base class field of the
     * same name, so BasePageKeyedDataSource.setListener does not reach it.
     */
    static FinishedLoadingCallback listener;
    public static void setListener(FinishedLoadingCallback listener) {
        AcceptedPaymentDataSource.listener = listener;
    }

    AcceptedPaymentDataSource() {
        // application context is safe here
        super(VelveTorApplication.getAppContext());
    }

    /**
     * Paging does not call this, because loadInitial passes null as the next key.
     */
    @Override
    public void loadAfter(@NonNull PageKeyedDataSource.LoadParams<String> params, @NonNull PageKeyedDataSource.LoadCallback<String, PaymentMethod> callback) {

    }

    /**
     * Paging does not call this either, since loadInitial also passes null as the previous key.
     */
    @Override
    public void loadBefore(@NonNull PageKeyedDataSource.LoadParams<String> params, @NonNull PageKeyedDataSource.LoadCallback<String, PaymentMethod> callback) {

    }

    @Override
    public void loadInitial(@NonNull PageKeyedDataSource.LoadInitialParams<String> params, @NonNull final PageKeyedDataSource.LoadInitialCallback<String, PaymentMethod> callback) {
        Client.getInstance().getAllPaymentMethods(new NetworkCallback<ListResponse<PaymentMethod>>() {
            @Override
            public void onSuccess(@NonNull ListResponse<PaymentMethod> result) {
                List<PaymentMethod> objectList = result.getItems();

                // Null before and after keys make this the only page. The list is delivered before
                // the listener fires.
                callback.onResult(objectList, null, null);
                if (objectList.isEmpty()) {
                    if (AcceptedPaymentDataSource.listener != null) {
                        AcceptedPaymentDataSource.listener.onFinishedLoadingWithoutResult();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull NetworkError err) {
                if (AcceptedPaymentDataSource.listener != null) {
                    AcceptedPaymentDataSource.listener.onFinishedLoadingWithoutResult();
                }
            }
        });

    }
}
