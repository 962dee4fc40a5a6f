/*
 * Loads the gallery images of one ad and keeps them as LiveData. Only the first init call starts a
 * request; later calls return early even with another ad id, so the view model stays tied to the
 * first ad. getGalleryImages returns null until init has run.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.model.XTImageGallery;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.List;

public class AdGalleryImageViewModel extends AndroidViewModel {

    private LiveData<List<XTImageGallery>> adGalleryImages;

    public AdGalleryImageViewModel(Application application) {
        super(application);
    }

    public void init(long adId) {
        if (adGalleryImages != null) {
            return;
        }

        MutableLiveData<List<XTImageGallery>> data = new MutableLiveData<>();

        Client.getInstance().getGalleryImagesByIdAd(adId, new NetworkCallback<ListResponse<XTImageGallery>>() {

            @Override
            public void onSuccess(ListResponse<XTImageGallery> images) {
                // Only the item list of the response is kept.
                data.setValue(images.getItems());
            }

            @Override
            public void onFailure(NetworkError err) {
                // Failure publishes null, which observers cannot tell apart from a response with
                // no list.
                data.setValue(null);
            }
        });

        this.adGalleryImages = data;
    }

    public LiveData<List<XTImageGallery>> getGalleryImages() {
        return adGalleryImages;
    }
}
