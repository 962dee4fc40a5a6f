package com.nordabex.velvetor.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.nordabex.velvetor.ui.VelvetorCustomEditText;

/**
 * Edit text for masked numeric values (e.g. a percentage whose symbol is a separate view). A tap
 * on the surrounding container focuses it and opens the keyboard.
 */
public class XTMaskEditText extends VelvetorCustomEditText {

    public XTMaskEditText(Context context) {
        super(context);
    }

    public XTMaskEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XTMaskEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
