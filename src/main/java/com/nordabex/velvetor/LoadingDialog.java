package com.nordabex.velvetor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Modal progress shown while the app waits for the backend. The listener hears once the dialog is
 * on screen, so that a caller that stopped in the meantime can dismiss it.
 */
public class LoadingDialog extends DialogFragment {

    public interface OnShownListener {
        void onDialogShown();
    }

    private OnShownListener onShownListener;

    public static LoadingDialog newInstance() {
        return new LoadingDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoadingDialog);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new ProgressBar(inflater.getContext());
    }

    public void setOnShownLister(OnShownListener listener) {
        this.onShownListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (onShownListener != null) onShownListener.onDialogShown();
    }
}
