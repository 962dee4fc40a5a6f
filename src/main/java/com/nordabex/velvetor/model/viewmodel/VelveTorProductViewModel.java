/*
 * Loads one product, identified by a code, through Client into a single LiveData. init stores the
 * code and fetches it, and refresh fetches again with the stored code.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.VelveTorProduct;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class VelveTorProductViewModel extends AndroidViewModel {

    /**
     * Null until init runs, so refresh before init throws when it reads the code string.
     */
    private VelveTorProduct.Code mCode;
    private final MutableLiveData<VelveTorProduct> mLiveData = new MutableLiveData<>();

    public VelveTorProductViewModel(Application application) {
        super(application);
    }

    public void init(VelveTorProduct.Code code){
        mCode = code;
        refresh();
    }

    public LiveData<VelveTorProduct> getData(){
        return mLiveData;
    }

    /**
     * The request takes the string from mCode.getCode(), not the enum-like object itself. Each
     * call writes into the same LiveData, so existing observers see the reloaded product.
     */
    public void refresh(){
        Client.getInstance().getVelveTorStoreProduct(mCode.getCode(), new NetworkCallback<VelveTorProduct>(){
            @Override
            public void onSuccess(VelveTorProduct product) {
                mLiveData.setValue(product);
            }
            @Override
            public void onFailure(NetworkError err) {
                // Failure clears the value to null, replacing any product loaded earlier.
                mLiveData.setValue(null);
            }
        });
    }
}
