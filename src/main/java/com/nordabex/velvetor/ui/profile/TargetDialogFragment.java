package com.nordabex.velvetor.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.R;

/**
 * Dialog shown from the profile once every badge of the profile target is completed (100 %). It
 * only congratulates the user; the close button dismisses it.
 */
public class TargetDialogFragment extends DialogFragment {

    public TargetDialogFragment() {
    }

    public static TargetDialogFragment newInstance() {
        return new TargetDialogFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.target_dialog_fragment, container, false);
        view.findViewById(R.id.close_button).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public int getTheme() {
        return R.style.Theme_AppCompat_Dialog;
    }
}
