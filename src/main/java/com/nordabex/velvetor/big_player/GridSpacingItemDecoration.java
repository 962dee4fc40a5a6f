/*
 * Sets grid cell offsets for a GdoRecyclerViewList: adapter position 0 gets no offset, and cells
 * are counted from position 1 into rows of getColumns() cells. The left inset shrinks with the
 * cell's column, and cells in the first row get a larger top inset.
 */
package com.nordabex.velvetor.big_player;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.big_player.ui.custom_view.GdoRecyclerViewList;
import com.nordabex.velvetor.network.Client;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    GdoRecyclerViewList mRecyclerView;
    Activity activity;

    public GridSpacingItemDecoration(GdoRecyclerViewList recycler, Activity act) {
        this.mRecyclerView = recycler;
        this.activity = act;
    }

    private int dpToPx(int dp) {
        float density = Client.getInstance().getLastActivityDisplayed().getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Position 0 keeps zero offsets, so the column arithmetic below starts at position 1.
        int position = parent.getChildAdapterPosition(view);
        if (position == 0)
            return;
        // 16 is used as raw pixels, with no density conversion.
        int space = 16;
        // The step is computed with integer division: with 2 columns, 16*3/2/3 = 8, so the columns
        // get left insets of 16 and 8; with 3 columns the step is 5, giving 16, 11 and 6.
        outRect.left = space - (space * (mRecyclerView.getColumns() + 1) / mRecyclerView.getColumns() / (mRecyclerView.getColumns() + 1) * (getCellPositionInRow(position)));
        if (isTopViewHolder(position)) {
            outRect.bottom = space / 2;
            outRect.top = space;
        } else {
            outRect.top = space / 2;
            outRect.bottom = space / 2;
        }
    }

    private boolean isLeftViewHolder(int position) {
        return position - 1 == 0 || (position - 1) % mRecyclerView.getColumns() == 0;
    }

    private boolean isRightViewHolder(int position) {
        return position % mRecyclerView.getColumns() == 0;
    }

    /**
     * Positions 1 to getColumns() form the first row, because position 0 is excluded.
     */
    private boolean isTopViewHolder(int position) {
        return position <= mRecyclerView.getColumns();
    }

    /**
     * For example, with 2 columns, positions 1, 2 and 3 map to columns 0, 1 and 0.
     */
    private int getCellPositionInRow(int position) {
        return (position - 1) % mRecyclerView.getColumns();
    }
}
