/*
 * Shows a full-screen dialog for choosing which payment methods are accepted, and hands the chosen
 * set back to a listener. Before showing it, the caller creates it with newInstance and then calls
 * setPreviouslyAcceptedPayments and setCallback. onViewCreated builds the adapter and marks the
 * earlier choices as selected in the adapter's paymentsMap. onActivityCreated then observes the
 * view model and passes each list it emits to the adapter. paymentsMap is the shared selection
 * state: createList fills it, the reset button clears it, and submit reads the selection back
 * through the adapter.
 */
package com.nordabex.velvetor.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.VelvetorLinearLayoutManager;
import com.nordabex.velvetor.model.PaymentMethod;
import com.nordabex.velvetor.model.viewmodel.AcceptedPaymentViewModel;
import com.nordabex.velvetor.ui.ListAcceptedPaymentsCallback;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.list.AcceptedPaymentsRecyclerAdapter;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

import java.util.List;

public class AcceptedPaymentsFragment extends DialogFragment implements BaseRecyclerAdapterCallback<PaymentMethod>, FinishedLoadingCallback {

    public final static String TAG = "com.nordabex.velvetor.ui.profile.AcceptedPaymentsFragment";
    /**
     * Scoped to this fragment through ViewModelProviders.of(this), so it is created in
     * onActivityCreated and survives configuration changes of the dialog.
     */
    private AcceptedPaymentViewModel viewModel;

    XTAppCompatImageView closeButton;
    AppCompatButton mSubmit;
    AppCompatTextView unselectAll;
    VelvetorLoadingRecyclerView mRecyclerView;
    AcceptedPaymentsRecyclerAdapter mRecyclerAdapter;

    /**
     * Must be set before the view is created, because createList iterates it while building the
     * adapter.
     */
    private List<PaymentMethod> previouslyAcceptedPayments;
    ListAcceptedPaymentsCallback callback;

    /**
     * Must be set before the user can tap submit, because the submit handler calls it directly.
     */
    public void setCallback(ListAcceptedPaymentsCallback callback){
        this.callback = callback;
    }

    /**
     * The arguments bundle stays empty; the earlier selection and the callback arrive through
     * setters instead.
     */
    public static AcceptedPaymentsFragment newInstance() {
        Bundle args = new Bundle();
        AcceptedPaymentsFragment p = new AcceptedPaymentsFragment();
        p.setArguments(args);
        return p;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(AcceptedPaymentViewModel.class);
        viewModel.init();

        // The fragment itself is the lifecycle owner, so this observer stays registered until the
        // fragment is destroyed, not just its view.
        viewModel.getItems().observe(this, new Observer<List<PaymentMethod>>() {
            @Override
            public void onChanged(List<PaymentMethod> paymentMethods) {
                // Stops the refresh spinner when a pull-to-refresh produced this emission.
                if(mRecyclerView.isRefreshing()){
                    mRecyclerView.setRefreshing(false);
                }
                // Restores full opacity in case the list was dimmed while loading.
                mRecyclerView.getListView().setAlpha(1.0f);
                // update the items shown in RecyclerView
                mRecyclerAdapter.addItems(paymentMethods);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_profile_accepted_payments_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (VelvetorLoadingRecyclerView) view.findViewById(R.id.accepted_payments_recycler);
        mSubmit = (AppCompatButton)view.findViewById(R.id.accepted_payments_send);
        unselectAll = view.findViewById(R.id.accepted_payments_button_reset);
        closeButton = view.findViewById(R.id.accepted_payments_back);

        // Reloads through the view model, although createList later turns the refresh gesture off.
        mRecyclerView.setOnRefreshListener(() -> {
            viewModel.refresh();
        });

        mRecyclerView.setLayoutManager(new VelvetorLinearLayoutManager(getActivity()));

        //setup of the recycler:
        final DividerItemDecoration decoration = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        // The divider drawable is resolved with the application's resources and theme rather than
        // the dialog's.
        decoration.setDrawable(ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.divider_1dp, VelveTorApplication.getAppContext().getTheme()));
        // Runs after mRecyclerView is looked up, since createList attaches the decoration and
        // adapter to it.
        createList(decoration);

        mSubmit.setOnClickListener(v -> {
          // hand the selected payment methods back to the caller
          callback.onApplyAcceptedPayments(mRecyclerAdapter.getSelectedPaymentMethods());
          dismiss();
        });

        unselectAll.setOnClickListener(v -> {
            // Emptying the map deselects every method, and notifyDataSetChanged rebinds all rows
            // so their selected state redraws.
            mRecyclerAdapter.paymentsMap.clear();
            mRecyclerAdapter.notifyDataSetChanged();
        });

        closeButton.setOnClickListener(v -> {
            dismiss();
        });


    }

    @Override
    public int getTheme() {
        // Applies the full-screen dialog style instead of the default dialog window.
        return R.style.FullScreenDialog;
    }

    private void createList(DividerItemDecoration decoration){
        mRecyclerAdapter = new AcceptedPaymentsRecyclerAdapter();
        mRecyclerAdapter.setItemClickListener(this);

        // Each earlier accepted method maps to true, so its row starts out selected.
        for(PaymentMethod method : previouslyAcceptedPayments){
            mRecyclerAdapter.paymentsMap.put(method, true);
        }

        mRecyclerView.addItemDecoration(decoration);
        // Turns pull-to-refresh off, so the list only changes when the view model emits.
        mRecyclerView.setRefreshLayoutEnabled(false);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    void setPreviouslyAcceptedPayments(List<PaymentMethod> paymentMethods){
        previouslyAcceptedPayments = paymentMethods;
    }

    @Override
    public void onClickItem(int position, PaymentMethod item, View view) {

    }

    @Override
    public void onClickInnerViewItem(int position, PaymentMethod item, View view) {

    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onFinishLoadingWithError() {

    }

    @Override
    public void onFinishedLoadingWithoutResult() {

    }
}
