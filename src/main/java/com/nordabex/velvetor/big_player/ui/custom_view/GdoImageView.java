/*
 * Image view with a loading state that reads its theme once, at construction, from the hosting
 * GdoActivity. An image theme supplies a background colour, applied before each draw, and a source
 * URL exposed as the placeholder. Without one, the view draws as a plain LoaderImageView. Images
 * load through the Picasso instance held by the Client singleton.
 */
package com.nordabex.velvetor.big_player.ui.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elyeproj.loaderviewlibrary.LoaderImageView;
import com.nordabex.velvetor.big_player.GdoThemeManager;
import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.network.Client;

public class GdoImageView extends LoaderImageView {
    /**
     * theme holds whatever the manager returned. imageTheme is the same object cast, and stays
     * null when it is not a GdoImage.
     */
    GdoThemeManager.IGdoThemeElements theme;
    GdoThemeManager.GdoImage imageTheme;

    //if no image theme is available, isCustomTheme is set to false.
    private boolean isCustomTheme = true;
    private String placeholder;

    public GdoImageView(@NonNull Context context) {
        super(context);
        // Each constructor casts its context to GdoActivity, so inflating the view in any other
        // context fails with ClassCastException.
        init((GdoActivity) context);
    }

    public GdoImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init((GdoActivity) context);
    }

    public GdoImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init((GdoActivity) context);
    }


    private void init(GdoActivity act) {
        this.theme = act
                .getGdoThemeManager()
                .getTheme(this);
        if (!(this.theme instanceof GdoThemeManager.GdoImage)) {
            isCustomTheme = false;
            return;
        }

        imageTheme = (GdoThemeManager.GdoImage) this.theme;
        //placeholder = image url taken from the theme.
        placeholder = imageTheme.src_url;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // isCustomTheme guards imageTheme, which is null in this case.
        if (!isCustomTheme) {
            super.onDraw(canvas);
            return;
        }

        this.setBackgroundFromTheme(imageTheme);


        super.onDraw(canvas);
    }

    private void setBackgroundFromTheme(GdoThemeManager.GdoImage theme) {
        if (theme.background_color == null) {
            return;
        }

        try {
            this.setBackgroundColor(Color.parseColor(theme.background_color));
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), "string cannot be parsed in color");
        }
    }

    /**
     * Picasso loads the uri asynchronously into this view. The placeholder URL is not part of this
     * request.
     */
    public void setGdoImage(Uri uri) {
        Client.getInstance()
                .getPicasso()
                .load(uri)
                .into(this);
    }

    /**
     * Null when no image theme was found or its src_url is null.
     */
    public String getPlaceholder() {
        return placeholder;
    }
}
