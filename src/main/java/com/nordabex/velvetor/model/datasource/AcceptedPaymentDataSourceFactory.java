/*
 * Creates a fresh AcceptedPaymentDataSource each time Paging asks for one. It publishes each
 * source through LiveData so observers can reach the current one, for example to invalidate it.
 */
package com.nordabex.velvetor.model.datasource;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.nordabex.velvetor.model.PaymentMethod;

public class AcceptedPaymentDataSourceFactory extends DataSource.Factory<String, PaymentMethod> {

    private final MutableLiveData<AcceptedPaymentDataSource> mutableLiveData = new MutableLiveData<>();

    @NonNull
    @Override
    public DataSource<String, PaymentMethod> create() {
        AcceptedPaymentDataSource dataSource = new AcceptedPaymentDataSource();
        // postValue delivers the value later on the main thread, so this works from Paging's
        // background thread.
        mutableLiveData.postValue(dataSource);
        return dataSource;
    }

    @NonNull
    public MutableLiveData<AcceptedPaymentDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
