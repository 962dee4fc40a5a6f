/*
 * Full-screen dialog where the seller types a full price in the given currency and confirms it.
 * The field takes the currency's locale and, when the caller's price field holds a nonzero raw
 * value, starts with that value. Confirming hides the keyboard and rejects a raw value of zero
 * with a toast; otherwise it passes the raw value to the callback and closes.
 */
package com.nordabex.velvetor.ui.sell;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTCurrency;
import com.nordabex.velvetor.utils.VelvetorCurrencyEditText;

public class DiscountWizardFullPriceDialog extends DialogFragment {
    /**
     * Argument key for the currency of the price.
     */
    private static final String CURRENCY_KEY = "__currency";
    /**
     * The caller's field, read only in onViewCreated to prefill the input. When it is null, the
     * input starts empty.
     */
    private VelvetorCurrencyEditText mSellFullPrice;

    /**
     * The input inflated in onCreateView. validation, hideKeyboard and onViewCreated all depend on
     * it having been set.
     */
    private VelvetorCurrencyEditText fullprice;

    /**
     * Set by newInstance. It cannot go into the arguments, so a dialog the system re-creates has
     * none and closes itself.
     */
    private OnWizardResult mCallback;

    public interface OnWizardResult {
        void onResult(long fullPrice);
    }

    /**
     * The field and the callback are stored directly on the instance; only the currency goes into
     * the arguments.
     */
    public static DiscountWizardFullPriceDialog newInstance(VelvetorCurrencyEditText full_price, XTCurrency currency, final OnWizardResult p_callback) {

        DiscountWizardFullPriceDialog dialog = new DiscountWizardFullPriceDialog();
        Bundle args = new Bundle();
        args.putSerializable(CURRENCY_KEY, currency);
        dialog.setArguments(args);
        dialog.mSellFullPrice = full_price;
        dialog.mCallback = p_callback;

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCallback == null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.full_price_wizard_fragment, container, false);

        this.fullprice = view.findViewById(R.id.full_price);

        // A tap anywhere in the container makes the field focusable in touch mode and, if it gets
        // focus, asks for the soft keyboard.
        view.findViewById(R.id.full_price_container).setOnClickListener(v -> {
            fullprice.setFocusableInTouchMode(true);
            if (fullprice.requestFocus(fullprice.length())) {
                InputMethodManager imm = (InputMethodManager) VelveTorApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(fullprice, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // The keyboard is hidden before validation, so it goes away even when a toast rejects the
        // value.
        view.findViewById(R.id.button_add).setOnClickListener(v -> {
            hideKeyboard();
            if (!validation(fullprice))
                return;
            mCallback.onResult(fullprice.getRawValue());
            dismiss();
        });

        view.findViewById(R.id.close_button).setOnClickListener(v -> {
            hideKeyboard();
            dismiss();
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The currency's value sets the field's price locale before the prefill below.
        fullprice.setPriceLocale(((XTCurrency) requireArguments().getSerializable(CURRENCY_KEY)).getValue());
        if (mSellFullPrice != null) {
            // A raw value of 0 counts as no price, so the field is left empty. This matches
            // validation, which rejects 0.
            if (mSellFullPrice.getRawValue() != 0)
                fullprice.setValue(mSellFullPrice.getRawValue());
        }
    }

    /**
     * Shows a toast and returns false when the raw value is 0. Any other value passes.
     */
    private boolean validation(VelvetorCurrencyEditText price) {
        if (price.getRawValue() == 0) {
            Toast.makeText(getActivity(), getString(R.string.wizard_fullprice_validation), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Clears focus first, then hides the soft input using the field's window token and the
     * application context.
     */
    private void hideKeyboard() {
        if (fullprice.hasFocus()) {
            fullprice.clearFocus();
        }
        InputMethodManager imm = (InputMethodManager) VelveTorApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fullprice.getWindowToken(), 0);
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }

}
