package com.nordabex.velvetor.ui.profile;

import android.os.Bundle;

import com.nordabex.velvetor.ui.picker.PickerDialog;

/**
 * Picker used to filter the user's ads.
 */
public class MyAdsFilterPickerDialog extends PickerDialog {

    /**
     * Factory method that produces a new dialog.
     *
     * @param init the caller should initialize one Item to be already selected
     * @return the built dialog
     */
    public static MyAdsFilterPickerDialog newInstance(String init) {
        MyAdsFilterPickerDialog fragment = new MyAdsFilterPickerDialog();
        Bundle args = new Bundle();
        // The initial selection travels in the arguments bundle under "DIALOG_INIT", so it
        // survives fragment recreation.
        args.putString("DIALOG_INIT", init);
        fragment.setArguments(args);
        return fragment;
    }

}
