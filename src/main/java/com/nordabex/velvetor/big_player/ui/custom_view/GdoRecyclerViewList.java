/*
 * Loading recycler view that decides at construction, from screen size and theme, whether it is a
 * grid and how many columns it has. It exposes both through getters and sets no layout manager
 * itself.
 */
package com.nordabex.velvetor.big_player.ui.custom_view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordabex.velvetor.big_player.GdoThemeManager;
import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;

public class GdoRecyclerViewList extends VelvetorLoadingRecyclerView {
    private GdoActivity gdoActivity;
    /**
     * listType is 0 unless init picks a grid, which sets it to 1. mColumns still reads 2 when the
     * view stays a list.
     */
    private int listType = 0;
    private int mColumns = 2;

    public GdoRecyclerViewList(@NonNull Context context) {
        super(context);
        this.gdoActivity = (GdoActivity) context;
        init();
    }

    public GdoRecyclerViewList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.gdoActivity = (GdoActivity) context;
        init();
    }

    public GdoRecyclerViewList(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.gdoActivity = (GdoActivity) context;
        init();
    }


    private void init() {
        GdoThemeManager.IGdoThemeElements theme = this.gdoActivity
                .getGdoThemeManager()
                .getTheme(this);

        /**
         * screens larger than "normal" ("large", "xlarge") always use a 4 column grid,
         * otherwise the theme decides the layout
         */
        if (getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // Example: a screen reporting SCREENLAYOUT_SIZE_LARGE (3) exceeds NORMAL (2), so it
            // gets 4 columns before the theme is consulted.
            listType = 1;
            mColumns = 4;
            return;
        }

        if (!(theme instanceof GdoThemeManager.GdoList)) {
            return;
        }

        GdoThemeManager.GdoList listTheme = (GdoThemeManager.GdoList) theme;

        // A null or any other layout value keeps the list form. "grid" on a normal or smaller
        // screen gives 2 columns.
        if ("grid".equals(listTheme.layout)) {
            listType = 1;
            mColumns = 2;
        }

    }

    private int getScreenLayoutSize() {
        // Keeps only the size bits of screenLayout, giving one of the SCREENLAYOUT_SIZE_
        // constants, with UNDEFINED being 0.
        return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }


    public int getListType() {
        return listType;
    }

    public int getColumns() {
        return mColumns;
    }

}
