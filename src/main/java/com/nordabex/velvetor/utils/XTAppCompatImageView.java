package com.nordabex.velvetor.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * AppCompat image view whose setCustomImage loads any drawable resource, vector drawables
 * included, through AppCompatResources.
 */
public class XTAppCompatImageView extends AppCompatImageView {

    public XTAppCompatImageView(Context context) {
        super(context);
    }

    public XTAppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XTAppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A resource id of 0 (e.g. a failed getIdentifier lookup) clears the image.
     */
    public void setCustomImage(@DrawableRes int resId) {
        setImageDrawable(resId == 0 ? null : AppCompatResources.getDrawable(getContext(), resId));
    }
}
