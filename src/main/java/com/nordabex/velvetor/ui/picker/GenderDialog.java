/*
 * Builds a gender picker dialog that stores the gender id to preselect under DIALOG_INIT for the
 * inherited picker logic.
 */
package com.nordabex.velvetor.ui.picker;

import android.os.Bundle;

import com.nordabex.velvetor.model.XTGender;

public class GenderDialog extends PickerDialog<XTGender> {

    public static GenderDialog newInstance(String initGenderId) {
        GenderDialog fragment = new GenderDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_INIT, initGenderId);
        fragment.setArguments(args);
        return fragment;
    }

}
