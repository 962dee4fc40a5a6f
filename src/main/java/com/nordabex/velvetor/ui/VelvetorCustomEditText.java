package com.nordabex.velvetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.nordabex.velvetor.application.VelveTorApplication;

/**
 * Form edit text that takes the focus when its surrounding container is tapped.
 */
public class VelvetorCustomEditText extends AppCompatEditText {

    public VelvetorCustomEditText(Context context) {
        super(context);
    }

    public VelvetorCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VelvetorCustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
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
                if (requestFocus()) {
                    setSelection(length());
                    InputMethodManager imm = (InputMethodManager) VelveTorApplication.getAppContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(VelvetorCustomEditText.this, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }
}
