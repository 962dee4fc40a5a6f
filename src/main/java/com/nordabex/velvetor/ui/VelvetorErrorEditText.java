/*
 * Text input that shows errors two ways: a trailing icon set as a compound drawable, and a
 * separate message view passed in through assignErrorTextView. The overridden setError ignores the
 * text and places only the icon, which showError uses with a stock error drawable. clearError
 * removes both the icon and the message. setDisappearingTextView fades another view in while the
 * field holds text and out when it is empty.
 */
package com.nordabex.velvetor.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.nordabex.velvetor.R;

public class VelvetorErrorEditText extends TextInputEditText {

    /**
     * Set only by assignErrorTextView; showErrorMessage needs it set, while hideErrorMessage
     * tolerates null.
     */
    AppCompatTextView errorTextView;

    public VelvetorErrorEditText(final @NonNull Context context) {
        super(context);
    }

    public VelvetorErrorEditText(final @NonNull Context context, final @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VelvetorErrorEditText(final @NonNull Context context, final @Nullable AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setError(final @Nullable CharSequence error, final @Nullable Drawable icon) {
        // Only the icon is placed, in the end slot, so no error popup appears; a null icon removes
        // it.
        setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    public void showError() {
        setError(null, ContextCompat.getDrawable(getContext(), R.drawable.ic_error_black_24dp));
    }

    public void showErrorMessage(final String text) {
        // assignErrorTextView must have run first, or errorTextView is null here.
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(text);
    }

    public void hideErrorMessage() {
        if (errorTextView != null) {
            // INVISIBLE rather than GONE keeps the message's space in the layout, so nearby views
            // do not shift.
            errorTextView.setVisibility(View.INVISIBLE);
            errorTextView.setText("");
        }
    }

    public void clearError() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        hideErrorMessage();
    }

    public void assignErrorTextView(final AppCompatTextView errorTextView) {
        this.errorTextView = errorTextView;
    }

    public void setDisappearingTextView(final TextView textView){
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke starts a new 400 ms fade toward full or
                // zero opacity.
                if (getText().toString().length() > 0){
                    fadeView(textView, 1);
                } else {
                    fadeView(textView, 0);
                }
            }
        });
    }

    private void fadeView(TextView textView, int alpha){
        // The "alpha" property is animated by name; 0 maps to 0.0f and any other value to 1f.
        ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "alpha", alpha == 0 ? 0.0f : 1f);
        animator.setDuration(400);
        animator.start();
    }
}
