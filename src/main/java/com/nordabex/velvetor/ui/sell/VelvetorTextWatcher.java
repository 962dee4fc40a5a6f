/*
 * Text watcher that drives a character counter: on every change it sets a progress bar and a label
 * to the text length. It then picks a minimum length for the configured field type and colors both
 * red below that minimum, or green and accent at or above it. Because the minimum is recomputed on
 * each change, setIsStoreType takes effect on the next keystroke. beforeTextChanged and
 * afterTextChanged do nothing.
 */
package com.nordabex.velvetor.ui.sell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;

public class VelvetorTextWatcher implements TextWatcher {
    private viewType tvType;
    /**
     * Stays 0 until the first text change, because it is assigned only in onTextChanged.
     */
    private short min_value;
    private final Context context;
    private final ContentLoadingProgressBar progressBar;
    private final AppCompatTextView value;
    private boolean isStoreType = false;

    public enum viewType {
        sellTitle, sellDescription, reportAd, feedbackComment, deliveryAndReturns
    }

    public VelvetorTextWatcher(Context context, ContentLoadingProgressBar progressBar, AppCompatTextView value, viewType viewType) {
        this.context = context;
        this.progressBar = progressBar;
        this.value = value;
        this.tvType = viewType;
    }

    void setIsStoreType(boolean isStoreType) {
        this.isStoreType = isStoreType;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        progressBar.setProgress(s.length());
        value.setText(String.valueOf(s.length()));
        switch(tvType) {
            case sellTitle:
                min_value = 20;
                break;
            case sellDescription:
                // Example: a store description with 30 characters is below 40 and shows red, while
                // a non-store one with 30 characters meets 20 and shows green.
                min_value = (short)(isStoreType ? 40 : 20);
                break;
            case reportAd:
                min_value = 20;
                break;
            case feedbackComment:
                min_value = 20;
                break;
            case deliveryAndReturns:
                // With a minimum of 0, any length counts as valid, so this type always shows
                // green.
                min_value = 0;
                break;
        }
        setColorProgressBarValidation(value, progressBar);


    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void setColorProgressBarValidation(final AppCompatTextView val, final ContentLoadingProgressBar progressBar) {
        // Reads back the progress just set rather than the text length; ProgressBar clamps
        // progress to its max, so the comparison uses the clamped value.
        boolean isInvalid = progressBar.getProgress() < min_value;

        Drawable drawable = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext()
                .getResources(), (isInvalid ? R.drawable.progress_bar_red :
                        R.drawable.progress_bar_green),
                VelveTorApplication.getAppContext()
                        .getTheme());
        if (isInvalid) {
            progressBar.setProgressDrawable(drawable);
            val.setTextColor(context.getResources()
                    .getColor(R.color.velvetorRed));
        } else {
            progressBar.setProgressDrawable(drawable);
            val.setTextColor(context.getResources()
                    .getColor(R.color.colorAccent));
        }
    }
}
