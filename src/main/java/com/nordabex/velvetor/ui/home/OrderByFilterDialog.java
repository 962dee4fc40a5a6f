/*
 * Builds a sort-type picker dialog and passes the given initial id to it as the "DIALOG_INIT"
 * argument.
 */
package com.nordabex.velvetor.ui.home;

import android.os.Bundle;

import com.nordabex.velvetor.model.XTFilter;
import com.nordabex.velvetor.ui.picker.PickerDialog;

public class OrderByFilterDialog extends PickerDialog<XTFilter.SortType> {

    public static OrderByFilterDialog newInstance(String initAdTypeFilterId) {
        OrderByFilterDialog dialog = new OrderByFilterDialog();

        Bundle args = new Bundle();
        args.putString("DIALOG_INIT", initAdTypeFilterId);
        dialog.setArguments(args);
        return dialog;
    }

}
