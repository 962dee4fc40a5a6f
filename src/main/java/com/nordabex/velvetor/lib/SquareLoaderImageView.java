package com.nordabex.velvetor.lib;

import android.content.Context;
import android.util.AttributeSet;

import com.elyeproj.loaderviewlibrary.LoaderImageView;

/**
 * Shimmering loader image view whose height always equals its width.
 */
public class SquareLoaderImageView extends LoaderImageView {

    public SquareLoaderImageView(Context context) {
        super(context);
    }

    public SquareLoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLoaderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
