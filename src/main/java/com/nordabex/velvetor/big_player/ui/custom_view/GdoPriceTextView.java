/*
 * Text view with a loading state that takes its text colour once, at construction, from a price
 * theme supplied by the hosting GdoActivity. With no price theme or no text_color, it keeps its
 * normal colour.
 */
package com.nordabex.velvetor.big_player.ui.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.big_player.GdoThemeManager;
import com.nordabex.velvetor.big_player.ui.GdoActivity;

public class GdoPriceTextView extends LoaderTextView {


    /**
     * Null unless the activity's theme for this view is a GdoPrice.
     */
    GdoThemeManager.GdoPrice priceTheme;

    public GdoPriceTextView(@NonNull Context context) {
        super(context);
        // The context must be a GdoActivity; any other context fails the cast.
        init((GdoActivity) context);
    }

    public GdoPriceTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init((GdoActivity) context);
    }

    public GdoPriceTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init((GdoActivity) context);
    }

    private void init(GdoActivity act) {
        GdoThemeManager.IGdoThemeElements theme = act.getGdoThemeManager().getTheme(this);
        if (!(theme instanceof GdoThemeManager.GdoPrice)) {
            return;
        }
        priceTheme = (GdoThemeManager.GdoPrice) theme;
        setTextColorFromTheme(priceTheme);

    }

    /**
     * A colour string that Color.parseColor rejects is logged and ignored. "#80000000", for
     * example, gives half-transparent black.
     */
    private void setTextColorFromTheme(GdoThemeManager.GdoPrice theme) {
        if (theme.text_color == null) {
            return;
        }

        try {
            this.setTextColor(Color.parseColor(theme.text_color));
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), "string cannot be parsed in color");
        }
    }

}
