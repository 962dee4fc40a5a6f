package com.nordabex.velvetor.utils;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Image view clipped to the circle inscribed in its bounds; the background is clipped as well.
 * Client loads remote images into it like into any other ImageView.
 */
public class XTCircleImageView extends XTAppCompatImageView {

    public XTCircleImageView(Context context) {
        super(context);
        init();
    }

    public XTCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XTCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int size = Math.min(view.getWidth(), view.getHeight());
                int left = (view.getWidth() - size) / 2;
                int top = (view.getHeight() - size) / 2;
                outline.setOval(left, top, left + size, top + size);
            }
        });
        setClipToOutline(true);
    }
}
