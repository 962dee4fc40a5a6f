/*
 * Loads one GdoItem by item id and campaign id and exposes it as LiveData. init stores both ids
 * and triggers the first load. refresh repeats the same request with the stored ids, so it can be
 * called again at any time to reload. On failure, a long toast with the no_internet string is
 * shown and null is published.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.big_player.model.GdoItem;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import javax.annotation.Nonnull;

public class GdoItemViewModel extends AndroidViewModel {

    private final MutableLiveData<GdoItem> item = new MutableLiveData<>();
    /**
     * Both ids stay 0 until init sets them, so a refresh before init asks for ids 0.
     */
    private long id;
    private long idCampaign;

    public GdoItemViewModel(@Nonnull Application application) {
        super(application);
    }

    public void init(long id, long idCampaign) {

        this.id = id;
        this.idCampaign = idCampaign;

        refresh();
    }

    public LiveData<GdoItem> getItem() {
        return item;
    }

    public void refresh() {

        // The campaign id is passed first, then the item id.
        Client.getInstance().getGdoItem(idCampaign, id, new NetworkCallback<GdoItem>() {
                    @Override
                    public void onSuccess(GdoItem result) {
                        // Each response replaces the previous item. With overlapping refreshes,
                        // whichever answer arrives last wins.
                        item.setValue(result);
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        // The application context lets the toast show without an activity. The
                        // message is the same whatever the error.
                        Toast.makeText(
                                VelveTorApplication.getAppContext(),
                                VelveTorApplication.getAppContext().getResources().getString(R.string.no_internet),
                                Toast.LENGTH_LONG).
                                show();
                        // Publishing null tells observers the load failed.
                        item.setValue(null);
                    }
                }
        );
    }
}
