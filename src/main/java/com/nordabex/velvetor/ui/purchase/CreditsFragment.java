/*
 * Full-screen dialog showing the user's credit balance, a list of purchasable credit packs and a
 * paged history of credit movements. onViewCreated creates the views and adapters, and
 * onActivityCreated, which runs after it, attaches three view models whose LiveData observers push
 * data into those adapters and the balance view. Tapping a pack's price starts a BillingManager
 * purchase flow. The fragment also listens to BillingManager from onCreate until onDestroyView,
 * and each consumed purchase either dismisses the dialog, when newInstance was given true, or
 * reloads the balance by calling init on its view model again.
 */
package com.nordabex.velvetor.ui.purchase;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.iap.BillingManager;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.model.IAPItem;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTCreditSummary;
import com.nordabex.velvetor.model.viewmodel.AvailableCreditsViewModel;
import com.nordabex.velvetor.model.viewmodel.CreditSummaryListViewModel;
import com.nordabex.velvetor.model.viewmodel.IAPItemListViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.profile.CreditSummaryListRecyclerAdapter;
import com.nordabex.velvetor.ui.profile.IAPItemListRecyclerAdapter;
import com.nordabex.velvetor.utils.Utils;
import com.nordabex.velvetor.utils.XTAppCompatImageView;
import com.nordabex.velvetor.utils.XTImageView;

/**
 * Acts both as the click callback for credit-pack rows and as a billing listener for consumed
 * purchases.
 */
public class CreditsFragment extends DialogFragment implements BaseRecyclerAdapterCallback<IAPItem>, BillingManager.BillingUpdatesListener {

    private XTImageView backArrow;
    private VelvetorLoadingRecyclerView mCreditSummaryRecyclerView;
    private RecyclerView mBuyCreditRecyclerView;
    private IAPItemListRecyclerAdapter mIAPItemRecyclerAdapter;
    private CreditSummaryListRecyclerAdapter mCreditSummaryRecyclerAdapter;

    private LoaderTextView mAvailableCredits;

    private IAPItemListViewModel mIAPItemListViewModel;
    private CreditSummaryListViewModel mCreditSummaryListViewModel;
    private AvailableCreditsViewModel availableCreditsViewModel;

    /**
     * Set from the arguments in onCreate; when true, any purchase-consumed event closes the dialog
     * instead of refreshing the balance.
     */
    private boolean shouldDismissOnPurchase;

    private static final String SHOULD_DISMISS_ON_PURCHASE_KEY = "__dismiss_on_purchase";

    public static CreditsFragment newInstance(boolean shouldDismissOnPurchase) {
        CreditsFragment fragment = new CreditsFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOULD_DISMISS_ON_PURCHASE_KEY, shouldDismissOnPurchase);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects creation through newInstance; without arguments getArguments returns null and
        // this line throws.
        shouldDismissOnPurchase = getArguments().getBoolean(SHOULD_DISMISS_ON_PURCHASE_KEY);

        // Registration here is matched by removeListener in onDestroyView.
        BillingManager.getInstance(CreditsFragment.this.getContext()).addListener(CreditsFragment.this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window animation is set on the dialog directly, while getTheme returns the same
        // style for the dialog's theme.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogFullScreenWithXAnimation;
        return dialog;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ViewModelProviders.of(this) scopes each view model to this fragment, and init is called
        // on every onActivityCreated.
        mIAPItemListViewModel = ViewModelProviders.of(this).get(IAPItemListViewModel.class);

        mIAPItemListViewModel.init();

        // The observer uses the pack adapter, which onViewCreated has already created because it
        // runs before onActivityCreated.
        mIAPItemListViewModel.getItems().observe(this, iapItemList -> mIAPItemRecyclerAdapter.addItems(iapItemList));

        mCreditSummaryListViewModel = ViewModelProviders.of(this).get(CreditSummaryListViewModel.class);

        mCreditSummaryListViewModel.init();

        mCreditSummaryListViewModel.getItems().observe(this, new Observer<PagedList<XTCreditSummary>>() {
            @Override
            public void onChanged(PagedList<XTCreditSummary> creditSummaries) {
                // Any refresh indicator still showing is turned off before the new page list is
                // handed to the adapter.
                if (mCreditSummaryRecyclerView.isRefreshing()) {
                    mCreditSummaryRecyclerView.setRefreshing(false);
                }

                mCreditSummaryRecyclerAdapter.addItems(creditSummaries);
            }
        });

        availableCreditsViewModel = ViewModelProviders.of(this).get(AvailableCreditsViewModel.class);
        availableCreditsViewModel.init();
        availableCreditsViewModel.getAvailableCredits().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer availableCredits) {
                // Null values are skipped, leaving the balance view as it was.
                if (availableCredits != null) {
                    bindAvailableCredits(availableCredits);
                }
            }
        });
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.credits_fragment, viewGroup, false);
    }

    public void onViewCreated(View v, Bundle bundle) {
        super.onViewCreated(v, bundle);

        final RelativeLayout toolbar = v.findViewById(R.id.credits_toolbar);

        backArrow = v.findViewById(R.id.credits_backarrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreditsFragment.this.dismiss();
            }
        });

        XTAppCompatImageView infoButton = v.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoFragment info;

                // Store accounts and all other types get different message strings, but both link
                // the credits_info_box_link phrase to the same page.
                if(User.AccountType.fromString(Client.getInstance().getUserType()) == User.AccountType.STORE) {
                    CharSequence message = getText(R.string.credits_info_box_message_store_user_and_credits_info_box_link);
                    info = InfoFragment.newInstance(getString(R.string.credits_info_box_title), message, null, null);
                    info.setPartialBodyClickable(getString(R.string.credits_info_box_link), "https://www.marketplace.example/promuovi-annuncio.html");
                } else {
                    CharSequence message = getText(R.string.credits_info_box_message_private_user_and_credits_info_box_link);
                    info = InfoFragment.newInstance(getString(R.string.credits_info_box_title), message, null, null);
                    info.setPartialBodyClickable(getString(R.string.credits_info_box_link), "https://www.marketplace.example/promuovi-annuncio.html");
                }
                new Utils().showInfo(info, CreditsFragment.this);
            }
        });

        mAvailableCredits = v.findViewById(R.id.credits_available_credits);
        // The balance view is reset to its loader placeholder until the first balance value is
        // bound.
        mAvailableCredits.resetLoader();

        mBuyCreditRecyclerView = v.findViewById(R.id.credits_recycler);
        mBuyCreditRecyclerView.setLayoutManager(new LinearLayoutManagerFix(CreditsFragment.this.getActivity()));

        mIAPItemRecyclerAdapter = new IAPItemListRecyclerAdapter();
        mIAPItemRecyclerAdapter.setItemClickListener(CreditsFragment.this);

        mBuyCreditRecyclerView.addItemDecoration(new DividerItemDecoration(mBuyCreditRecyclerView.getContext(), DividerItemDecoration.VERTICAL));

        mBuyCreditRecyclerView.setAdapter(mIAPItemRecyclerAdapter);

        mCreditSummaryRecyclerView = v.findViewById(R.id.credits_summary_recycler);

        // Pull-to-refresh is turned off for the credit history list.
        mCreditSummaryRecyclerView.setRefreshLayoutEnabled(false);
        mCreditSummaryRecyclerView.setLayoutManager(new LinearLayoutManagerFix(CreditsFragment.this.getActivity()));

        mCreditSummaryRecyclerAdapter = new CreditSummaryListRecyclerAdapter();
        mCreditSummaryRecyclerAdapter.setRecyclerView(mCreditSummaryRecyclerView);

        mCreditSummaryRecyclerView.addItemDecoration(new DividerItemDecoration(mCreditSummaryRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        mCreditSummaryRecyclerView.setAdapter(mCreditSummaryRecyclerAdapter);
    }

    private void bindAvailableCredits(Integer availableCredits) {
        // The count is shown as its plain decimal string, for example 25 becomes "25".
        mAvailableCredits.setText(availableCredits.toString());

    }

    @Override
    public void onClickItem(int position, IAPItem iapItem, View v) { }

    @Override
    public void onClickInnerViewItem(int position, IAPItem iapItem, View v) {
        // Only the price view starts a purchase; the SKU comes from the tapped item. On a consumed
        // purchase the balance is reloaded and a toast shown, while onFailed does nothing.
        if (v.getId() == R.id.buy_credit_price) {
            BillingManager.getInstance(CreditsFragment.this.getContext()).initiatePurchaseFlow(CreditsFragment.this.getActivity(), iapItem.getSkuAssociated(), new BillingManager.PurchaseConsumedListener() {
                @Override
                public void onSuccess() {
                    availableCreditsViewModel.init();
                    Toast.makeText(CreditsFragment.this.getContext(), CreditsFragment.this.getContext().getResources().getString(R.string.buy_credits_successfully), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailed() {
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The context is still available here because the fragment is not yet detached.
        BillingManager.getInstance(CreditsFragment.this.getContext()).removeListener(this);
    }

    @Override
    public void onPurchasesConsumed(String productCode, boolean succeeded) {
        // Neither productCode nor succeeded is checked, so failed and successful consumptions lead
        // to the same dismiss or reload.
        if (shouldDismissOnPurchase) {
            CreditsFragment.this.dismiss();
            return;
        }

        availableCreditsViewModel.init();
    }

    @Override
    public int getTheme() {
        // Full-screen style, matching the animation set in onCreateDialog.
        return R.style.DialogFullScreenWithXAnimation;
    }
}
