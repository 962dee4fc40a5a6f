/*
 * Builds a country picker dialog that stores the country id to preselect under DIALOG_INIT for the
 * inherited picker logic.
 */
package com.nordabex.velvetor.ui.picker;

import android.os.Bundle;

import com.nordabex.velvetor.model.XTCountryLocale;

public class CountryDialog extends PickerDialog<XTCountryLocale> {
    public static CountryDialog newInstance(String initCountryId) {
        CountryDialog fragment = new CountryDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_INIT, initCountryId);
        fragment.setArguments(args);
        return fragment;
    }

}
