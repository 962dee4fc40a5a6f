/*
 * Button that restyles itself from the current theme before each draw. Through the Client
 * singleton, it asks the last displayed activity for its theme manager and the theme matching this
 * button. When that theme is a GdoButton, its background and title colours are applied and normal
 * drawing follows. Otherwise the button draws unchanged.
 */
package com.nordabex.velvetor.big_player.ui.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.nordabex.velvetor.big_player.GdoThemeManager;
import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.network.Client;

public class GdoCompatButton extends AppCompatButton {
    public GdoCompatButton(@NonNull Context context) {
        super(context);
    }

    public GdoCompatButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GdoCompatButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The theme is looked up on every draw rather than once, so it follows whichever activity
        // Client last recorded. The cast expects that activity to be a GdoActivity.
        GdoActivity act = (GdoActivity) Client.getInstance().getLastActivityDisplayed();
        GdoThemeManager.IGdoThemeElements theme = act
                .getGdoThemeManager()
                .getTheme(this);
        if (!(theme instanceof GdoThemeManager.GdoButton)) {
            super.onDraw(canvas);
            return;
        }

        GdoThemeManager.GdoButton buttonTheme = (GdoThemeManager.GdoButton) theme;
        setBackgroundFromTheme(buttonTheme);
        setTitleColorFromTheme(buttonTheme);

        super.onDraw(canvas);
    }

    /**
     * A null background_color keeps the current background. A value Color.parseColor rejects is
     * logged, and the background stays as it was.
     */
    private void setBackgroundFromTheme(GdoThemeManager.GdoButton theme) {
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
     * Runs before super.onDraw, so this same draw already uses the new label colour. A null or
     * unparsable title_color leaves the text colour as it was.
     */
    private void setTitleColorFromTheme(GdoThemeManager.GdoButton theme) {
        if (theme.title_color == null) {
            return;
        }

        try {
            this.setTextColor(Color.parseColor(theme.title_color));
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), "string cannot be parsed in color");
        }
    }

}
