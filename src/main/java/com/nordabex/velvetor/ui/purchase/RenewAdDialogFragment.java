/*
 * The ad reaches the dialog twice: its id goes into the arguments, and the whole object goes into
 * a static field that renewAd later uses. onActivityCreated loads the RENEW product through a view
 * model and binds its credit count into the view found in onViewCreated, which runs first. The
 * send button shows the main activity's loading indicator under RENEW_AD, and the runnable handed
 * to renewAd stops it. A successful purchase shows a toast and dismisses, and a cancel leaves the
 * dialog open.
 */
package com.nordabex.velvetor.ui.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.business.VelveTorStoreHelper;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.VelveTorProduct;
import com.nordabex.velvetor.model.viewmodel.VelveTorProductViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;

/**
 * Dialog confirming renewal of one ad. It shows the RENEW product's credit cost and runs renewal
 * through VelveTorStoreHelper, which reports back via the Callback methods.
 */
public class RenewAdDialogFragment extends DialogFragment implements VelveTorStoreHelper.Callback {
    /**
     * Static, so it holds the ad from the latest newInstance call, shared by every instance;
     * renewal reads this field, not mIdAd.
     */
    private static XTAd mXTAd;

    private static final String TAG = "RenewAdDialogFragment";
    private static final String ADID_KEY = "__adid";

    private long mIdAd;
    private VelveTorProductViewModel mViewModel;
    private AppCompatTextView mCredits;


    public RenewAdDialogFragment() {
        // Required empty public constructor
    }

    public static RenewAdDialogFragment newInstance(XTAd xtAd) {
        // The static field is overwritten before the fragment exists, so a second call replaces
        // the ad used by an earlier dialog.
        mXTAd = xtAd;

        RenewAdDialogFragment fragment = new RenewAdDialogFragment();
        Bundle args = new Bundle();
        // Only the id is stored in the arguments.
        args.putLong(ADID_KEY,xtAd.getId());
        fragment.setArguments(args);
        return fragment;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIdAd = getArguments().getLong(ADID_KEY);

        mViewModel = ViewModelProviders.of(this).get(VelveTorProductViewModel.class);

        // Asks the view model for the RENEW product, whose credit cost is shown once it arrives.
        mViewModel.init(VelveTorProduct.Code.RENEW);

        mViewModel.getData().observe(this, new Observer<VelveTorProduct>() {
            @Override
            public void onChanged(VelveTorProduct renewProduct) {
                bindItem(renewProduct);
            }
        });
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.renew_ad_fragment, viewGroup, false);
    }


    private void bindItem(VelveTorProduct renewProduct) {
        // "%2d" pads to at least two characters with spaces: 5 gives " 5", 12 gives "12" and 150
        // gives "150".
        this.mCredits.setText(String.format("%2d",renewProduct.credits));
    }


    @Override
    public void onViewCreated(View v, Bundle bundle) {
        super.onViewCreated(v, bundle);

        final VelveTorStoreHelper velvetorStoreHelper = new VelveTorStoreHelper(RenewAdDialogFragment.this);

        // The credits row is made visible only for USER accounts; every other account type keeps
        // the layout's default visibility.
        if (Client.getInstance().getUserType().equals(User.AccountType.USER.toTypeString())) {
            LinearLayout creditsContainer = v.findViewById(R.id.renew_credits_container);
            creditsContainer.setVisibility(View.VISIBLE);
        }

        mCredits = v.findViewById(R.id.renew_credit);

        v.findViewById(R.id.renew_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenewAdDialogFragment.this.dismiss();
            }
        });

        // Loading is started with this dialog's lifecycle and RENEW_AD, and the completion
        // runnable stops it with the same pair.
        v.findViewById(R.id.renew_send).setOnClickListener(sendView -> {
            ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(RenewAdDialogFragment.this.getLifecycle(), BaseActivity.LoadingCaller.RENEW_AD);

            velvetorStoreHelper.renewAd(RenewAdDialogFragment.this.getChildFragmentManager(), mXTAd, () -> {
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading( RenewAdDialogFragment.this.getLifecycle(), BaseActivity.LoadingCaller.RENEW_AD);
            });
        });
    }


    @Override
    public int getTheme() {
        // Full-screen style for the dialog window.
        return R.style.FullScreenDialog;
    }

    @Override
    public void onPurchaseSuccess(VelveTorProduct.Code productCode) {
        // The success toast is shown before dismissing, while the fragment's context is still
        // available.
        Toast.makeText(RenewAdDialogFragment.this.getContext(), R.string.renew_ad_successfully, Toast.LENGTH_SHORT).show();
        RenewAdDialogFragment.this.dismiss();
    }

    @Override
    public void onPurchaseCanceled() { }
}
