/*
 * Fades a separate text view in or out depending on whether this view holds any text.
 * setDisappearingTextView attaches a watcher to this view. After every change the watcher starts a
 * 400 ms alpha animation on the given view, towards fully opaque or fully transparent.
 */
package com.nordabex.velvetor.ui.login;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class VelvetorProfilingTextView extends AppCompatTextView {

    public VelvetorProfilingTextView(Context context) {
        super(context);
    }

    public VelvetorProfilingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VelvetorProfilingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs, defStyleAttr);
    }

    public void setDisappearingTextView(final TextView  textView) {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads this view's current text rather than the Editable argument. For example,
                // typing "a" fades the target to alpha 1, and clearing the text back to "" fades
                // it to alpha 0.
                if (getText().toString().length() > 0) {

                    VelvetorProfilingTextView.this.fadeView(textView, 1);
                } else {
                    VelvetorProfilingTextView.this.fadeView(textView, 0);
                }
            }
        });
    }

    /**
     * A fade of 0 targets alpha 0 and any other value targets alpha 1. Each call builds and starts
     * a new animator, which runs from the view's current alpha.
     */
    private void fadeView(TextView textView, int fade) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(textView, "alpha", (fade == 0 ? 0f : 1f));
        animation.setDuration(400);
        animation.start();
    }
}
