/*
 * A button whose enabled state and colors always change together through setButtonActive. Every
 * constructor leaves it inactive, whether it is inflated from a layout or created in code.
 */
package com.nordabex.velvetor.ui.login;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.nordabex.velvetor.R;

public class XTDeactivableButton extends AppCompatButton {

    public XTDeactivableButton(Context context) {
        super(context);
        setButtonActive(false);
    }

    public XTDeactivableButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setButtonActive(false);

    }

    public XTDeactivableButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButtonActive(false);

    }

    /**
     * Inactive also means disabled, so taps do not reach the click listener. Active restores the
     * primary background and white text.
     */
    public void setButtonActive(boolean isActive) {
        if(isActive) {
            this.setEnabled(true);
            this.setTextColor(getResources().getColor(R.color.velvetorWhite));
            this.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else {
            this.setEnabled(false);
            this.setTextColor(getResources().getColor(R.color.VelvetorInvalidButtonText));
            this.setBackgroundColor(getResources().getColor(R.color.VelvetorInvalidButtonBackground));
        }
    }
}
