/*
 * Base fragment for form screens that hides the soft keyboard when the user taps the root view or
 * when the fragment detaches. onViewCreated makes the root focusable and wires the tap handler
 * through initRootView, which subclasses can override. isValid returns true unless a subclass
 * overrides it, and showErrorMessage shows a short toast.
 */
package com.nordabex.velvetor.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class FormFragment extends Fragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setFocusable(true);
        initRootView(view);
    }

    protected void showErrorMessage(String errortext) {
        Toast.makeText(getContext(), errortext, Toast.LENGTH_SHORT).show();
    }

    /**
     * Check if the form is completed and correct.
     *
     * @return true if the form is completed correctly, false otherwise.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Hide the keyboard on the screen.
     */
    public void hideKeyboard() {
        // Hides the keyboard from the currently focused view's window; when no view has focus,
        // nothing is done.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void initRootView(View rootview) {
        // Taps on the root itself hide the keyboard; taps taken by child views such as text fields
        // do not reach this listener.
        rootview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs after super.onDetach, so the keyboard is closed as the fragment leaves its
        // activity.
        hideKeyboard();
    }

}
