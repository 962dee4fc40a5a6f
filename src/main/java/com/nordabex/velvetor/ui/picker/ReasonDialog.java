/*
 * Builds a report-reason picker dialog that stores the reason id to preselect under DIALOG_INIT
 * for the inherited picker logic.
 */
package com.nordabex.velvetor.ui.picker;

import android.os.Bundle;

import com.nordabex.velvetor.model.XTReportReason;

public class ReasonDialog extends PickerDialog<XTReportReason> {

    public static ReasonDialog newInstance(String initReasonId) {
        ReasonDialog fragment = new ReasonDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_INIT, initReasonId);
        fragment.setArguments(args);
        return fragment;
    }
}
