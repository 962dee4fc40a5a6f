package com.nordabex.velvetor.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image view whose setCustomImage loads any drawable resource, vector drawables included, through
 * AppCompatResources.
 */
public class XTImageView extends XTAppCompatImageView {

    public XTImageView(Context context) {
        super(context);
    }

    public XTImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XTImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
