/*
 * Loads one promotion by id through Client and publishes it in a LiveData that lives as long as
 * the view model. init stores the id and fetches it, and refresh fetches it again with the stored
 * id, always writing into the same LiveData so existing observers keep receiving updates.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.Promotion;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

public class PromotionViewModel extends AndroidViewModel {

    /**
     * Defaults to 0 until init runs, so a refresh before init requests id 0.
     */
    private long mPromotionId;
    private final MutableLiveData<Promotion> promotion = new MutableLiveData<>();

    public PromotionViewModel(Application application) {
        super(application);
    }

    public void init(long promotionId){
        mPromotionId = promotionId;
        refresh();
    }

    public LiveData<Promotion> getPromotion() {
        return promotion;
    }

    /**
     * Each call issues a new request. Overlapping requests each write their result when they
     * finish, so the last one to complete decides the value.
     */
    public void refresh(){
        Client.getInstance().getPromotionById(mPromotionId, new NetworkCallback<Promotion>(){
            @Override
            public void onSuccess(Promotion result) {
                promotion.setValue(result);
            }

            @Override
            public void onFailure(NetworkError err) {
                // A failure clears the value to null, replacing any promotion loaded earlier.
                promotion.setValue(null);
            }
        });
    }
}
