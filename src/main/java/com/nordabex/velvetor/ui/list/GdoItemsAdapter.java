/*
 * Feeds a RecyclerView from an AsyncPagedListDiffer with one extra header row at position 0, so
 * every item position is shifted by one. listType picks list or grid layouts for the created view
 * holders and for the shimmer placeholder. The header shows the campaign image of the hosting
 * GdoActivity, so the activity passed in must be one. Grid items size themselves from the column
 * count of the GdoRecyclerViewList, so setRecyclerView must be called before grid rows are bound.
 */
package com.nordabex.velvetor.ui.list;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.big_player.model.GdoItem;
import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoRecyclerViewList;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.view.GdoHeaderViewHolder;
import com.nordabex.velvetor.ui.view.GdoItemGridViewHolder;
import com.nordabex.velvetor.ui.view.GdoItemViewHolder;

import java.util.List;

public class GdoItemsAdapter extends BaseDiffRecyclerAdapter<GdoItem> implements BaseRecyclerAdapterCallback<GdoItem> {
    private final AsyncPagedListDiffer<GdoItem> differ;
    private GdoRecyclerViewList mRecyclerView;
    private Activity mActivity;
    public final int VIEWTYPE_HEADER = 0;
    public final int VIEWTYPE_ITEM = 1;
    private Integer previouslySelectedItem;
    private Integer itemSelected;
    int listType;

    /**
     * The differ is supplied from outside and holds the paged data; addItems, getItemCount and
     * getItem all go through it.
     */
    public GdoItemsAdapter(AsyncPagedListDiffer<GdoItem> differ, Activity activity) {
        this.differ = differ;
        mActivity = activity;
    }

    public void setRecyclerView(GdoRecyclerViewList recyclerView) {
        mRecyclerView = recyclerView;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    @Override
    protected DiffUtil.ItemCallback<GdoItem> getDiffCallback() {
        return new DiffUtil.ItemCallback<GdoItem>() {
            @Override
            public boolean areItemsTheSame(GdoItem oldItem, GdoItem newItem) {
                return oldItem.id == newItem.id;
            }

            @Override
            public boolean areContentsTheSame(GdoItem oldItem, GdoItem newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // list type 1 uses the grid layouts
        if (this.listType == 1) {
            if (viewType == VIEWTYPE_HEADER) {
                View itemView = inflater.inflate(R.layout.gdo_grid_header_viewholder, parent,
                        false);
                return new GdoHeaderViewHolder(itemView, mActivity);
            } else {
                View itemView = inflater.inflate(R.layout.gdo_item_grid_viewholder, parent, false);
                return new GdoItemGridViewHolder(itemView);
            }
        } else {
            if (viewType == VIEWTYPE_HEADER) {
                View itemView = inflater.inflate(R.layout.gdo_header_viewholder, parent,
                        false);
                return new GdoHeaderViewHolder(itemView, mActivity);
            } else {
                View itemView = inflater.inflate(R.layout.gdo_item_viewholder, parent, false);
                return new GdoItemViewHolder(itemView);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GdoHeaderViewHolder) {
            ((GdoHeaderViewHolder) holder).setXTImage(((GdoActivity) mActivity).getGdoCampaign().image_url);
        }
        // A null item here is a paged placeholder that has not loaded yet, so the holder is reset
        // instead of filled.
        if (holder instanceof GdoItemViewHolder) {
            GdoItemViewHolder gdoItemViewHolder = (GdoItemViewHolder) holder;
            GdoItem item = getItem(position);
            if (item == null) {
                gdoItemViewHolder.reset();
                return;
            }

            int deviceColums = ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).width / 2;

            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            // List rows get a square image of half the screen width less 16dp: on a 1080px screen
            // at density 3 that is 540 - 48 = 492px on each side.
            int width = screenSize.x / 2 - dpToPx(16);
            setClickFromViewHolder(gdoItemViewHolder);
            ViewGroup.LayoutParams layoutParams = gdoItemViewHolder.getImageContainer().getLayoutParams();
            layoutParams.height = width;
            layoutParams.width = width;
            gdoItemViewHolder.setLayoutParamsImage(layoutParams);
            gdoItemViewHolder.setData(item);
        }
        if (holder instanceof GdoItemGridViewHolder) {
            GdoItemGridViewHolder gdoItemGridViewHolder = (GdoItemGridViewHolder) holder;
            GdoItem item = getItem(position);
            if (item == null) {
                gdoItemGridViewHolder.reset();
                return;
            }

            // Grid items split the screen width after a 16dp margin on both sides of every column:
            // with 3 columns at density 2 the margins take dpToPx(64) = 128px, so a 1080px screen
            // gives (1080 - 128) / 3 = 317px per item after integer division.
            int dimensMargins = dpToPx((mRecyclerView.getColumns() + 1) * 16);
            int screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
            int imageSize = (screenWidth - dimensMargins) / mRecyclerView.getColumns();
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            params.width = imageSize;
            holder.itemView.setLayoutParams(params);
            setClickFromViewHolder(gdoItemGridViewHolder);
            gdoItemGridViewHolder.setData(item);
        }
    }

    /**
     * The cast truncates: 16dp at density 2.625 gives 42px, not 42.5.
     */
    private int dpToPx(int dp) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    @Override
    public int getShimmeringViewHolder() {
        if (listType == 0)
            return R.layout.gdo_item_viewholder;
        else
            return R.layout.gdo_item_grid_viewholder;
    }

    @Override
    public void onLongClickItemViewHolder(int position, View v) {

    }

    @Override
    public void addItems(List<GdoItem> moreItems) {
        differ.submitList((PagedList<GdoItem>) moreItems);
    }

    @Override
    public int getItemCount() {
        return differ.getItemCount() + 1;
    }

    @Override
    public GdoItem getItem(int position) {
        if (position == 0)
            return null;
        return differ.getItem(position - 1);
    }

    @Override
    public void onClickItemViewHolder(int position, View view) {
        if (listener != null) {
            listener.onClickItem(position, getItem(position), view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEWTYPE_HEADER : VIEWTYPE_ITEM;
    }
}
