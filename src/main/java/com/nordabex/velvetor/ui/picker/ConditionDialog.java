/*
 * Builds a condition picker dialog that stores the condition id to preselect under DIALOG_INIT for
 * the inherited picker logic.
 */
package com.nordabex.velvetor.ui.picker;

import android.os.Bundle;

import com.nordabex.velvetor.model.XTCondition;

public class ConditionDialog extends PickerDialog<XTCondition> {
    public static ConditionDialog newInstance(String initConditionId) {
        ConditionDialog fragment = new ConditionDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_INIT, initConditionId);
        fragment.setArguments(args);
        return fragment;
    }
}
