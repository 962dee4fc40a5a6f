/*
 * Lets the user pick a geo area and buy a showcase slot for one ad, then closes itself and, inside
 * SellFragment, the hosting activity. newInstance parks the ad in the static ADS map and puts only
 * its id, the optional area and the cart flag in the arguments. onCreate reads these back and
 * builds the store helper with this fragment as its callback. The area row opens
 * GeoAreaListDialogFragment as a child, and its pick arrives in onRegionSelected, which updates
 * the credits and area labels. The send button puts the host activity into its loading state and
 * hands the ad and area id to the store helper, which answers through onPurchaseSuccess or
 * onPurchaseCanceled.
 */
package com.nordabex.velvetor.ui.purchase;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.business.VelveTorStoreHelper;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.model.VelveTorProduct;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.GeoAreaListDialogFragment;
import com.nordabex.velvetor.ui.sell.SellFragment;
import com.nordabex.velvetor.utils.LifecycleResumeStateObserver;

/**
 * Full-screen dialog that puts mAd in the showcase for one geo area. It takes area picks from
 * GeoAreaListDialogFragment and purchase results from VelveTorStoreHelper.
 */
public class ShowcaseAdDialogFragment extends DialogFragment implements GeoAreaListDialogFragment.GeoAreaInterface, VelveTorStoreHelper.Callback {
    private static final String TAG = "ShowcaseAdDialogFragment";
    /**
     * The chosen area. It stays null until the arguments or onRegionSelected supply one, and send
     * refuses to buy while it is null.
     */
    private XTGeoarea geoArea;
    /**
     * The area goes into the arguments as a Parcelable under AREAID_KEY only when one is given,
     * which is why onCreate checks containsKey.
     */
    private static final String ADID_KEY = "__adid";
    private static final String AREAID_KEY = "__areaid";
    private static final String SHOWCART_KEY = "__showcart";

    /**
     * Ads passed to newInstance, keyed by ad id. Each instance reads its own ad back in onCreate
     * from the ad id in its arguments bundle, together with the area and the cart flag.
     */
    private static final Map<Long, XTAd> ADS = new HashMap<>();
    /**
     * Looked up in ADS by id in onCreate. It is null when the map holds no ad for that id, and in
     * that case send just dismisses.
     */
    private XTAd mAd;
    /**
     * When true, the on-sale card is shown and then collapsed after two seconds. When false, it is
     * hidden from the start.
     */
    private boolean showCart;

    private AppCompatTextView textCredits;
    private AppCompatTextView textGeoArea;
    private RelativeLayout disappearingView;
    /**
     * Only when this is true does onPurchaseSuccess reset the toolbar, stop loading and pop the
     * parent's back stack.
     */
    private boolean isAdFromShowcaseAreaFragment = false;

    /**
     * Created in onCreate with this fragment as its callback. It is used only by the send button.
     */
    private VelveTorStoreHelper storeHelper;

    /**
     * The ad must not be null, because its id is read at once. A later call with the same id
     * replaces the stored ad for any instance that reads it afterwards.
     */
    public static ShowcaseAdDialogFragment newInstance(XTAd ad, XTGeoarea geoArea, boolean showCart) {
        ADS.put(ad.getId(), ad);
        ShowcaseAdDialogFragment p_showcaseAdDialogFragment = new ShowcaseAdDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ADID_KEY, ad.getId());
        args.putBoolean(SHOWCART_KEY, showCart);
        if (geoArea != null) {
            args.putParcelable(AREAID_KEY, geoArea);
        }
        p_showcaseAdDialogFragment.setArguments(args);
        return p_showcaseAdDialogFragment;
    }

    /**
     * Must be called before a purchase succeeds to have any effect, because onPurchaseSuccess
     * reads the flag at that moment.
     */
    public void setIsAdFromShowcaseAreaFragment() {
        isAdFromShowcaseAreaFragment = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getLong returns 0 when the key is absent, and ADS.get returns null for an id that is not
        // stored, which leaves mAd null.
        mAd = ADS.get(args.getLong(ADID_KEY));
        showCart = args.getBoolean(SHOWCART_KEY);
        geoArea = args.containsKey(AREAID_KEY) ? (XTGeoarea) args.getParcelable(AREAID_KEY) : null;

        storeHelper = new VelveTorStoreHelper(this);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Dismissing while nested in SellFragment also finishes that fragment's activity, so
        // closing the dialog leaves the sell screen as well.
        if (getParentFragment() instanceof SellFragment) {
            getParentFragment().requireActivity().finish();
        }
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.showcase_ad_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textCredits = view.findViewById(R.id.showcase_credit);
        textGeoArea = view.findViewById(R.id.showcase_region_label);
        disappearingView = view.findViewById(R.id.showcase_card_onsale);
        AppCompatTextView closeButton = view.findViewById(R.id.showcase_close_button);
        closeButton.setOnClickListener(v -> dismiss());

        if (showCart) {
            disappearingView.setVisibility(View.VISIBLE);
            // The no-argument Handler uses the looper of the calling thread, here the main thread.
            // After 2000 ms showDisappearingView collapses the card.
            new Handler().postDelayed(this::showDisappearingView, 2000);
        } else {
            disappearingView.setVisibility(View.GONE);
        }

        // The area list runs in the child fragment manager and reports back to onRegionSelected
        // through setCallback.
        view.findViewById(R.id.showcase_region_container).setOnClickListener(listener -> {
            final FragmentManager fragmentManager = getChildFragmentManager();
            GeoAreaListDialogFragment geoAreaDialog = GeoAreaListDialogFragment.newInstance();
            geoAreaDialog.setCallback(this);
            geoAreaDialog.show(fragmentManager, GeoAreaListDialogFragment.class.getName());
        });

        view.findViewById(R.id.showcase_close).setOnClickListener(listener -> {
            if (getParentFragment() instanceof SellFragment) {
                getParentFragment().requireActivity().finish();
            }
            dismiss();
        });

        // The area is checked first, so a missing area gives a toast even when the ad is also
        // missing.
        view.findViewById(R.id.showcase_send).setOnClickListener(listener -> {
            if (geoArea == null) {
                Toast.makeText(getContext(), getResources().getString(R.string.select_region), Toast.LENGTH_SHORT).show();
            } else if (mAd == null) {
                dismiss();
            } else {
                Activity mainAct;
                // With no parent fragment, the dialog was shown straight from an activity, so
                // Client's last displayed activity is the one told to show loading.
                if (getParentFragment() == null) {
                    mainAct = Client.getInstance().getLastActivityDisplayed();
                } else {
                    mainAct = getParentFragment().requireActivity();
                }
                if (mainAct instanceof BaseActivity) {
                    ((BaseActivity) mainAct).startLoading(getLifecycle(), BaseActivity.LoadingCaller.PUT_AD_IN_SHOWCASE);
                }
                // Only the area id is passed to the store helper. The result comes back through
                // onPurchaseSuccess or onPurchaseCanceled.
                storeHelper.showCaseAd(getChildFragmentManager(), mAd, geoArea.getId());
            }
        });

        // An area passed to newInstance preselects both labels through onRegionSelected, which
        // also fills in the credits text.
        if (geoArea != null) {
            textGeoArea.setText(geoArea.desc);
            onRegionSelected(geoArea);
        }
    }

    /**
     * Reads the card's current height and animates the layout height from it down to 0 over 500
     * ms, writing new layout params on each frame. For example, a 120 px card steps from 120 down
     * to 0.
     */
    private void showDisappearingView() {
        int viewHeight = disappearingView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(viewHeight, 0); // Start and end values for the height
        animator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = disappearingView.getLayoutParams();
            layoutParams.height = animatedValue;
            disappearingView.setLayoutParams(layoutParams);
        });

        animator.setDuration(500); // Animation duration in milliseconds
        animator.start();
    }


    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }

    /**
     * Called both by the area list and by onViewCreated. It needs the views to exist, because it
     * writes both labels.
     */
    @Override
    public void onRegionSelected(XTGeoarea p_region) {
        geoArea = p_region;
        textCredits.setText(String.valueOf(geoArea.credits));
        textGeoArea.setText(geoArea.desc);
    }

    /**
     * Dismisses first. Only in the showcase-area case does it cast the host to MainActivity, stop
     * loading, and hand a pop of the parent fragment's back stack to LifecycleResumeStateObserver
     * together with this fragment's lifecycle.
     */
    @Override
    public void onPurchaseSuccess(VelveTorProduct.Code code) {
        if (getParentFragment() instanceof SellFragment) {
            getParentFragment().requireActivity().finish();
        }
        dismiss();
        if (isAdFromShowcaseAreaFragment) {
            MainActivity mainAct;
            if (getParentFragment() == null) {
                mainAct = (MainActivity) Client.getInstance().getLastActivityDisplayed();
            } else {
                mainAct = (MainActivity) getParentFragment().requireActivity();
            }
            mainAct.toolbarHandler.removeRightImage();
            mainAct.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.PUT_AD_IN_SHOWCASE);
            if (getParentFragment() != null) {
                new LifecycleResumeStateObserver(getLifecycle(), () -> getParentFragment().getParentFragmentManager().popBackStack());
            }
        }
    }


    /**
     * Picks the host the same way send does, and stops the loading state only when that host is a
     * MainActivity.
     */
    @Override
    public void onPurchaseCanceled() {
        Activity mainAct;
        if (getParentFragment() == null) {
            mainAct = Client.getInstance().getLastActivityDisplayed();
        } else {
            mainAct = getParentFragment().requireActivity();
        }
        if (mainAct instanceof MainActivity) {
            ((MainActivity) mainAct).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.PUT_AD_IN_SHOWCASE);
        }
    }


}
