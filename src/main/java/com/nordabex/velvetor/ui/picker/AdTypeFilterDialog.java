/*
 * Builds an ad-type picker dialog. The id to preselect is stored under DIALOG_INIT, and the
 * inherited picker code matches that id against the items and scrolls to it.
 */
package com.nordabex.velvetor.ui.picker;

import android.os.Bundle;

import com.nordabex.velvetor.model.OffertType;

public class AdTypeFilterDialog extends PickerDialog<OffertType> {
    public static AdTypeFilterDialog newInstance(String initAdTypeFilterId) {
        AdTypeFilterDialog fragment = new AdTypeFilterDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_INIT, initAdTypeFilterId);
        fragment.setArguments(args);
        return fragment;
    }
}
