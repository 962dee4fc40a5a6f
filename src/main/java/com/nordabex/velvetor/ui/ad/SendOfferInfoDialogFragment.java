/*
 * Builds a one-button AlertDialog with the offer title and description. The OK button calls the
 * fragment's dismiss, which removes the DialogFragment itself, not only its dialog.
 */
package com.nordabex.velvetor.ui.ad;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.R;

/**
 * Explains how an offer is made; closed with its single button.
 */
public class SendOfferInfoDialogFragment extends DialogFragment {

    public static SendOfferInfoDialogFragment newInstance() {
        return new SendOfferInfoDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // getText keeps any styling in the description resource, which getString would drop.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.make_your_offer)
                .setMessage(getText(R.string.make_your_proposal_descr))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismiss())
                .create();
    }
}
