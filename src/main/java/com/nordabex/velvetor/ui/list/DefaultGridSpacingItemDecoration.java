package com.nordabex.velvetor.ui.list;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;

public class DefaultGridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    // region - Fields
    /**
     * The loading recycler view.
     */
    VelvetorLoadingRecyclerView mRecyclerView;

    /**
     * The hosting activity.
     */
    Activity activity;

    /**
     * The number of columns for the grid layout.
     */
    int columns;
    // endregion

    public DefaultGridSpacingItemDecoration(VelvetorLoadingRecyclerView recyclerView, int columnsCount, Activity activity) {
        mRecyclerView = recyclerView;
        this.activity = activity;
        // columnsCount must be positive, because the edge checks divide by it.
        this.columns = columnsCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               RecyclerView parent, RecyclerView.State state) {

        // Outer edges get the full 16dp and inner edges get half. Two neighbouring cells therefore
        // add up to 16dp. With 2 columns, position 0 gets left 16 and right 8, position 1 gets
        // left 8 and right 16, and the gap between them is 16.
        int spacing = VelveTorApplication.dpToPx(16);
        int position = parent.getChildAdapterPosition(view);

        // Determine the view holder adjustments.
        if (isLeftViewHolder(position)) {
            outRect.left = spacing;
        } else {
            outRect.left = spacing / 2;
        }

        if (isRightViewHolder(position)) {
            outRect.right = spacing;
        } else {
            outRect.right = spacing / 2;
        }

        if (isTopViewHolder(position)) {
            // Only the first row gets a top inset. The space between later rows comes from the 8dp
            // bottom inset of the row above.
            outRect.top = VelveTorApplication.dpToPx(21);
        }
        outRect.bottom = spacing / 2;
    }

    /**
     * Determines if this {@link RecyclerView.ViewHolder} is on the left edge.
     *
     * @param position of the view holder.
     * @return true if it is on the left edge.
     */
    private boolean isLeftViewHolder(int position) {
        // A cell is in the first column when its position is a multiple of columns. With 3 columns
        // that is positions 0, 3 and 6.
        return (position == 0 || (position % this.columns == 0));
    }

    /**
     * Determines if this {@link RecyclerView.ViewHolder} is on the right edge.
     *
     * @param position of the view holder.
     * @return true if it is on the right edge.
     */
    private boolean isRightViewHolder(int position) {
        if (position == 0) {
            return false;
        } else {
            // A cell is in the last column when position + 1 is a multiple of columns. With 3
            // columns that is positions 2, 5 and 8.
            return ((position + 1) % this.columns == 0) ? true : false;
        }
    }

    /**
     * Determines if this {@link RecyclerView.ViewHolder} is on the top edge.
     *
     * @param position of the view holder.
     * @return true if it is in the first row.
     */
    private boolean isTopViewHolder(int position) {
        return position < columns;
    }

    /**
     * Returns the view holder's cell position, which must be less than the number of
     * columns in a row set in the adapter.
     *
     * @param position of the view holder.
     * @return cell position within a row.
     */
    private int getCellPositionInRow(int position) {
        return position % this.columns;
    }
}
