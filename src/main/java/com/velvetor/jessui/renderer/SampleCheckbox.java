/*
 * Subclasses Checkbox, passing the three view constructor arguments straight to it and adding no
 * behavior.
 */
package com.velvetor.jessui.renderer;

import android.content.Context;
import android.util.AttributeSet;

import com.velvetor.jessui.renderer.controls.Checkbox;

public class SampleCheckbox extends Checkbox {
    public SampleCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
