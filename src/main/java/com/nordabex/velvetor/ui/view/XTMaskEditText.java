package com.nordabex.velvetor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.nordabex.velvetor.application.VelveTorApplication;

/**
 * Edit text for masked numeric values (e.g. a percentage whose symbol is a separate view). A tap
 * on the surrounding container focuses it and opens the keyboard.
 */
public class XTMaskEditText extends AppCompatEditText {

    public XTMaskEditText(Context context) {
        super(context);
    }

    public XTMaskEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XTMaskEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tapping the container focuses this field with the cursor at the end and shows the keyboard.
     * A null container is ignored.
     */
    public void setFocusAtContainer(ViewGroup container) {
        if (container == null) {
            return;
        }
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocusableInTouchMode(true);
                if (requestFocus()) {
                    setSelection(length());
                    InputMethodManager imm = (InputMethodManager) VelveTorApplication.getAppContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(XTMaskEditText.this, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }
}
