/*
 * Shows the signed-in user's own profile screen. Four fragment-scoped ViewModels, for the user,
 * follower count, following count and badges, push data into views through LiveData observers. For
 * store accounts it also fills store contact details, a static map marker, the fixed discount and
 * the contract expiry. The store data and the map can arrive in either order, and mStore, mMap and
 * mMapSetted together make setMap run once, whichever arrives second. Data is reloaded through
 * refresh(), which runs when the options menu is built while this is the only fragment in its
 * parent manager, or from connectionUp while the username is still empty.
 */
package com.nordabex.velvetor.ui.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.analytics.FirebaseAnalyticsWrapper;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.Store;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTBadge;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.viewmodel.BadgesViewModel;
import com.nordabex.velvetor.model.viewmodel.FollowersCountViewModel;
import com.nordabex.velvetor.model.viewmodel.FollowingCountViewModel;
import com.nordabex.velvetor.model.viewmodel.MeViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.ImageDetailGallery;
import com.nordabex.velvetor.ui.ad.MyAddressesFragment;
import com.nordabex.velvetor.ui.ad.SendOfferInfoDialogFragment;
import com.nordabex.velvetor.ui.explore.FollowingFragment;
import com.nordabex.velvetor.ui.list.FollowersFragment;
import com.nordabex.velvetor.ui.promotion.PromotionFragment;
import com.nordabex.velvetor.ui.purchase.CreditsFragment;
import com.nordabex.velvetor.utils.XTAppCompatImageView;
import com.nordabex.velvetor.utils.XTCircleImageView;
import com.nordabex.velvetor.utils.XTPaymentMethodsView;
import com.nordabex.velvetor.utils.VelvetorNoResultLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnMapReadyCallback so it can receive the store map, and the connection listener so it
 * can reload data when connectivity comes back.
 */
public class ProfileDetailFragment extends RootFragment implements OnMapReadyCallback, ConnectionUtils.OnConnectionStatusListener {

    private BadgesViewModel badgesViewModel;
    private RecyclerView mBadge;
    private VelvetorNoResultLayout mBadgeNoResult;
    private FollowersCountViewModel viewModelUserFollowers;
    private FollowingCountViewModel viewModelUserFollowing;
    private MeViewModel viewModel;
    private XTCircleImageView mUserImage;
    private LoaderTextView mUsername;
    private LoaderTextView mFeedbackCount;
    private LoaderTextView mFollowerCount;
    private LoaderTextView mFollowingCount;
    /**
     * Last store passed to bindStore; onMapReady reads it to place the marker when the store data
     * arrived before the map.
     */
    private Store mStore;
    private LoaderTextView mStorePhone;
    private LoaderTextView mStoreSecondaryPhone;
    private LoaderTextView mStoreHours;
    private LoaderTextView mStoreSite;
    private LoaderTextView mStoreEmail;
    private XTAppCompatImageView mStoreFb;
    private XTAppCompatImageView mStoreInstagram;
    /**
     * These buttons are package-private, unlike most fields; their click listeners are attached in
     * onViewCreated.
     */
    RelativeLayout mButtonEditProfile;
    RelativeLayout mButtonMyAddresses;
    RelativeLayout mButtonCredits;
    RelativeLayout mButtonPromotion;
    RelativeLayout mButtonBannedList;
    RelativeLayout mButtonDashboard;
    private BadgeListRecyclerAdapter mRecyclerAdapterBadge;
    private ContentLoadingProgressBar mProfileCompleteProgress;
    private AppCompatTextView mProfileCompletePercentual;
    private AppCompatImageButton mProfileCompleteImage;
    /**
     * Null until onMapReady runs; bindStore checks it before calling setMap.
     */
    private GoogleMap mMap;
    private XTCircleImageView mProfileVerifiedIcon;
    private FrameLayout mDashboardContainer;
    private AppCompatTextView mStorePhoneTw;
    private AppCompatTextView mStoreHoursTw;
    private AppCompatTextView mStoreWebTw;
    private AppCompatTextView mStoreEmailTw;
    private AppCompatTextView mStoreSocialTw;
    /**
     * Latest non-null user delivered by the MeViewModel observer; it stays null until the first
     * delivery and is passed as-is to the settings, following and dashboard screens.
     */
    private User mUser;
    private ViewGroup mStoreFixedDiscountPercentageContainer;
    private TextView mStoreFixedDiscountPercentageValue;
    private AppCompatTextView mDeliveryAndReturnsTv;
    private View mDeliveryAndReturnsContainer;
    private XTPaymentMethodsView paymentMethodsView;
    /**
     * Set to true by setMap before it draws, so the marker and camera move happen at most once
     * even though both bindStore and onMapReady can trigger it.
     */
    private boolean mMapSetted;
    /**
     * Holds the Bundle given to onActivityCreated.
     */
    Bundle sis;

    /**
     * Contract expiry views, made visible only when the bound store carries a contractDateExpiry.
     */
    private View contractExpirationContainer;
    private TextView contractExpirationDate;

    /**
     * Outside an attached context, getResources() throws IllegalStateException; the catch then
     * resolves the same string through the application context, so a title is always returned.
     */
    @Override
    public String getRootFragmentToolbarName() {
        String title = "";

        try {
            title = getResources().getString(R.string.vc_title_profile);
        } catch (IllegalStateException e) {
            title = VelveTorApplication.getAppContext().getResources().getString(R.string.vc_title_profile);
        }

        return title;
    }

    public ProfileDetailFragment() {
    }

    /**
     * Arguments are an empty Bundle, so the fragment reads no arguments at start.
     */
    public static ProfileDetailFragment newInstance() {
        ProfileDetailFragment fragment = new ProfileDetailFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment manager would never call onCreateOptionsMenu, and the
        // settings item and the refresh and listener setup below would not happen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items that other fragments or the activity added earlier, so only the settings
        // menu from this screen shows.
        menu.clear();
        inflater.inflate(R.menu.menu_settings, menu);
        // SRC_IN keeps the icon's shape and replaces its colour with white.
        menu.findItem(R.id.action_settings).getIcon()
                .setColorFilter(getResources().getColor(R.color.velvetorWhite), PorterDuff.Mode.SRC_IN);

        // Reloads only when this is the sole fragment in the parent manager and onActivityCreated
        // has already created the ViewModels. getParentFragmentManager throws
        // IllegalStateException when the fragment is not attached, and that exception is swallowed
        // so menu creation goes on.
        try{
            if (getParentFragmentManager().getFragments().size() == 1 &&
                    viewModel != null) {
                refresh();
            }
        } catch (IllegalStateException e){
        }

        // Registers for connection changes each time the menu is built, then calls connectionUp
        // once so the empty-username reload check runs without waiting for a status change.
        ConnectionUtils.getInstance().addConnectionStatusListener(this);
        connectionUp();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens the settings screen, but the item is still passed to super and
        // its result returned.
        if (item.getItemId() == R.id.action_settings) {
            presentSettings();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The saved state is kept before super runs.
        sis = savedInstanceState;
        super.onActivityCreated(savedInstanceState);

        // ViewModels are scoped to this fragment, so they outlive configuration changes; init() is
        // still called every time the activity is created.
        viewModel = ViewModelProviders.of(this).get(MeViewModel.class);
        viewModel.init();
        // Observing with the view lifecycle owner stops callbacks once the view is destroyed, so
        // the handlers only write into views found in the current onViewCreated.
        viewModel.getUser().observe(getViewLifecycleOwner(), new Observer<User>() {
            @Override
            public void onChanged(@Nullable User user) {
                // Null emissions are ignored, so mUser and the bound views keep their previous
                // values.
                if (user == null) {
                    return;
                }
                mUser = user;
                bindUser(user);
                paymentMethodsView.setData(user.getPayment_methods());
                // Sends the account type, date of birth and country to analytics as user
                // properties on every user update.
                FirebaseAnalyticsWrapper.getInstance().setUserProperties(mUser.accountType.toTypeString(), mUser.dateOfBirth, mUser.country);
            }
        });

        viewModelUserFollowing = ViewModelProviders.of(this).get(FollowingCountViewModel.class);
        // Both count ViewModels are keyed by the numeric user id from the client; the id string is
        // parsed as a long.
        viewModelUserFollowing.init(Long.parseLong(Client.getInstance().getUserId()));
        viewModelUserFollowing.getFollowing().observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public void onChanged(@Nullable Long followed) {
                if (followed != null) {
                    bindFollowing(followed);
                }
            }
        });

        viewModelUserFollowers = ViewModelProviders.of(this).get(FollowersCountViewModel.class);
        viewModelUserFollowers.init(Long.parseLong(Client.getInstance().getUserId()));
        viewModelUserFollowers.getFollowers().observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public void onChanged(@Nullable Long followers) {
                if (followers != null) {
                    bindFollowers(followers);
                }
            }
        });
        badgesViewModel = ViewModelProviders.of(this).get(BadgesViewModel.class);
        // Uses the same arguments as refresh(), so a reload requests the same badge set.
        badgesViewModel.init(100L, null);
        badgesViewModel.getBadges().observe(getViewLifecycleOwner(), new Observer<List<XTBadge>>() {
            @Override
            public void onChanged(@Nullable List<XTBadge> badges) {
                // A non-empty list replaces the adapter contents and sets the completion ratio,
                // for example 3 completed out of 4 gives 0.75, which updateProgress shows as 75%.
                // A null or empty list hides the recycler and shows the no-result layout instead.
                if (badges != null && !badges.isEmpty()) {
                    if (badges.size() > 0) {
                        mRecyclerAdapterBadge.clear();
                        mRecyclerAdapterBadge.addItems(badges);
                        int completedBadge = 0;
                        for (XTBadge badge : badges) {
                            completedBadge += badge.completed ? 1 : 0;
                        }
                        // Both operands are cast to float; integer division would give 0 for every
                        // partial completion and 1 only when all badges are completed.
                        float profileCompleted = (float) completedBadge / (float) badges.size();
                        updateProgress(profileCompleted);
                        mBadge.setVisibility(View.VISIBLE);
                        mBadgeNoResult.setVisibility(View.GONE);
                    }
                } else {
                    if (mBadgeNoResult != null) {
                        mBadge.setVisibility(View.GONE);
                        mBadgeNoResult.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Re-inits the user ViewModel first, then parses the user id. If parsing fails, the stack
     * trace is printed and the method returns, so only the user data reloads and the counts and
     * badges keep their old values. The ViewModel fields must already exist, which callers ensure
     * by checking viewModel for null.
     */
    public void refresh() {
        viewModel.init();


        Long userId = null;
        try {
            userId = Long.parseLong(Client.getInstance().getUserId());
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        if (userId == null) {
            return;
        }

        viewModelUserFollowers.init(userId);
        viewModelUserFollowing.init(userId);
        badgesViewModel.init(100L, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.profile_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUsername = view.findViewById(R.id.profile_username);
        mFeedbackCount = view.findViewById(R.id.profile_feedback_count);
        mFollowerCount = view.findViewById(R.id.profile_follower_count);
        mFollowingCount = view.findViewById(R.id.profile_following_count);
        mUserImage = view.findViewById(R.id.profile_image);
        mButtonEditProfile = view.findViewById(R.id.profile_edit_button);
        mButtonMyAddresses = view.findViewById(R.id.profile_my_addresses_button);
        mButtonCredits = view.findViewById(R.id.profile_credits_button);
        mButtonPromotion = view.findViewById(R.id.profile_promotion_button);
        mButtonBannedList = view.findViewById(R.id.profile_banned_list_button);
        mButtonDashboard = view.findViewById(R.id.profile_dashboard_button);
        mProfileCompleteProgress = view.findViewById(R.id.profile_complete_progress);
        mProfileCompletePercentual = view.findViewById(R.id.profile_complete_percentual);
        mProfileCompleteImage = view.findViewById(R.id.profile_complete_image);
        mBadgeNoResult = view.findViewById(R.id.badge_no_result);
        mBadge = view.findViewById(R.id.badge_recycler);
        mProfileVerifiedIcon = view.findViewById(R.id.profile_image_profile_verified);
        mDashboardContainer = view.findViewById(R.id.profile_dashboard_container);

        mStorePhoneTw = view.findViewById(R.id.profile_phone_static);
        mStoreHoursTw = view.findViewById(R.id.profile_hours_static);
        mStoreWebTw = view.findViewById(R.id.profile_site_static);
        mStoreEmailTw = view.findViewById(R.id.profile_email_static);
        mStoreSocialTw = view.findViewById(R.id.profile_social_static);
        mStoreFixedDiscountPercentageContainer = view.findViewById(R.id.store_fixed_discount_percentage);
        mStoreFixedDiscountPercentageValue = view.findViewById(R.id.store_fixed_discount_percentage_value);
        paymentMethodsView = view.findViewById(R.id.profile_payment_methods);
        // Shows the separator above the payment methods block and hides the one below it.
        paymentMethodsView.setTopSeparatorVisibility(View.VISIBLE);
        paymentMethodsView.setBottomSeparatorVisibility(View.GONE);
        mDeliveryAndReturnsTv = view.findViewById(R.id.profile_delivery_returns_textview);
        mDeliveryAndReturnsContainer = view.findViewById(R.id.profile_delivery_returns_container);

        View profileSectionStore = view.findViewById(R.id.profile_section_store);
        View profileMapContainer = view.findViewById(R.id.profile_map_container);

        // The map is a SupportMapFragment nested in this layout, so it is found through the child
        // fragment manager; getMapAsync later calls onMapReady on this fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.store_map);
        mapFragment.getMapAsync(this);

        // The store section and map container are made visible only for STORE accounts; for other
        // accounts they keep the visibility set in the layout.
        if (User.AccountType.fromString(Client.getInstance().getUserType()) == User.AccountType.STORE) {
            profileSectionStore.setVisibility(View.VISIBLE);
            profileMapContainer.setVisibility(View.VISIBLE);
        }

        mStorePhone = view.findViewById(R.id.profile_phone);
        mStoreSecondaryPhone = view.findViewById(R.id.profile_secondary_phone);
        mStoreHours = view.findViewById(R.id.profile_hours);
        mStoreSite = view.findViewById(R.id.profile_site);
        mStoreEmail = view.findViewById(R.id.profile_email);
        mStoreFb = view.findViewById(R.id.profile_fb);
        mStoreInstagram = view.findViewById(R.id.profile_instagram);

        // Puts each store text field back into its loading placeholder until bindStore gives it
        // text.
        mStorePhone.resetLoader();
        mStoreSecondaryPhone.resetLoader();
        mStoreHours.resetLoader();
        mStoreSite.resetLoader();
        mStoreEmail.resetLoader();

        // This is the same recycler as mBadge, set to scroll horizontally and backed by the
        // adapter that the badges observer fills.
        RecyclerView recyclerViewBadges = view.findViewById(R.id.badge_recycler);
        LinearLayoutManager linearLayoutManagerBadges = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        recyclerViewBadges.setLayoutManager(linearLayoutManagerBadges);
        mRecyclerAdapterBadge = new BadgeListRecyclerAdapter();
        recyclerViewBadges.setAdapter(mRecyclerAdapterBadge);

        // Each of these handlers builds a new screen and pushes it through
        // MainActivity.pushFragment, so they need this fragment to be hosted by MainActivity.
        view.findViewById(R.id.profile_myads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAdsListFragment fragment = MyAdsListFragment.newInstance(null, null);
                ((MainActivity) getActivity()).pushFragment(fragment);
            }
        });

        view.findViewById(R.id.profile_closeddeals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClosedDealsListFragment fragment = ClosedDealsListFragment.newInstance();
                ((MainActivity) getActivity()).pushFragment(fragment);
            }
        });

        view.findViewById(R.id.profile_favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFavoriteAdListFragment fragment = MyFavoriteAdListFragment.newInstance();
                ((MainActivity) getActivity()).pushFragment(fragment);
            }
        });

        view.findViewById(R.id.profile_feedback_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackListFragment fragment = FeedbackListFragment.newInstance(null);
                ((MainActivity) getActivity()).pushFragment(fragment);
            }
        });

        view.findViewById(R.id.profile_follower_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowersFragment fragment = FollowersFragment.newInstance(null);
                ((MainActivity) getActivity()).pushFragment(fragment);
            }
        });

        view.findViewById(R.id.profile_following_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes mUser, which is still null if the user data has not arrived yet.
                FollowingFragment fragment = FollowingFragment.newInstance(mUser);
                ((MainActivity) getActivity()).pushFragment(fragment);
            }
        });

        mButtonEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentModifyProfile();
            }
        });

        // My addresses is shown as a dialog in the child fragment manager instead of being pushed
        // as a full screen.
        mButtonMyAddresses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentMyAddressesFragment();
            }
        });


        mButtonCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentCredits();
            }
        });

        mButtonPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentPromotion();
            }
        });

        mButtonBannedList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentBannedList();
            }
        });

        mButtonDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentDashboard();
            }
        });

        // Opening the profile screen clears the badge on the profile tab of the bottom navigation,
        // when the activity has one.
        MainActivity mainActivity = ((MainActivity) getActivity());
        if (mainActivity != null && mainActivity.menuButtonBadge != null) {
            mainActivity.removeBadgeAtBottomNavigation(MainActivity.BottomMenu.BtmProfile.getType(),
                    mainActivity.menuButtonBadge);
        }

        // These views are looked up here so that bindStore can show the contract expiry later.
        this.contractExpirationContainer = view.findViewById(R.id.profile_contract_expiration_container);
        this.contractExpirationDate = view.findViewById(R.id.profile_contract_expiration_date);
    }

    /**
     * The ratio is truncated, not rounded: 0.666 becomes 66 and shows "66%". Only a ratio of
     * exactly 1.0 reaches 100, which swaps in the full-profile drawable and makes the image
     * clickable.
     */
    private void updateProgress(float perc) {
        int progressPerc = (int) (perc * 100);
        mProfileCompleteProgress.setProgress(progressPerc);
        String perText = progressPerc + "%";
        mProfileCompletePercentual.setText(perText);
        if (progressPerc == 100) {
            Drawable drawable = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(),
                    R.drawable.profile_image_full_view, VelveTorApplication.getAppContext().getTheme());
            mProfileCompleteImage.setBackgroundDrawable(drawable);

            // The hasOnClickListeners check attaches the dialog listener once, even though every
            // badge emission that reaches 100% calls this again.
            if(!mProfileCompleteImage.hasOnClickListeners()) {
                mProfileCompleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        TargetDialogFragment dialogFragment =
                                TargetDialogFragment.newInstance();
                        dialogFragment.show(fragmentManager, SendOfferInfoDialogFragment.class.getName());
                    }
                });
            }
        }
    }

    /**
     * Fills the header from one user emission and is called by the user observer on every non-null
     * update. Store accounts with a store object get the store name in place of the username, and
     * then bindStore runs.
     */
    public void bindUser(final User user) {
        mUsername.setText(user.username);
        // The feedback count is the sum of positive and negative feedback, for example 12 positive
        // plus 3 negative shows 15.
        long feedbackTotalCount = user.feedbackPositive + user.feedbackNegative;
        mFeedbackCount.setText(Long.toString(feedbackTotalCount));

        if (User.AccountType.fromString(Client.getInstance().getUserType()) == User.AccountType.STORE) {
            // The store branch reads the avatar through the mUser field, which the observer sets
            // to this same user just before calling bindUser.
            Client.getInstance().getImage(mUser.avatar.getImageUrl(XTImageUrls.Size.THUMB), mUserImage, 2);

            if (user.store != null) {
                mUsername.setText(user.store.store_name);
                bindStore(user.store);
            }
        } else {
            Client.getInstance().getImage(user.avatar.getImageUrl(XTImageUrls.Size.THUMB), mUserImage, 2);
        }

        // The listener is replaced on every bind, so the gallery always opens the default-size
        // avatar of the latest user as a one-image list.
        mUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String bigImage = user.avatar.getImageUrl(XTImageUrls.Size.DEFAULT);
                ArrayList<String> images = new ArrayList<>();
                images.add(bigImage);
                ImageDetailGallery imageDetailGallery = ImageDetailGallery.newInstance(images, getContext());
                imageDetailGallery.show(
                        getChildFragmentManager(),
                        ImageDetailGallery.class.getName());
            }
        });

        // Delivery and returns info is shown only when it is non-null and non-empty; otherwise its
        // whole container is hidden.
        if (user.deliveryAndReturnsInfo != null && !user.deliveryAndReturnsInfo.isEmpty()) {
            mDeliveryAndReturnsTv.setText(user.deliveryAndReturnsInfo);
            mDeliveryAndReturnsContainer.setVisibility(View.VISIBLE);
        } else {
            mDeliveryAndReturnsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Binds one store's contact, social, map, discount and contract data. Each static label is the
     * resource string plus a colon, read through the application context.
     */
    private void bindStore(final Store store) {
        mStore = store;

        String socialLabel = VelveTorApplication.getAppContext().getResources().getString(R.string.social)+":";
        mStoreSocialTw.setText(socialLabel);

        String emailLabel = VelveTorApplication.getAppContext().getResources().getString(R.string.email)+":";
        mStoreEmailTw.setText(emailLabel);

        String siteLabel = VelveTorApplication.getAppContext().getResources().getString(R.string.site)+":";
        mStoreWebTw.setText(siteLabel);

        String hourLabel = VelveTorApplication.getAppContext().getResources().getString(R.string.hours)+":";
        mStoreHoursTw.setText(hourLabel);

        String phoneLabel = VelveTorApplication.getAppContext().getResources().getString(R.string.phone)+":";
        mStorePhoneTw.setText(phoneLabel);


        // The user type string is parsed as an integer and compared with the STORE code, so the
        // dashboard container is shown only for store accounts.
        if (Integer.valueOf(Client.getInstance().getUserType()) == User.AccountType.STORE.toInt()) {
            mDashboardContainer.setVisibility(View.VISIBLE);
        }

        // phone and secondaryPhone are dereferenced without a null check, so they must be
        // non-null. An empty value or the literal text "null" is replaced by a single space, so
        // the field still receives text.
        final String mPhone = (!store.phone.isEmpty() && !store.phone.equals("null")) ? store.phone : " ";
        mStorePhone.setText(mPhone);

        final String mSecondaryPhone = (!store.secondaryPhone.isEmpty() && !store.secondaryPhone.equals("null")) ? store.secondaryPhone : " ";
        mStoreSecondaryPhone.setText(mSecondaryPhone);

        // Opening hours, website and email each hide their field when the value is null or empty,
        // and are otherwise shown as text.
        if (store.openingTime != null && !store.openingTime.isEmpty()) {
            mStoreHours.setText(store.openingTime);
        } else {
            mStoreHours.setVisibility(View.GONE);
        }

        if (store.web != null && !store.web.isEmpty()) {
            mStoreSite.setText(store.web);
            // Only a non-empty website becomes clickable, and it opens through launchUrl.
            mStoreSite.setOnClickListener(view ->
                launchUrl(store.web)
            );
        } else {
            mStoreSite.setVisibility(View.GONE);
        }

        if (store.email != null && !store.email.isEmpty()) {
            mStoreEmail.setText(store.email);
        } else {
            mStoreEmail.setVisibility(View.GONE);
        }

        mProfileVerifiedIcon.setVisibility(View.VISIBLE);
        mProfileVerifiedIcon.setCustomImage(R.drawable.ic_profile_verified);

        Location storeLocation = new Location("");
        storeLocation.setLatitude(store.getLocation().latitude);
        storeLocation.setLongitude(store.getLocation().longitude);

        // A social icon is tinted dark gray and made clickable only when its handle is non-null,
        // non-empty and not the text "null". Otherwise it keeps its default look and gets no
        // listener.
        if (store.facebook != null && !store.facebook.isEmpty() && !store.facebook.equals("null")) {
            mStoreFb.setColorFilter(ContextCompat.getColor(VelveTorApplication.getAppContext(),
                    R.color.VelvetorAdDetailDarkGray), PorterDuff.Mode.SRC_IN);
            mStoreFb.setOnClickListener(view ->
                launchFacebook(store.facebook)
            );
        }

        if (store.instagram != null && !store.instagram.isEmpty() && !store.instagram.equals("null")) {
            mStoreInstagram.setColorFilter(ContextCompat.getColor(VelveTorApplication.getAppContext(),
                    R.color.VelvetorAdDetailDarkGray), PorterDuff.Mode.SRC_IN);
            mStoreInstagram.setOnClickListener(view ->
                launchInstagram(store.instagram)
            );
        }

        // This covers the case where the map became ready first; when the store comes first,
        // onMapReady makes the same call.
        if (mMap != null && !mMapSetted) {
            setMap(store);
        }

        // The discount row shows only for a positive percentage; null or zero hides it.
        if (store.getFixedDiscountPercentage() != null && store.getFixedDiscountPercentage() > 0) {
            mStoreFixedDiscountPercentageValue.setText(String.valueOf(store.getFixedDiscountPercentage()));
            mStoreFixedDiscountPercentageContainer.setVisibility(View.VISIBLE);
        } else {
            mStoreFixedDiscountPercentageContainer.setVisibility(View.GONE);
        }

        // There is no else branch, so for a store without an expiry date the container keeps
        // whatever visibility it already had.
        if(store.contractDateExpiry != null) {
            this.contractExpirationContainer.setVisibility(View.VISIBLE);
            this.contractExpirationDate.setText(FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(store.contractDateExpiry));
        }
    }

    private void launchUrl(String url) {
        if (url == null || url.length() == 0) {
            return;
        }

        if (!url.contains("http://") && !url.contains("https://")) {
            url = "http://" + url;
        }

        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        startActivity(site);
    }

    private void launchFacebook(String fbHandle) {
        if (fbHandle == null || fbHandle.length() == 0) {
            return;
        }

        String pageUrl =  "https://www.facebook.com/" + fbHandle;
        Uri uri = Uri.parse(pageUrl);

        try {
            PackageInfo packageInfo = VelveTorApplication.getAppContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);

            int versionCode = packageInfo.versionCode;

            Uri appUri;
            if (versionCode >= 3002850) {
                appUri =  Uri.parse("fb://facewebmodal/f?href=" + pageUrl);
            } else {
                appUri = Uri.parse("fb://page/" + pageUrl);
            }

            startActivity(new Intent(Intent.ACTION_VIEW, appUri));
        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * If the Instagram app has a launch intent, that intent is turned into an ACTION_VIEW of the
     * "/_u/" profile URL. When there is no launch intent, or any exception is thrown, the plain
     * profile URL is opened instead.
     */
    private void launchInstagram(String userName) {
        Uri uri = Uri.parse("https://instagram.com/_u/" + userName);

        Uri likeUri = Uri.parse("https://instagram.com/" + userName);

        try {

            Intent intent = VelveTorApplication.getAppContext().getPackageManager().getLaunchIntentForPackage("com.instagram.android");

            if (intent != null) {

                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, likeUri));
            }
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, likeUri));
        }
    }

    /**
     * Count binders for the follower and following observers, which only call them with non-null
     * values.
     */
    private void bindFollowers(long count) {
        mFollowerCount.setText(Long.toString(count));
    }

    private void bindFollowing(long count) {
        mFollowingCount.setText(Long.toString(count));
    }

    /**
     * Passes mUser, which may still be null before the first user emission.
     */
    private void presentSettings() {
        SettingsFragment fragment = SettingsFragment.newInstance(mUser);
        ((MainActivity) getActivity()).pushFragment(fragment);
    }

    private void presentModifyProfile() {
        EditProfileFragment fragment = EditProfileFragment.newInstance();
        ((MainActivity) getActivity()).pushFragment(fragment);
    }

    /**
     * Shown as a dialog in the child fragment manager under a fixed tag.
     */
    private void presentMyAddressesFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        MyAddressesFragment fragment = MyAddressesFragment.Instance.newInstance(null);
        fragment.show(fragmentManager, "MyAddressesFragment");
    }

    /**
     * The credits screen is a dialog shown in the child fragment manager, tagged with its class
     * name.
     */
    private void presentCredits() {
        CreditsFragment creditsFragment = CreditsFragment.newInstance(false);
        creditsFragment.show(getChildFragmentManager(), CreditsFragment.class.getName());
    }

    private void presentPromotion() {
        PromotionFragment fragment = PromotionFragment.newInstance();
        ((MainActivity) getActivity()).pushFragment(fragment);
    }

    private void presentBannedList() {
        BannedListFragment fragment = BannedListFragment.newInstance();
        ((MainActivity) getActivity()).pushFragment(fragment);
    }

    private void presentDashboard() {
        DashboardFragment fragment = DashboardFragment.newInstance(this.mUser);
        ((MainActivity) getActivity()).pushFragment(fragment);
    }

    /**
     * Turns off all gestures so the map acts as a static preview. It draws the store right away if
     * bindStore has already stored one.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {

        mMap = googleMap;
        UiSettings settings = googleMap.getUiSettings();
        settings.setAllGesturesEnabled(false);

        if (mStore != null && !mMapSetted) {
            setMap(mStore);
        }
    }

    /**
     * Sets the flag before drawing so no later call from bindStore or onMapReady adds a second
     * marker. The marker uses the store's lat and lon fields, and the camera centres on it at a
     * fixed zoom of 8.
     */
    private void setMap(Store store) {
        mMapSetted = true;

        LatLng poi = new LatLng(store.lat, store.lon);

        mMap.addMarker(new MarkerOptions()
                .position(poi)
                .title(store.store_name)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.markermap_profile))
        );

        float zoomLevel = 8.0f;
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(poi, zoomLevel));
    }

    /**
     * Reloads only while nothing has been bound yet, which is when the username text is empty, and
     * only if the ViewModel exists with a data source and the fragment is added. mUsername must
     * already be found, so this must run after onViewCreated.
     */
    @Override
    public void connectionUp() {
        if (mUsername.getText().toString().isEmpty() && (viewModel != null && viewModel.hasDataSource() && isAdded())) {
            refresh();
        }
    }

    /**
     * Losing connectivity changes nothing on screen.
     */
    @Override
    public void connectionDown() {

    }
}
