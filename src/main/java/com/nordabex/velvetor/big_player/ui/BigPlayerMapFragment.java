/*
 * Shows the points of sale of one campaign on a map inside a GdoActivity. In onCreate the fragment
 * covers the screen with the activity's loading dialog. Once its view exists, it asks Client for
 * the campaign's PDV list and hands the items, with the theme's map styles, to GdoMapManager,
 * whose completion callback calls disableLoading. On a network failure it shows a snackbar and
 * gives the loading dialog a refresh listener that repeats the same request with the same
 * callback.
 */
package com.nordabex.velvetor.big_player.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.big_player.GdoMapManager;
import com.nordabex.velvetor.big_player.model.PDV;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.GdoLoadingDialog;

import java.util.ArrayList;

public class BigPlayerMapFragment extends GdoFragment {

    private View mainView;

    private static final String ARG_CAMPAIGN = "campaign";

    /**
     * Per instance, read from the fragment arguments so a recreated fragment keeps its campaign.
     */
    private long mCampaign;

    /**
     * Factory to use instead of the constructor; onCreate reads the id back from the arguments,
     * and without arguments mCampaign stays 0.
     */
    public static BigPlayerMapFragment newInstance(long campaign) {
        BigPlayerMapFragment fragment = new BigPlayerMapFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_CAMPAIGN, campaign);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCampaign = getArguments().getLong(ARG_CAMPAIGN);
        }
        // getActivity() instanceof GdoActivity is false when the fragment is detached or hosted
        // elsewhere, so the loading calls are then skipped.
        if (getActivity() instanceof GdoActivity) {
            ((GdoActivity) getActivity()).enableLoading();
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.big_player_map_fragment, container, false);
        return mainView;
    }


    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request runs every time the view is created, so a recreated view loads the list
        // again.
        Client.getInstance().getPdvList(mCampaign, networkCallback);
    }


    final NetworkCallback<ListResponse<PDV>> networkCallback = new NetworkCallback<ListResponse<PDV>>() {
        @Override
        public void onSuccess(ListResponse<PDV> response) {
            // mapStyles stays null when the host is not a GdoActivity.
            ArrayList mapStyles = null;
            if (getActivity() instanceof GdoActivity) {
                mapStyles = ((GdoActivity) getActivity()).getGdoThemeManager().getThemeForMap();
            }
            GdoMapManager.getInstance(response.getItems(), getChildFragmentManager(), R.id.big_player_map, mapStyles, new GdoMapManager.OnMapReadyListener() {
                @Override
                public void onMapCompleted() {
                    if (getActivity() instanceof GdoActivity) {
                        ((GdoActivity) getActivity()).disableLoading();
                    }

                }
            });
        }

        @Override
        public void onFailure(NetworkError error) {
            Snackbar.make(mainView, R.string.generic_error, Snackbar.LENGTH_SHORT).show();
            // The refresh listener re-sends the request with this same callback, so a retry that
            // fails again lands back here.
            if (getActivity() instanceof GdoActivity) {
                ((GdoActivity) getActivity()).enableLoadingRefresh(new GdoLoadingDialog.RequestRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (networkCallback != null) {
                            Client.getInstance().getPdvList(mCampaign, networkCallback);
                        }
                    }
                });
            }

        }
    };
}
