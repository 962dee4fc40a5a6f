/*
 * Shows a full-screen confirmation dialog for accepting the deal proposal carried by an XTAction
 * in the fragment arguments. newInstance stores the action, onCreateView reads it back and wires
 * the confirm and close buttons, and onViewCreated picks the toolbar title from the action's type.
 * Confirming starts the main activity's loading state and sends the acceptance through Client.
 * When the reply arrives, loading stops, a toast shows the outcome, and the dialog is dismissed if
 * still attached, with the optional navigation callback asked to refresh. The callback is held
 * only in a field, so the host must set it again on any new instance, such as one the system
 * recreates.
 */
package com.nordabex.velvetor.ui.activity.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.NavigationCallback;

public class ConfirmAcceptOfferDialogFragment extends DialogFragment {

    private static final String TAG = "ConfirmAcceptOfferDialogFragment";
    /**
     * Bundle key under which newInstance stores the action and onCreateView reads it back.
     */
    private static final String ACTION_KEY = "__action";
    private XTAction mAction;
    /**
     * Optional and not kept in the arguments; each use checks it for null first.
     */
    private NavigationCallback mNavigationCallback;

    public ConfirmAcceptOfferDialogFragment() {
    }

    public void setNavigationCallback(NavigationCallback navigationCallback) {
        mNavigationCallback = navigationCallback;
    }

    /**
     * The action goes into the arguments Bundle rather than a field, so a fragment the system
     * recreates still has it; the action must therefore be Parcelable.
     */
    public static ConfirmAcceptOfferDialogFragment newInstance(XTAction action) {
        ConfirmAcceptOfferDialogFragment fragment = new ConfirmAcceptOfferDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ACTION_KEY, action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirm_accept_offer_fragment, container, false);

        Bundle args = this.getArguments();
        // Read here because onViewCreated runs right after onCreateView and switches on
        // mAction.type; the fragment must have been built through newInstance, since without
        // arguments args is null.
        mAction = args.getParcelable(ACTION_KEY);

        Button confirmOfferButton = view.findViewById(R.id.confirm_offer_send);
        confirmOfferButton.setOnClickListener(
                v -> confirmOffer());

        view.findViewById(R.id.confirm_offer_close).setOnClickListener(
                v -> dismiss());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String toolbarTitle = "";
        // Any type other than these three proposal kinds leaves the title empty.
        switch (mAction.type) {
            case ActionType_Proposta_Baratto:
                toolbarTitle = VelveTorApplication.getAppContext().getString(R.string.accept_barter);
                break;
            case ActionType_Proposta_Acquisto:
                toolbarTitle = VelveTorApplication.getAppContext().getString(R.string.accept_offer);
                break;
            case ActionType_Proposta_Noleggio:
                toolbarTitle = VelveTorApplication.getAppContext().getString(R.string.accept_rent);
                break;
        }
        ((TextView)view.findViewById(R.id.toolbar_title)).setText(toolbarTitle);
    }

    private void confirmOffer(){
        // The loading indicator lives on the last displayed activity, which is cast to
        // MainActivity, so this dialog assumes it is shown over MainActivity.
        MainActivity mainActivity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
        mainActivity.startLoading(getLifecycle(), BaseActivity.LoadingCaller.ACCEPT_OFFER);
        // true is passed as the accept flag.
        Client.getInstance().acceptRefuseOffer(mAction, true,
                new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Looked up again because the displayed activity may have changed while
                        // the request was in flight.
                        MainActivity mainActivity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
                        mainActivity.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.ACCEPT_OFFER);
                        Toast.makeText(VelveTorApplication.getAppContext(),
                                                   VelveTorApplication.getAppContext().getText(R.string.accepted_offer),
                                                   Toast.LENGTH_SHORT).show();

                        // A dialog that left its screen meanwhile has no fragment manager to be dismissed with.
                        if (isAdded()) {
                            dismiss();
                        }
                        // Lets the host refresh after a successful acceptance; skipped when no
                        // callback was set.
                        if (mNavigationCallback != null) {
                            mNavigationCallback.haveToRefresh();
                        }
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        MainActivity mainActivity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
                        mainActivity.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.ACCEPT_OFFER);
                        // Internal code 4006 is handled like success apart from the message:
                        // refresh, a toast with the matched error text, then dismissal. Any other
                        // error only shows the toast and leaves the dialog open, so the user can
                        // confirm again or close it.
                        if (err.getInternalCode() == 4006) {
                            if (mNavigationCallback != null) {
                                mNavigationCallback.haveToRefresh();
                            }
                            Toast.makeText(VelveTorApplication.getAppContext(),
                                           Client.matchError(VelveTorApplication.getAppContext(), err),
                                           Toast.LENGTH_SHORT).show();
                            if (isAdded()) {
                                dismiss();
                            }
                        } else {
                            Toast.makeText(VelveTorApplication.getAppContext(),
                                           Client.matchError(VelveTorApplication.getAppContext(), err),
                                           Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

}
