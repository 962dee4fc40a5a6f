/*
 * Builds a category picker dialog that stores the category id to preselect under DIALOG_INIT for
 * the inherited picker logic.
 */
package com.nordabex.velvetor.ui.picker;

import android.os.Bundle;

import com.nordabex.velvetor.model.XTCategory;

public class CategoryDialog extends PickerDialog<XTCategory> {
    public static CategoryDialog newInstance(String initCategoryId) {
        CategoryDialog fragment = new CategoryDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_INIT, initCategoryId);
        fragment.setArguments(args);
        return fragment;
    }
}
