/*
 * RelativeLayout that paints its background once, at construction, from the theme its host
 * GdoActivity gives for it. It checks the context type rather than casting, so in any other
 * context it stays an ordinary RelativeLayout.
 */
package com.nordabex.velvetor.big_player.ui.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.nordabex.velvetor.big_player.GdoThemeManager;
import com.nordabex.velvetor.big_player.ui.GdoActivity;

public class GdoRelativeLayout extends RelativeLayout {
    public GdoRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public GdoRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GdoRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (!(context instanceof GdoActivity)) {
            return;
        }
        GdoThemeManager.IGdoThemeElements theme = ((GdoActivity) context)
                .getGdoThemeManager()
                .getTheme(this);
        // Only a GdoView theme carries the background colour used here.
        if (!(theme instanceof GdoThemeManager.GdoView)) {
            return;
        }
        setBackgroundFromTheme((GdoThemeManager.GdoView) theme);
    }


    /**
     * A null background_color keeps the XML background. An unparsable one is logged and also
     * leaves the background unchanged.
     */
    private void setBackgroundFromTheme(GdoThemeManager.GdoView theme) {
        if (theme.background_color == null) {
            return;
        }

        try {
            this.setBackgroundColor(Color.parseColor(theme.background_color));
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), "string cannot be parsed in color");
        }
    }

}
