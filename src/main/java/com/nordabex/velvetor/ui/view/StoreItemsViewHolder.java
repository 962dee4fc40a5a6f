/*
 * Binds one store row of a feed: a header with the store's avatar, name, distance and a menu
 * button, plus a horizontal RecyclerView of that store's ads. The constructor registers with
 * FollowTrackerHandler and installs a touch listener that switches the parent list's vertical
 * scrolling on or off through its VelvetorLinearLayoutManager, based on vertical travel and the
 * time since touch-down. setStoreAttr stores the user that setData hands to AdStoreItemAdapter and
 * that OnChanged keeps updated. Taps open the user's detail fragment or a FollowMenuDialog, both
 * through the Activity cast to MainActivity.
 */
package com.nordabex.velvetor.ui.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.lib.VelvetorLinearLayoutManager;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.UserDetailFragment;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.list.AdStoreItemAdapter;
import com.nordabex.velvetor.ui.picker.FollowMenuDialog;
import com.nordabex.velvetor.utils.FollowTrackerHandler;
import com.nordabex.velvetor.utils.XTAppCompatImageView;
import com.nordabex.velvetor.utils.XTCircleImageView;

import java.util.List;

public class StoreItemsViewHolder extends BaseRecyclerAdapter.BaseViewHolder<List<XTAd>> implements FollowTrackerHandler.OnFollowChangedListener {

    private final RecyclerView recyclerView;
    private final LinearLayoutManager mLayoutManager;
    /**
     * Height the inner list has in the layout, captured once so setData can restore it after an
     * earlier bind enlarged it.
     */
    private final int defaultListHeight;
    private Activity mActivity;
    private LoaderTextView storeTitle;
    private LoaderTextView storeDistance;
    private XTAppCompatImageView storeVerified;
    private XTCircleImageView storeImage;
    private AppCompatImageButton storeButton;
    private View storeContainer;
    private LinearLayout titleParentLayout;
    private AdStoreItemAdapter mAdapter;
    private FollowMenuDialog dialogFragment;
    private User mUser;
    /**
     * Y of the last touch-down seen while the inner list was at rest; the move check measures
     * vertical travel from it.
     */
    private Float initialY = 0.0f;
    private Float actualY = 0.0f;
    /**
     * Event time of that touch-down, in milliseconds, used for the 100 ms grace check.
     */
    private long startTime;
    private static final long MAX_TIME_ELAPSE = 50000;
    /**
     * Vertical travel, in pixels, beyond which a gesture is treated as scrolling the parent list.
     */
    private static final float MIN_MOVEMENT = 100F;

    public StoreItemsViewHolder(View itemView, final Activity activity, final RecyclerView parentRecyclerView) {
        super(itemView);
        recyclerView = itemView.findViewById(R.id.store_list_recycler);
        defaultListHeight = recyclerView.getLayoutParams().height;
        mLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        // Registers for follow-state broadcasts, which OnChanged applies to mUser.
        FollowTrackerHandler.getInstance().addListener(this);

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Only a touch-down while the list is at rest starts a new measurement; a touch
                // during a fling keeps the old baseline.
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    initialY = e.getY();
                    startTime = e.getEventTime();
                }

                if (e.getAction() == MotionEvent.ACTION_MOVE && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    actualY = e.getY();
                    // Example: a touch-down at y=400 and a move to y=520 give 120 px, over
                    // MIN_MOVEMENT, so the parent may scroll vertically; a move to y=460 (60 px)
                    // falls to the else branch.
                    if (Math.abs(initialY - actualY) > MIN_MOVEMENT) {
                        VelvetorLinearLayoutManager layoutManager = (VelvetorLinearLayoutManager) parentRecyclerView.getLayoutManager();
                        layoutManager.setCanScrollVertically(true);
                    } else {
                        final VelvetorLinearLayoutManager layoutManager = (VelvetorLinearLayoutManager) parentRecyclerView.getLayoutManager();

                        // Within the first 100 ms after touch-down, small moves still let the
                        // parent scroll. The early return skips nothing, because the later checks
                        // need a dragging state or ACTION_UP. After 100 ms, for example 60 px at
                        // 150 ms, the parent is locked so this list can take a horizontal drag.
                        if((e.getEventTime() - startTime) < 100){
                            layoutManager.setCanScrollVertically(true);
                            return false;
                        }

                        layoutManager.setCanScrollVertically(false);
                    }

                }

                // While this list is dragged horizontally, lock the parent's vertical scroll
                if (e.getAction() == MotionEvent.ACTION_MOVE && rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    VelvetorLinearLayoutManager layoutManager = (VelvetorLinearLayoutManager) parentRecyclerView.getLayoutManager();
                    layoutManager.setCanScrollVertically(false);
                }

                // Lifting the finger always releases the lock, so the parent is not left unable to
                // scroll.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    VelvetorLinearLayoutManager layoutManager = (VelvetorLinearLayoutManager) parentRecyclerView.getLayoutManager();
                    layoutManager.setCanScrollVertically(true);
                }
                // Returning false means the gesture is never taken over; the listener only adjusts
                // the parent's layout manager and lets the inner list handle touches normally.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        mActivity = activity;
        storeTitle = itemView.findViewById(R.id.store_ad_title);
        storeDistance = itemView.findViewById(R.id.store_ad_distance);
        storeVerified = itemView.findViewById(R.id.store_ad_icon_verified);
        storeImage = itemView.findViewById(R.id.store_ad_image);
        storeButton = itemView.findViewById(R.id.store_item_menu);
        storeContainer = itemView.findViewById(R.id.store_container);
    }

    @Override
    public void setData(List<XTAd> items) {
        // The adapter receives mUser from the most recent setStoreAttr call, or null if none has
        // run yet.
        mAdapter = new AdStoreItemAdapter(items, mActivity, mUser);
        // Holders are recycled, so both branches set the height: 272 dp when a discounted ad
        // carries an expiry, otherwise the original layout height.
        if(hasDiscountPercentageWithExpiry(items)){
            recyclerView.getLayoutParams().height = VelveTorApplication.dpToPx(272);
            recyclerView.forceLayout();
        } else {
            recyclerView.getLayoutParams().height = defaultListHeight;
            recyclerView.forceLayout();
        }
        recyclerView.setAdapter(mAdapter);
    }

    private boolean hasDiscountPercentageWithExpiry(List<XTAd> items){
        for(final XTAd ad : items){
            // An ad counts only when its discount value is exactly 1 and its expiry is non-null;
            // the first match ends the scan, and an empty list yields false.
            if(ad.getDiscount() == 1 && ad.discountPercentageDateExpiry != null){
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {

    }

    public void setStoreAttr(final User user, final String title, Float distance, final XTImageUrls image){
        mUser = user;

        // The menu button is hidden for the signed-in user's own store, found by comparing the
        // id's decimal string with Client's user id.
        if(String.valueOf(user.getIdLong()).equals(Client.getInstance().getUserId())){
            storeButton.setVisibility(View.GONE);
        } else {
            storeButton.setVisibility(View.VISIBLE);
        }

        storeTitle.setText(title);
        storeVerified.setVisibility(View.VISIBLE);
        storeDistance.setText(FormatUtils.getInstance().distanceFormatWithoutCalculation(distance));
        Client.getInstance().getImage(image.getImageUrl(XTImageUrls.Size.DEFAULT), storeImage, 2);

        storeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUser(user);
            }
        });

        // Only stores of other users get a click listener on the menu button; for the own store
        // the button is set to GONE again.
        if (user.getIdLong() != Long.valueOf(Client.getInstance().getUserId())) {
            storeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new dialog is built only when none exists or the previous one is no longer
                    // showing, so repeated taps do not stack dialogs.
                    if (dialogFragment == null) {
                        presentMenuDialog(title);
                    } else {
                        if (!dialogFragment.isShowing()) {
                            presentMenuDialog(title);
                        }
                    }
                }
            });
        } else {
            storeButton.setVisibility(View.GONE);
        }
    }

    private void presentMenuDialog(String title) {
        // Each call replaces dialogFragment with a fresh dialog built from the current mUser, so
        // follow changes applied by OnChanged are reflected in it.
        dialogFragment = FollowMenuDialog.newInstance(mUser, title, mActivity.getApplicationContext(), null);
        dialogFragment.show(((MainActivity) mActivity).getSupportFragmentManager(), "storeMenuDialog");
    }

    /**
     * Requires the holder's Activity to be a MainActivity, which hosts the fragment stack that the
     * detail screen is pushed onto.
     */
    public void openUser(User user){
        RootFragment fragment = UserDetailFragment.newInstance(user.getIdLong());
        ((MainActivity) mActivity).pushFragment(fragment);
    }

    @Override
    public void OnChanged(User user) {
        // Only the follow link is copied, and only when the broadcast user has the same id as the
        // store shown here.
        if(mUser.getIdLong() == user.getIdLong()){
            mUser.followLink = user.followLink;
        }
    }
}
