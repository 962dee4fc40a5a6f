/*
 * Builds a currency picker dialog that stores the currency id to preselect under DIALOG_INIT for
 * the inherited picker logic.
 */
package com.nordabex.velvetor.ui.picker;

import android.os.Bundle;

import com.nordabex.velvetor.model.XTCurrency;

public class CurrencyDialog extends PickerDialog<XTCurrency> {

    public static CurrencyDialog newInstance(String initCurrencyId) {
        CurrencyDialog fragment = new CurrencyDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_INIT, initCurrencyId);
        fragment.setArguments(args);
        return fragment;
    }
}
