/*
 * Builds and shows an alert asking what to do with a draft, with the exit, save and optional
 * delete buttons wired to the listeners the caller passes.
 */
package com.nordabex.velvetor.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.nordabex.velvetor.R;

public class DraftHandler {

    /**
     * Each call returns a new handler, and the handler keeps no state.
     */
    public static DraftHandler newInstance() {
        return new DraftHandler();
    }

    public void presentDialog(final Context context, final DialogInterface.OnClickListener exitButton, final DialogInterface.OnClickListener saveButton, final DialogInterface.OnClickListener deleteButton) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.draft)
                .setMessage(R.string.draft_message)
                .setNeutralButton(R.string.exit, exitButton)
                .setPositiveButton(R.string.save_draft, saveButton);
        // Delete appears only when a listener is given; exit and save always appear, and a null
        // listener on either just closes the dialog.
        if (deleteButton != null) {
            alertDialog.setNegativeButton(R.string.delete_draft, deleteButton);
        }
        alertDialog.create().show();
    }
}
