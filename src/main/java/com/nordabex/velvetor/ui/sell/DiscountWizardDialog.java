package com.nordabex.velvetor.ui.sell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTCurrency;
import com.nordabex.velvetor.utils.VelvetorCurrencyEditText;

import java.util.Date;

/**
 * Full-screen chooser between a full-price and a percentage discount. It opens the matching child
 * dialog, forwards that dialog's result to returnCallbacks, and then closes itself.
 */
public class DiscountWizardDialog extends DialogFragment {
    /**
     * Static state (except mFullPrice), so every newInstance call overwrites these values for all instances.
     */
    private static XTCurrency mCurrency;
    private VelvetorCurrencyEditText mFullPrice;
    private static int mPercentage;
    private static Date mPercentageDateExpiry;



    private static DiscountWizardDialog.OnWizardResult returnCallbacks;

    private RelativeLayout fullPriceButton;
    private RelativeLayout percentageButton;

    public interface OnWizardResult {
        void onResultFullPrice(long p_fullPrice);

        void onResultPercentage(int p_percentage, Date p_dateExpiry);
    }

    /**
     * This overload replaces the shared callback. The overload without a callback keeps whichever
     * one an earlier call stored.
     */
    public static DiscountWizardDialog newInstance(XTCurrency currency, VelvetorCurrencyEditText full_price, final int percentage, final Date percentageDateExpiry, final OnWizardResult returnCallbacks) {

        DiscountWizardDialog.returnCallbacks = returnCallbacks;
        return newInstance(currency, full_price, percentage, percentageDateExpiry);
    }

    public static DiscountWizardDialog newInstance(XTCurrency currency, VelvetorCurrencyEditText full_price, final int percentage, final Date percentageDateExpiry) {

        DiscountWizardDialog dialog = new DiscountWizardDialog();
        mCurrency = currency;
        dialog.mFullPrice = full_price;
        mPercentage = percentage;
        mPercentageDateExpiry = percentageDateExpiry;
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discount_wizard_fragment, container, false);

        view.findViewById(R.id.close_button).setOnClickListener(v -> dismiss());

        fullPriceButton = view.findViewById(R.id.full_price_button);
        percentageButton = view.findViewById(R.id.percentage_button);

        fullPriceButton.setOnClickListener(v -> {
            // The chooser is dismissed only after a result arrives. Closing the child without a
            // result leaves the chooser open.
            DiscountWizardFullPriceDialog wizardFullPrice = DiscountWizardFullPriceDialog.newInstance(mFullPrice, mCurrency, (long full_price) -> {
                returnCallbacks.onResultFullPrice(full_price);
                dismiss();
            });
            wizardFullPrice.show(getChildFragmentManager(), DiscountWizardFullPriceDialog.class.getName());
        });

        percentageButton.setOnClickListener(v -> {
            // The stored percentage and expiry are passed in as the starting values.
            DiscountWizardPercentageDialog wizardPercentage = DiscountWizardPercentageDialog.newInstance(mPercentage, mPercentageDateExpiry, (int percentage, Date date_expiry) -> {
                returnCallbacks.onResultPercentage(percentage, date_expiry);
                dismiss();
            });
            wizardPercentage.show(getChildFragmentManager(), DiscountWizardPercentageDialog.class.getName());
        });

        return view;
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }
}
