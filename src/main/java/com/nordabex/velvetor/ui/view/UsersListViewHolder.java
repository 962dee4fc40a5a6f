/*
 * Binds a row holding a horizontal list of users, shown through a VelvetorLoadingRecyclerView
 * wrapper with a UserItemAdapter. The constructor installs a touch listener on the wrapper's inner
 * RecyclerView. Like the store row's listener, it uses vertical travel from touch-down and the
 * time since then to switch the parent list's vertical scrolling on or off. Here it also turns off
 * the wrapper's refresh layout on small moves. setData builds a new adapter on each bind and adds
 * snapping when exactly one user is shown.
 */
package com.nordabex.velvetor.ui.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.VelvetorLinearLayoutManager;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.list.UserItemAdapter;

import java.util.List;

public class UsersListViewHolder extends BaseRecyclerAdapter.BaseViewHolder<List<User>> {

    private UserItemAdapter mAdapter;
    /**
     * Wrapper around the real RecyclerView; the layout manager and adapter are set through the
     * wrapper, while touch and fling settings go to getRecyclerView().
     */
    private final VelvetorLoadingRecyclerView recyclerView;
    private final LinearLayoutManager mLayoutManager;
    private final Activity mActivity;
    /**
     * Touch-down Y and event time are recorded while the inner list is at rest; the move check
     * compares against them.
     */
    private float initialY = 0;
    private float actualY = 0;
    private long startTime;
    /**
     * Pixels of vertical travel beyond which the parent list may scroll.
     */
    private static final float MIN_MOVEMENT = 100F;

    public UsersListViewHolder(View itemView, Activity activity, final RecyclerView parentRecyclerView) {
        super(itemView);
        recyclerView = itemView.findViewById(R.id.user_list_recycler);
        mLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        mActivity = activity;
        // The listener goes on the inner RecyclerView held by the VelvetorLoadingRecyclerView
        // wrapper.
        recyclerView.getRecyclerView().addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    initialY = e.getY();
                    startTime = e.getEventTime();
                }

                if (e.getAction() == MotionEvent.ACTION_MOVE && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    actualY = e.getY();
                    float movement = Math.abs(initialY - actualY);
                    VelvetorLinearLayoutManager layoutManager = (VelvetorLinearLayoutManager) parentRecyclerView.getLayoutManager();
                    // The null check guards the whole if/else that follows; with no layout manager
                    // on the parent, nothing is changed.
                    if(layoutManager != null)
                    if (movement > MIN_MOVEMENT) {
                        layoutManager.setCanScrollVertically(true);
                    } else {
                        // A small vertical move turns off the wrapper's refresh layout before the
                        // timing check runs.
                        recyclerView.setRefreshLayoutEnabled(false);
                        // Example: 40 px of travel 60 ms after touch-down leaves the parent
                        // scrollable and returns early; the same travel at 200 ms locks the
                        // parent, so the horizontal drag goes to this list.
                        if((e.getEventTime() - startTime) < 100){
                            layoutManager.setCanScrollVertically(true);
                            return false;
                        }
                        layoutManager.setCanScrollVertically(false);
                    }
                }

                // While this list is dragged horizontally, lock the parent's vertical scroll
                if (e.getAction() == MotionEvent.ACTION_MOVE && rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // A horizontal drag in progress keeps the parent's vertical scrolling off.
                    VelvetorLinearLayoutManager layoutManager = (VelvetorLinearLayoutManager) parentRecyclerView.getLayoutManager();
                    if(layoutManager != null)
                    layoutManager.setCanScrollVertically(false);
                }

                // Lifting the finger always restores the parent's vertical scrolling.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    VelvetorLinearLayoutManager layoutManager = (VelvetorLinearLayoutManager) parentRecyclerView.getLayoutManager();
                    if(layoutManager != null)
                    layoutManager.setCanScrollVertically(true);
                }
                // The listener never takes over the gesture; it only adjusts the parent and the
                // wrapper.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

    }


    @Override
    public void setData(List<User> item) {
        // A new adapter is made on each bind, since the holder is reused for other rows.
        mAdapter = new UserItemAdapter(item, mActivity);
        // Clears any fling listener on the inner list, so fling handling from an earlier bind is
        // dropped before the new data decides whether addSnap runs.
        recyclerView.getRecyclerView().setOnFlingListener(null);
        recyclerView.setAdapter(mAdapter);
        // Reports the new item count to the wrapper together with its empty view and list view, so
        // it can update those views for this data.
        recyclerView.onAdapterItemsChanged(recyclerView.getRecyclerView(), (ViewGroup) recyclerView.getEmptyView(), recyclerView.getListView(), mAdapter.getItemCount());

        // Snapping is added only for a single user, sized by the user_element_width and
        // user_element_margin dimensions, which are read in pixels and truncated to int.
        if(item.size() == 1){
            recyclerView.addSnap((int) mActivity.getResources().getDimension(R.dimen.user_element_width),
                    (int) mActivity.getResources().getDimension(R.dimen.user_element_margin));
        }

    }

    @Override
    public void reset() {

    }
}
