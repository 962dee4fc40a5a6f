/*
 * Compound view that shows one of three states inside a swipe-to-refresh container: a RecyclerView
 * of results, a second RecyclerView of placeholder shimmer rows, or an empty layout holding the
 * children declared in XML. onFinishInflate looks up the inflated parts and moves every child
 * except the refresh layout into the empty layout. setAdapter registers an observer, fills the
 * shimmer list with five placeholder rows and shows it until an insert raises the item count above
 * the minimum. The show methods and the no-result helpers post their visibility changes to the
 * main thread, and the inner views' states are saved together in one SavedState.
 */
package com.nordabex.velvetor.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.ui.base.BaseDiffRecyclerAdapter;
import com.nordabex.velvetor.ui.base.GetShimmeringViewHolder;
import com.nordabex.velvetor.ui.explore.MostInterestingRecyclerAdapter;
import com.nordabex.velvetor.ui.explore.ShowcaseRecyclerAdapter;
import com.nordabex.velvetor.utils.VelvetorNoResultLayout;

import java.util.ArrayList;
import java.util.List;

public class LoadingRecyclerView extends RelativeLayout {

    private final String TAG = getClass().getSimpleName();

    /**
     * Number of placeholder rows that each setAdapter call puts in the shimmer list.
     */
    private static final int SHIMMER_ARRAY_LENGHT = 5;

    private SwipeRefreshLayout mRefreshLayout = null;

    private RecyclerView mRecyclerView = null;

    /**
     * Placeholder list shown while loading; setAdapter gives it a new adapter and layout manager
     * each time.
     */
    private RecyclerView shimmerRecycler;

    /**
     * Receives the children declared in XML and any later single-argument addView calls;
     * showEmptyView is what makes it visible.
     */
    private FrameLayout mEmptyLayout = null;

    private RelativeLayout mRecyclerContainer = null;

    // Item count at or below which the shimmering list is shown instead of the results.
    private int mMinimumViews;

    /**
     * May be absent from the inflated layout, in which case the no-result helpers return without
     * doing anything.
     */
    private VelvetorNoResultLayout mVelvetorNoResultLayout;

    /**
     * No inflater will call onFinishInflate for a view built in code, so this constructor calls it
     * itself; the two XML constructors leave that to the inflater.
     */
    public LoadingRecyclerView(final Context context) {
        super(context);
        initialize(context);
        onFinishInflate();
    }

    public LoadingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public LoadingRecyclerView(final Context context, final AttributeSet attrs,
                               final int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(final Context context) {
        // Inflates with this view as parent, so the layout's top-level views become direct
        // children that onFinishInflate sorts afterwards.
        LayoutInflater.from(context).inflate(R.layout.loading_recycler_view, this);
    }

    public View getEmptyView() {
        if (mEmptyLayout == null) {
            return null;
        }
        // Returns the first view moved into the empty layout, or null before onFinishInflate has
        // run.
        return mEmptyLayout.getChildAt(0);
    }

    public void forceGoneNoResult() {
        if (mVelvetorNoResultLayout == null) return;

        // Posting to the main looper means the change is applied on the main thread even when this
        // is called from another thread.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mVelvetorNoResultLayout.setVisibility(GONE);
            }
        });
    }

    public void enableNoResult(String message, @DrawableRes Integer id) {
        if (mVelvetorNoResultLayout == null) return;

        // A null message or icon leaves the one already shown in place.
        if (message != null)
            mVelvetorNoResultLayout.setMessage(message);

        if (id != null) {
            // The drawable is loaded with the application's resources and theme rather than this
            // view's context.
            Drawable imageRes = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), id, VelveTorApplication.getAppContext().getTheme());
            mVelvetorNoResultLayout.setIcon(imageRes);
        }

        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mVelvetorNoResultLayout.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mRefreshLayout = ((SwipeRefreshLayout) findViewById(R.id.loading_recycler_view_refresh));
        mRecyclerView = ((RecyclerView) findViewById(R.id.loading_recycler_view_recycler));
        shimmerRecycler = ((RecyclerView) findViewById(R.id.loading_recycler_view_listview));
        mVelvetorNoResultLayout = ((VelvetorNoResultLayout) findViewById(R.id.list_no_result));
        // Item animations on the results list are turned off; setItemAnimator can turn them back
        // on.
        mRecyclerView.setItemAnimator(null);
        mEmptyLayout = (FrameLayout) findViewById(R.id.loading_recycler_view_empty);
        mRecyclerContainer = (RelativeLayout) findViewById(R.id.loading_recycler_view_container);

        // Move all children to our private empty layout
        final List<View> childrenList = new ArrayList<View>();
        // Children are collected first and moved in a second loop, because removing while indexing
        // would skip some: with children refresh, a, b, removing a at index 1 shifts b to index 1,
        // and the loop would then move on to index 2 and miss b.
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = getChildAt(i);
            if (childView.getId() != mRefreshLayout.getId()) {
                childrenList.add(childView);
            }
        }
        for (final View view : childrenList) {
            removeView(view);
            mEmptyLayout.addView(view);
        }

        this.setSaveEnabled(true);
    }

    @Override
    public void addView(final View child) {
        if (mEmptyLayout == null) { // still inflating, the empty layout is not there yet
            // Children added by the inflater before onFinishInflate arrive here and are attached
            // to this view; onFinishInflate then moves them into the empty layout.
            super.addView(child);
        } else {
            mEmptyLayout.addView(child);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable parcelable = super.onSaveInstanceState();
        final SavedState ss = new SavedState(parcelable);
        ss.minimumViews = mMinimumViews;
        ss.childrenStates = new SparseArray();
        // All four hierarchies write into one SparseArray keyed by view id, so a view id repeated
        // across them keeps only the state written last.
        mEmptyLayout.saveHierarchyState(ss.childrenStates);
        mRefreshLayout.saveHierarchyState(ss.childrenStates);
        mRecyclerView.saveHierarchyState(ss.childrenStates);
        mRecyclerContainer.saveHierarchyState(ss.childrenStates);
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Assumes the state came from onSaveInstanceState above; restoring the hierarchies in the
        // same order as saving gives the same view-id lookups.
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mMinimumViews = ss.minimumViews;
        mEmptyLayout.restoreHierarchyState(ss.childrenStates);
        mRefreshLayout.restoreHierarchyState(ss.childrenStates);
        mRecyclerView.restoreHierarchyState(ss.childrenStates);
        mRecyclerContainer.restoreHierarchyState(ss.childrenStates);
    }

    @Override
    protected void dispatchSaveInstanceState(final SparseArray<Parcelable> container) {
        // Only this view's own state goes into the window's container; the children travel inside
        // SavedState from onSaveInstanceState instead.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(final SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    public void setMinimumViews(final int minimumViews) {
        if (mRecyclerView.getAdapter() != null) { // Too late? Then it cannot work.
            throw new IllegalStateException(
                    "Minimum views must be called before the adapter has been set");
        }
        // With the default of 0, results appear once a single item has been inserted.
        mMinimumViews = minimumViews;
    }

    public int getMinimumViews() {
        return mMinimumViews;
    }

    public void onAdapterItemsChanged(final RecyclerView recyclerView,
                                      final ViewGroup emptyView,
                                      final RecyclerView listView, final int itemsInAdapter) {
        // Example: with a minimum of 2, an insert that leaves 2 items keeps the shimmer list, and
        // one that leaves 3 shows the results; the empty view is hidden in both branches.
        if (itemsInAdapter <= mMinimumViews) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public RecyclerView getListView() {
        return shimmerRecycler;
    }

    /**
     * Reacts only to inserts; onChanged is empty, so removals and notifyDataSetChanged do not
     * switch the visible list.
     */
    private final RecyclerView.AdapterDataObserver mAdapterObserver =
            new RecyclerView.AdapterDataObserver() {

                @Override
                public void onChanged() {
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    // Any insert hides the no-result layout at once, on the thread that notified
                    // the adapter rather than through a post.
                    mVelvetorNoResultLayout.setVisibility(GONE);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        onAdapterItemsChanged(mRecyclerView, mEmptyLayout, shimmerRecycler, adapter.getItemCount());
                    }
                }
            };

    public void showEmptyView() {
        Log.d(TAG, "showEmptyView");
        // Posted changes run later, after current main-thread work, and in posting order, so the
        // last show call posted decides which list ends up visible.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            mEmptyLayout.setVisibility(VISIBLE);
            shimmerRecycler.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
        });
    }

    public void showResultList() {
        Log.d(TAG, "showResultList");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            mEmptyLayout.setVisibility(View.GONE);
            shimmerRecycler.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        });
    }

    public void showShimmeringView() {
        Log.d(TAG, "showShimmeringView");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            mEmptyLayout.setVisibility(View.GONE);
            shimmerRecycler.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        });
    }

    public void setAdapter(final RecyclerView.Adapter adapter) {
        final RecyclerView.Adapter oldAdapter = mRecyclerView.getAdapter();
        if (oldAdapter != null) {
            try {
                oldAdapter.unregisterAdapterDataObserver(mAdapterObserver);
            } catch (IllegalStateException e) {
                // The previous adapter was attached without this observer.
            }
        }
        mRecyclerView.setAdapter(adapter);

        if (adapter != null) {
            // listen for items changes to hide/show empty view
            adapter.registerAdapterDataObserver(mAdapterObserver);
            ArrayList<Object> objects =
                    new ArrayList<>(SHIMMER_ARRAY_LENGHT);
            for (int i = 0; i < SHIMMER_ARRAY_LENGHT; i++) {
                objects.add(null);
            }

            int shimmerLayout;
            // An adapter implementing GetShimmeringViewHolder is asked for its layout through a
            // BaseDiffRecyclerAdapter cast; when it is not one, the fallback uses the showcase row
            // for ShowcaseRecyclerAdapter and the ad row otherwise.
            if(adapter instanceof GetShimmeringViewHolder) {
                try {
                    shimmerLayout = ((BaseDiffRecyclerAdapter) adapter).getShimmeringViewHolder();
                } catch(ClassCastException e) {
                    shimmerLayout = adapter instanceof ShowcaseRecyclerAdapter ? R.layout.showcase_recycler_item : R.layout.ad_recycler_item;
                }
            } else {
                // Other adapters get the showcase row only for MostInterestingRecyclerAdapter and
                // the ad row for everything else.
                shimmerLayout = adapter instanceof MostInterestingRecyclerAdapter ? R.layout.showcase_recycler_item : R.layout.ad_recycler_item;
            }

            ShimmeringListAdapter shimmeringListAdapter = new ShimmeringListAdapter(
                    SHIMMER_ARRAY_LENGHT, shimmerLayout);
            shimmerRecycler.setAdapter(shimmeringListAdapter);

            // The shimmer list copies orientation and reverse layout from the results list's
            // manager, so setLayoutManager must be called before setAdapter for them to match;
            // with no linear manager the shimmer list is vertical.
            RecyclerView.LayoutManager currentLayoutManager = getLayoutManager();
            if (currentLayoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) currentLayoutManager;
                shimmerRecycler.setLayoutManager(new LinearLayoutManager
                        (getContext(), layoutManager.getOrientation(),
                                layoutManager.getReverseLayout()));
            } else {
                shimmerRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            }

            // The shimmer list is shown on every non-null adapter, even one that already holds
            // items, until a later insert switches to the results.
            showShimmeringView();
        }
        mAdapterObserver.onChanged();
    }

    /**
     * Attaches centre snapping to both lists and pads the first and last items so that they too
     * can sit in the middle of the screen.
     */
    public void addSnap(int width, int margin) {
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerView);

        SnapHelper snapHelperLoading = new LinearSnapHelper();
        snapHelperLoading.attachToRecyclerView(shimmerRecycler);

        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect,
                                       @NonNull View view,
                                       @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position =
                        parent.getChildViewHolder(view).getAdapterPosition();
                int itemCount = state.getItemCount();

                // apply margin only if its the first or the last item
                if (position == 0 || position == itemCount - 1) {
                    // Example: width 300 and margin 20 give an item width of 340 and half 170; on
                    // a 1080-pixel display the half is 540, so the first item gets 370 on the left
                    // and the last 370 on the right.
                    int itemWidth = width + (2 * margin);
                    int halfItemWidth =
                            itemWidth / 2;
                    int halfDisplayWidth =
                            Resources.getSystem().getDisplayMetrics().widthPixels / 2;
                    int offset = (halfDisplayWidth - halfItemWidth);
                    if (position == 0) {
                        outRect.left = offset;
                    } else {
                        outRect.right = offset;
                    }
                }
            }
        };

        mRecyclerView.addItemDecoration(itemDecoration);
        // The same decoration object serves both lists, so the placeholders line up with the
        // results they stand in for.
        shimmerRecycler.addItemDecoration(itemDecoration);
    }

    public RecyclerView.Adapter getAdapter() {
        return mRecyclerView.getAdapter();
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mRecyclerView.getLayoutManager();
    }

    public void setLayoutManager(final RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void addItemDecoration(final RecyclerView.ItemDecoration
                                          itemDecoration) {
        mRecyclerView.addItemDecoration(itemDecoration);
    }

    public void addItemDecoration(final RecyclerView.ItemDecoration itemDecoration,
                                  final int index) {
        mRecyclerView.addItemDecoration(itemDecoration, index);
    }

    public void setItemAnimator(final RecyclerView.ItemAnimator animator) {
        mRecyclerView.setItemAnimator(animator);
    }

    public void setRefreshing(final boolean isRefreshing) {
        mRefreshLayout.setRefreshing(isRefreshing);
    }

    public void setRefreshLayoutEnabled(boolean enabled){
        mRefreshLayout.setEnabled(enabled);
    }

    public void setOnRefreshListener(final SwipeRefreshLayout.OnRefreshListener listener) {
        mRefreshLayout.setOnRefreshListener(listener);
    }

    public boolean isRefreshing() {
        return mRefreshLayout.isRefreshing();
    }

    /**
     * Holds the minimum count and the combined child states; writeToParcel writes them in the same
     * order the Parcel constructors read them back.
     */
    static class SavedState extends BaseSavedState {
        private SparseArray childrenStates;
        private int minimumViews;

        public SavedState(final Parcelable state) {
            super(state);
        }

        public SavedState(final Parcel in) {
            super(in);
            // Without a passed loader, the SparseArray is read with this class's own class loader.
            childrenStates = in.readSparseArray(getClass().getClassLoader());
            minimumViews = in.readInt();
        }

        /**
         * The Creator chosen in function of the SDK version.
         */

        public static final ClassLoaderCreator<SavedState>
                CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                // From API N the framework supplies a loader, which the loader-taking constructor
                // uses for both the super state and the SparseArray.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    /* Need the ClassLoader for the initial object creation. */
                    return new SavedState(in, loader);
                } else {
                    return new SavedState(in);
                }
            }


            @Override
            public SavedState createFromParcel(final Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeSparseArray(childrenStates);
            out.writeInt(minimumViews);
        }

        public SavedState(final Parcel source, final ClassLoader loader) {
            super(source, loader);

            childrenStates = source.readSparseArray(loader);
            minimumViews = source.readInt();
        }
    }

    /**
     * Adapter with a fixed number of identical rows inflated from one layout; binding does
     * nothing, so each row shows the layout exactly as inflated.
     */
    public class ShimmeringListAdapter extends RecyclerView.Adapter<ShimmeringListAdapter.ShimmeringViewHolder> {
        private final int shimmerCount;
        private final int shimmerLayout;

        public ShimmeringListAdapter(int shimmerCount, @LayoutRes int shimmerLayout) {
            this.shimmerLayout = shimmerLayout;
            this.shimmerCount = shimmerCount;
        }

        @NonNull
        @Override
        public ShimmeringViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View listCell = inflater.inflate(shimmerLayout, parent, false);
            return new ShimmeringViewHolder(listCell);
        }

        @Override
        public int getItemCount() {
            return shimmerCount;
        }

        @Override
        public void onBindViewHolder(@NonNull ShimmeringViewHolder holder, int position) {}

        class ShimmeringViewHolder extends RecyclerView.ViewHolder {
            ShimmeringViewHolder(View view) {
                super(view);
            }
        }
    }
}
