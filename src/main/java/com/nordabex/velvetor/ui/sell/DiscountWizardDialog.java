/*
 * Full-screen menu in which the seller chooses between setting a full price and setting a
 * percentage discount, each handled in its own child dialog. newInstance keeps the currency, the
 * previous percentage and its expiry in the arguments, and stores the price field and the callback
 * in fields. Each child's result is forwarded to returnCallbacks, and then this wizard dismisses
 * itself as well.
 */
package com.nordabex.velvetor.ui.sell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTCurrency;
import com.nordabex.velvetor.utils.VelvetorCurrencyEditText;

import java.util.Date;

/**
 * Holds no result of its own. It only routes the child dialogs' results to returnCallbacks.
 */
public class DiscountWizardDialog extends DialogFragment {
    /**
     * Argument keys for the currency, percentage and percentage expiry passed to newInstance.
     */
    private static final String CURRENCY_KEY = "__currency";
    private static final String PERCENTAGE_KEY = "__percentage";
    private static final String PERCENTAGE_DATE_EXPIRY_KEY = "__percentage_date_expiry";
    /**
     * The caller's price field, held by reference rather than in the arguments and passed to the
     * full-price dialog so it can prefill. A re-created dialog does not have it.
     */
    private VelvetorCurrencyEditText mFullPrice;



    /**
     * Set by newInstance. It cannot go into the arguments, so a dialog the system re-creates has
     * none and closes itself.
     */
    private DiscountWizardDialog.OnWizardResult returnCallbacks;

    private RelativeLayout fullPriceButton;
    private RelativeLayout percentageButton;

    /**
     * Receives one result from each wizard run: either a full price or a percentage with its
     * expiry, after which the wizard dismisses.
     */
    public interface OnWizardResult {
        void onResultFullPrice(long p_fullPrice);

        void onResultPercentage(int p_percentage, Date p_dateExpiry);
    }

    /**
     * This overload gives the dialog its callback. A dialog from the overload without a callback
     * has none, and closes itself like a re-created one.
     */
    public static DiscountWizardDialog newInstance(XTCurrency currency, VelvetorCurrencyEditText full_price, final int percentage, final Date percentageDateExpiry, final OnWizardResult returnCallbacks) {

        DiscountWizardDialog dialog = newInstance(currency, full_price, percentage, percentageDateExpiry);
        dialog.returnCallbacks = returnCallbacks;
        return dialog;
    }

    /**
     * Builds the dialog without a callback. The five-argument overload calls this method and then
     * sets the callback.
     */
    public static DiscountWizardDialog newInstance(XTCurrency currency, VelvetorCurrencyEditText full_price, final int percentage, final Date percentageDateExpiry) {

        DiscountWizardDialog dialog = new DiscountWizardDialog();
        Bundle args = new Bundle();
        args.putSerializable(CURRENCY_KEY, currency);
        dialog.mFullPrice = full_price;
        args.putInt(PERCENTAGE_KEY, percentage);
        args.putSerializable(PERCENTAGE_DATE_EXPIRY_KEY, percentageDateExpiry);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs on every creation, including after the system re-creates the fragment,
        // when only the arguments survive.
        if (returnCallbacks == null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discount_wizard_fragment, container, false);

        view.findViewById(R.id.close_button).setOnClickListener(v -> dismiss());

        fullPriceButton = view.findViewById(R.id.full_price_button);
        percentageButton = view.findViewById(R.id.percentage_button);

        fullPriceButton.setOnClickListener(v -> {
            // The currency comes from the arguments and the price field from mFullPrice. The
            // child's result is passed up through onResultFullPrice, and then this wizard closes
            // too.
            DiscountWizardFullPriceDialog wizardFullPrice = DiscountWizardFullPriceDialog.newInstance(mFullPrice, (XTCurrency) requireArguments().getSerializable(CURRENCY_KEY), (long full_price) -> {
                returnCallbacks.onResultFullPrice(full_price);
                dismiss();
            });
            wizardFullPrice.show(getChildFragmentManager(), DiscountWizardFullPriceDialog.class.getName());
        });

        percentageButton.setOnClickListener(v -> {
            // The previous percentage and expiry from the arguments prefill the child. Its result
            // goes to onResultPercentage and then closes this wizard.
            DiscountWizardPercentageDialog wizardPercentage = DiscountWizardPercentageDialog.newInstance(requireArguments().getInt(PERCENTAGE_KEY), (Date) requireArguments().getSerializable(PERCENTAGE_DATE_EXPIRY_KEY), (int percentage, Date date_expiry) -> {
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
