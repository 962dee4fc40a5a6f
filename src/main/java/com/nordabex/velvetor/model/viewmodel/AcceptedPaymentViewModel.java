/*
 * Holds a paged list of payment methods for the UI and lets callers reload it. init() builds the
 * factory and the LiveData list. It must run before getItems(), which returns null until then, and
 * before refresh(), which reads the factory.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.nordabex.velvetor.model.PaymentMethod;
import com.nordabex.velvetor.model.datasource.AcceptedPaymentDataSourceFactory;

public class AcceptedPaymentViewModel extends AndroidViewModel {

    private LiveData<PagedList<PaymentMethod>> paymentMethods;
    private AcceptedPaymentDataSourceFactory factory;


    public AcceptedPaymentViewModel(Application application) {
        super(application);
    }

    public void init() {
        factory = new AcceptedPaymentDataSourceFactory();
        // Pages of 99 items with placeholders enabled.
        PagedList.Config config = new PagedList.Config.Builder().setPageSize(99).setEnablePlaceholders(true).build();
        paymentMethods = new LivePagedListBuilder<>(factory, config).build();
    }

    public LiveData<PagedList<PaymentMethod>> getItems() {
        return paymentMethods;
    }

    public void refresh() {
        // getValue stays null until Paging has created a source and the posted value has been
        // delivered. A refresh before that does nothing.
        if (factory.getMutableLiveData() != null && factory.getMutableLiveData().getValue() != null) {
            factory.getMutableLiveData().getValue().invalidate();
        }
    }
}
