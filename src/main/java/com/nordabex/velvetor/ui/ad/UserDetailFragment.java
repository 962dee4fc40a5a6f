/*
 * Shows the profile of an account other than the signed-in one and binds it either as a plain user
 * or as a store. The account is loaded by the id stored in the fragment arguments. newInstance
 * sends the signed-in user's own id to ProfileDetailFragment instead. After the view exists,
 * onActivityCreated starts the user and badge view models; each user emission passes through
 * bindUserType into bindUser or bindStore, which fill the header, wire click handlers and start
 * the follower and following count observers. Follow, ban and unban taps call Client and then
 * refresh the user, so the observer rebinds the screen, while ban changes are also published
 * through UserDetailUpdater and come back through updateBanSection.
 */
package com.nordabex.velvetor.ui.ad;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nordabex.velvetor.FragmentWithToolbarImage;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.UserDetailUpdater;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.lib.ObservableScrollView;
import com.nordabex.velvetor.lib.ObservableScrollViewListener;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.BannedUser;
import com.nordabex.velvetor.model.PaymentMethod;
import com.nordabex.velvetor.model.PaymentMethodItem;
import com.nordabex.velvetor.model.Store;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTBadge;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.model.XTFollowLink;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.viewmodel.BadgesViewModel;
import com.nordabex.velvetor.model.viewmodel.FollowersCountViewModel;
import com.nordabex.velvetor.model.viewmodel.FollowingCountViewModel;
import com.nordabex.velvetor.model.viewmodel.UserViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ToolbarHandler;
import com.nordabex.velvetor.ui.activity.chat.PrivateChatFragment;
import com.nordabex.velvetor.ui.explore.FollowingFragment;
import com.nordabex.velvetor.ui.list.AdListFragment;
import com.nordabex.velvetor.ui.list.FollowersFragment;
import com.nordabex.velvetor.ui.profile.BadgeListRecyclerAdapter;
import com.nordabex.velvetor.ui.profile.FeedbackListFragment;
import com.nordabex.velvetor.ui.profile.ProfileDetailFragment;
import com.nordabex.velvetor.ui.profile.TargetDialogFragment;
import com.nordabex.velvetor.utils.BanTrackerHandler;
import com.nordabex.velvetor.utils.CallHandler;
import com.nordabex.velvetor.utils.FragmentsUtils;
import com.nordabex.velvetor.utils.XTAppCompatImageView;
import com.nordabex.velvetor.utils.XTCircleImageView;
import com.nordabex.velvetor.utils.XTPaymentMethodsView;
import com.nordabex.velvetor.utils.VelvetorNoResultLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class UserDetailFragment extends RootFragment implements ObservableScrollViewListener, FragmentWithToolbarImage, OnMapReadyCallback, UserDetailUpdater.onFragmentUpdate {

    /**
     * Bundle key under which newInstance stores the profile id; onActivityCreated and refresh read
     * it back, so the arguments must be set before either runs.
     */
    private static final String USERID_KEY = "__userid";

    /**
     * Checked for null by selfSetToolbar; it is assigned in onViewCreated and again on each
     * onScrollChanged, so it is null only before the view has been created.
     */
    private ObservableScrollView scrollView;

    private LoaderTextView mUserTitle;
    private LoaderTextView mUserFeedback;
    private LoaderTextView mUserFollower;
    private LoaderTextView mUserFollowing;
    private LoaderTextView mUserAds;
    private View mUserAdsSeparator;
    private LoaderTextView mFollowRequest;
    private LoaderTextView mUserBanButtonTextView;
    private XTAppCompatImageView mUserBanButtonImage;

    private XTCircleImageView mUserImage;
    private XTCircleImageView mProfileVerifiedIcon;

    private LinearLayout mFollowingContainer,
            mFollowerContainer,
            mFeedbackContainer,
            mUserBanButton;
    private RelativeLayout mUserMessage;
    private LoaderTextView mCheckIn;
    private LoaderTextView mProfileStatus;
    /**
     * Hidden or shown by bindDeliveryAndReturns, depending on whether the delivery and returns
     * text is present.
     */
    private ViewGroup mDeliveryAndReturnsContainer;
    private AppCompatTextView mDeliveryAndReturnsTv;

    // Profile completion progress
    private ContentLoadingProgressBar mProfileCompleteProgress;
    private AppCompatTextView mProfileCompletePercentual;
    private AppCompatImageButton mProfileCompleteImage;

    // Badges
    private RecyclerView mBadgeRecyclerView;
    private BadgeListRecyclerAdapter mRecyclerAdapterBadge;
    private VelvetorNoResultLayout mBadgeNoResult;

    // Store details
    private LoaderTextView mStorePhone;
    private LoaderTextView mStoreSecondaryPhone;
    private LoaderTextView mStoreHours;
    private LoaderTextView mStoreSite;
    private LoaderTextView mStoreEmail;
    /**
     * Receives payment methods from each user emission, or from the separate fetch that fetchUser
     * runs for a preset user without any.
     */
    private XTPaymentMethodsView paymentMethodsView;
    private XTAppCompatImageView mStoreFb;
    private XTAppCompatImageView mStoreInstagram;
    private AppCompatTextView mStorePhoneTw, mStoreHoursTw, mStoreWebTw, mStoreEmailTw, mStoreSocialTw;
    private View mUserChatContainer;
    private View mStoreGamification;
    private LinearLayout storeDetails;

    /**
     * The account being shown, set either by setUser before the view exists or by each emission of
     * the user view model. Most click handlers read this field at click time rather than a
     * captured copy, so after a refresh they act on the reloaded user.
     */
    private User mUser;
    /**
     * Set by bindStore; onMapReady needs it to place the marker when the map becomes ready after
     * the store data has arrived.
     */
    private Store mStore;
    private UserViewModel viewModelUser;
    private FollowersCountViewModel viewModelUserFollowers;
    private FollowingCountViewModel viewModelUserFollowing;
    /**
     * Shown in the toolbar once the header has scrolled out of view; bindUser and bindStore set
     * it.
     */
    private String toolbarTitle = null; // the username or the store name
    private String imageForToolbar; // link to the user image

    private boolean isBackStackChangeCountOdd = false;
    private FragmentManager.OnBackStackChangedListener backStacklistener = null;

    /**
     * Null until onMapReady runs, in which case bindStore leaves marker placement to onMapReady.
     */
    private GoogleMap mMap;
    /**
     * Set by setMap so the marker and camera move happen at most once, whichever of bindStore and
     * onMapReady runs last.
     */
    private boolean mMapSetted;
    private View mapContainer;
    /**
     * Toggled by bindStore according to the store's fixed discount.
     */
    private ViewGroup mStoreFixedDiscountPercentageContainer;
    private TextView mStoreFixedDiscountPercentageValue;

    /**
     * Created lazily by the first call tap and reused for later taps.
     */
    private CallHandler callHandler;

    /**
     * Receives ban-state changes delivered through UserDetailUpdater, to which this fragment
     * subscribes in onActivityCreated, and redraws only the ban button.
     */
    @Override
    public void updateBanSection(boolean isBanned) {
        setBanButton(isBanned);
    }

    /**
     * Request code that onRequestPermissionsResult compares against for the phone-call permission.
     */
    abstract static class PermissionRequestCode {
        public static final int XT_PERMISSIONS_REQUEST_CALL_PHONE = 20001;
    }

    // other stuff for the scrollview change listener
    private int x, y, oldx, oldy;

    private ObservableScrollView observableScrollView;
    /**
     * Header container whose height is the toolbar threshold, e.g. with a 400 px header an offset
     * of 401 shows the profile title and image, while 400 keeps the blank title.
     */
    private LinearLayoutCompat layoutOffset;

    /**
     * No fixed toolbar name; the title comes from selfSetToolbar and onScrollChanged according to
     * the scroll offset.
     */
    @Override
    public String getRootFragmentToolbarName() {
        return null;
    }

    @Override
    public String getImageForToolbar() {
        return imageForToolbar;
    }

    /**
     * Rebuilds the toolbar from the offset last recorded by onScrollChanged. Past the header
     * height it shows the name and image; otherwise it sets a single-space title.
     */
    @Override
    public void selfSetToolbar() {
        if (scrollView != null) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            if (y > layoutOffset.getHeight()) {
                mainActivity.toolbarHandler.setTitle(toolbarTitle);
                mainActivity.toolbarHandler.setRightImage(imageForToolbar);
            } else {
                mainActivity.toolbarHandler.setTitle(" ");
            }
        }
    }

    /**
     * Picks the fragment class by comparing the id, turned into a string, with the signed-in
     * user's id from Client. Equal ids get ProfileDetailFragment and any other id gets this class.
     * Both receive the same arguments bundle, with the id under USERID_KEY.
     */
    public static RootFragment newInstance(long userId) {
        RootFragment root;

        if (Client.getInstance().getUserId().equals(String.valueOf(userId))) {
            root = ProfileDetailFragment.newInstance();
        } else {
            root = new UserDetailFragment();
        }

        Bundle bun = new Bundle();
        bun.putLong(USERID_KEY, userId);
        root.setArguments(bun);

        return root;
    }

    /**
     * Lets the caller hand over an already loaded user. When it is set before onActivityCreated,
     * fetchUser binds it at once instead of asking the view model to load it.
     */
    public void setUser(User user) {
        mUser = user;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enables the options menu callback, which onCreateOptionsMenu uses to clear the menu.
        setHasOptionsMenu(true);
    }

    /**
     * Reloads the same id through the user view model, passing true as the second argument. The
     * observer set in fetchUser then rebinds the whole screen. This runs after every successful
     * follow, unfollow, ban and unban.
     */
    private void refresh() {
        viewModelUser.init(getArguments().getLong(USERID_KEY), true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subscribes to ban-state updates; onDestroy removes the subscription.
        UserDetailUpdater.getInstance().addSubscriber(this);

        // Read once here for both view models; refresh reads it again from the arguments later.
        long userId = getArguments().getLong(USERID_KEY);
        fetchUser(userId);

        BadgesViewModel viewModel = ViewModelProviders.of(this)
                .get(BadgesViewModel.class);

        viewModel.init(100L, userId);
        viewModel.getBadges().observe(getViewLifecycleOwner(), new Observer<List<XTBadge>>() {
            @Override
            public void onChanged(List<XTBadge> badges) {
                // A null or empty list switches to the no-result layout; the null check on
                // mBadgeNoResult guards only this branch.
                if (badges == null || badges.isEmpty()) {
                    if (mBadgeNoResult != null) {
                        mBadgeRecyclerView.setVisibility(View.GONE);
                        mBadgeNoResult.setVisibility(View.VISIBLE);
                    }

                    return;
                }

                if (badges.size() > 0) {
                    // The adapter is cleared before adding, so each emission replaces the shown
                    // badges rather than appending to them.
                    mRecyclerAdapterBadge.clear();
                    mRecyclerAdapterBadge.addItems(badges);

                    // Counts the badges marked completed. The ratio becomes the completion
                    // progress, e.g. 3 completed out of 4 gives 0.75, shown as 75%.
                    int earnedBadges = 0;
                    for (XTBadge badge : badges) {
                        earnedBadges += (badge.completed ? 1 : 0);
                    }

                    // Both operands are cast to float so the division is not integer division,
                    // which would give 0 for any partial count.
                    float progress = (float) earnedBadges / (float) badges.size();
                    updateProgress(progress);

                    mBadgeRecyclerView.setVisibility(View.VISIBLE);
                    mBadgeNoResult.setVisibility(View.GONE);
                }
            }
        });

        // The listener is registered only once per instance. It flips isBackStackChangeCountOdd on
        // every back-stack change, whatever changed, starting from false.
        if (backStacklistener == null) {
            backStacklistener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (!isBackStackChangeCountOdd) {
                        isBackStackChangeCountOdd = true;
                    } else {
                        isBackStackChangeCountOdd = false;
                    }
                }
            };
            // Registered on the parent fragment manager; onDetach removes this same listener
            // object.
            getParentFragmentManager().addOnBackStackChangedListener(backStacklistener);
        }
    }

    private void fetchUser(long userId) {
        // The view model is observed for a preset user too, so refresh can reload either.
        viewModelUser = ViewModelProviders.of(this).get(UserViewModel.class);
        // Each non-null user replaces mUser and rebinds everything, then hands the payment methods
        // carried by the user to the payment view. Null emissions are ignored.
        viewModelUser.getUser().observe(getViewLifecycleOwner(), user -> {
            if (user == null) {
                return;
            }

            mUser = user;
            bindUserType(mUser);
            paymentMethodsView.setData(mUser.getPayment_methods());
        });
        if (mUser == null) {
            viewModelUser.init(userId, true);
        } else {
            // A user passed in through setUser is bound directly, without loading it first.
            bindUserType(mUser);

            if (mUser.getPayment_methods().size() == 0) { // fallback
                Client.getInstance().getUserPaymentMethods(mUser.getIdLong(), new NetworkCallback<ListResponse<PaymentMethodItem>>() {
                    @Override
                    public void onSuccess(ListResponse<PaymentMethodItem> result) {
                        // Unwraps each PaymentMethodItem into its PaymentMethod. An empty result
                        // still calls setData, with an empty list.
                        List<PaymentMethod> paymentMethodList = new ArrayList<>();
                        if (result.getItems().size() > 0) {
                            for (PaymentMethodItem paymentMethodItem : result.getItems()) {
                                paymentMethodList.add(paymentMethodItem.getPaymentMethod());
                            }
                        }

                        paymentMethodsView.setData(paymentMethodList);
                    }

                    // A failed fetch is ignored, so the payment view keeps whatever it showed
                    // before.
                    @Override
                    public void onFailure(NetworkError err) {
                    }
                });
            }
        }
    }

    /**
     * Chooses the layout by account type. USER accounts go through bindUser, and any other type is
     * treated as a store and goes through bindStore and bindButtonsForStore. Both paths then start
     * the follower and following count view models for mUser's id. The delivery and returns
     * section is bound last, so an early return for a missing view lifecycle owner skips it
     * together with the remaining observers.
     */
    private void bindUserType(User user) {
        if (user.accountType == User.AccountType.USER) {
            bindUser(user);

            viewModelUserFollowers = ViewModelProviders.of(this).get(FollowersCountViewModel.class);
            viewModelUserFollowers.init(mUser.getIdLong());

            // Observing needs the view lifecycle owner. When the fragment has none, the method
            // stops here, after init but before observing.
            if (!FragmentsUtils.Companion.hasLifecycleOwner(this)) {
                return;
            }

            viewModelUserFollowers.getFollowers().observe(getViewLifecycleOwner(), new Observer<Long>() {
                @Override
                public void onChanged(Long followers) {
                    bindFollowers(followers);
                }
            });

            viewModelUserFollowing = ViewModelProviders.of(this).get(FollowingCountViewModel.class);
            viewModelUserFollowing.init(mUser.getIdLong());

            if (!FragmentsUtils.Companion.hasLifecycleOwner(this)) {
                return;
            }

            viewModelUserFollowing.getFollowing().observe(getViewLifecycleOwner(), new Observer<Long>() {
                @Override
                public void onChanged(Long followed) {
                    // Null following counts are skipped; follower counts go straight to
                    // bindFollowers.
                    if (followed != null) {
                        bindFollowing(followed);
                    }
                }
            });
        } else {
            // Store data is read from user.store; bindStore also sets mStore, which onMapReady
            // relies on.
            bindStore(user.store);

            viewModelUserFollowers = ViewModelProviders.of(this).get(FollowersCountViewModel.class);
            viewModelUserFollowers.init(mUser.getIdLong());

            if (!FragmentsUtils.Companion.hasLifecycleOwner(this)) {
                return;
            }

            viewModelUserFollowers.getFollowers().observe(getViewLifecycleOwner(), new Observer<Long>() {
                @Override
                public void onChanged(Long followers) {
                    bindFollowers(followers);
                }
            });

            viewModelUserFollowing = ViewModelProviders.of(this).get(FollowingCountViewModel.class);
            viewModelUserFollowing.init(mUser.getIdLong());

            if (!FragmentsUtils.Companion.hasLifecycleOwner(this)) {
                return;
            }

            viewModelUserFollowing.getFollowing().observe(getViewLifecycleOwner(), new Observer<Long>() {
                @Override
                public void onChanged(Long followed) {
                    if (followed != null) {
                        bindFollowing(followed);
                    }
                }
            });

            // Wires the follow and ban taps; for USER accounts bindUser does this itself.
            bindButtonsForStore(user);
        }

        // Hides the delivery and returns section when the text is null or empty.
        bindDeliveryAndReturns(user.deliveryAndReturnsInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the returned view is attached by the fragment manager.
        return inflater.inflate(R.layout.user_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUserTitle = view.findViewById(R.id.profile_username);
        mUserFeedback = view.findViewById(R.id.profile_feedback_count);
        mUserFollower = view.findViewById(R.id.profile_follower_count);
        mUserFollowing = view.findViewById(R.id.profile_following_count);
        mUserAds = view.findViewById(R.id.profile_header_button_ads);
        mUserAdsSeparator = view.findViewById(R.id.profile_header_button_ads_separator);

        mUserImage = view.findViewById(R.id.profile_image);
        mProfileVerifiedIcon = view.findViewById(R.id.profile_image_profile_verified);

        mFollowRequest = view.findViewById(R.id.profile_header_button_follow);

        mFollowingContainer = view.findViewById(R.id.profile_following_container);
        mFollowerContainer = view.findViewById(R.id.profile_follower_container);
        mFeedbackContainer = view.findViewById(R.id.profile_feedback_container);
        mUserMessage = view.findViewById(R.id.user_send_message);
        mCheckIn = view.findViewById(R.id.profile_checkin);
        mProfileStatus = view.findViewById(R.id.profile_status);
        mProfileCompleteProgress = view.findViewById(R.id.profile_complete_progress);
        mProfileCompletePercentual = view.findViewById(R.id.profile_complete_percentual);
        mProfileCompleteImage = view.findViewById(R.id.profile_complete_image);
        // The completion image starts invisible; updateProgress only changes its background and
        // click listener.
        mProfileCompleteImage.setVisibility(View.INVISIBLE);
        mBadgeNoResult = view.findViewById(R.id.badge_no_result);
        mBadgeRecyclerView = view.findViewById(R.id.badge_recycler);

        mUserChatContainer = view.findViewById(R.id.chat_with_user);
        mStoreGamification = view.findViewById(R.id.store_gamification);

        mUserBanButton = view.findViewById(R.id.profile_header_button_ban);
        mUserBanButtonImage = view.findViewById(R.id.profile_header_button_ban_image);
        mUserBanButtonTextView = view.findViewById(R.id.profile_header_button_ban_textview);

        // Puts the header texts back into their loading placeholder until the bind methods set
        // real text.
        mUserTitle.resetLoader();
        mUserFeedback.resetLoader();
        mUserFollower.resetLoader();
        mUserFollowing.resetLoader();
        mUserAds.resetLoader();

        // Badges are laid out in a single horizontal row.
        mBadgeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerAdapterBadge = new BadgeListRecyclerAdapter();
        mBadgeRecyclerView.setAdapter(mRecyclerAdapterBadge);

        storeDetails = view.findViewById(R.id.profile_section_store);
        mStorePhone = view.findViewById(R.id.profile_phone);
        mStoreSecondaryPhone = (LoaderTextView) view.findViewById(R.id.profile_secondary_phone);
        mStoreHours = view.findViewById(R.id.profile_hours);
        mStoreSite = view.findViewById(R.id.profile_site);
        mStoreEmail = view.findViewById(R.id.profile_email);
        mStoreFb = view.findViewById(R.id.profile_fb);
        mStoreInstagram = view.findViewById(R.id.profile_instagram);
        mStorePhoneTw = view.findViewById(R.id.profile_phone_static);
        mStoreHoursTw = view.findViewById(R.id.profile_hours_static);
        mStoreWebTw = view.findViewById(R.id.profile_site_static);
        mStoreEmailTw = view.findViewById(R.id.profile_email_static);
        mStoreSocialTw = view.findViewById(R.id.profile_social_static);
        paymentMethodsView = view.findViewById(R.id.user_payment_methods);
        mStoreFixedDiscountPercentageContainer = view.findViewById(R.id.store_fixed_discount_percentage);
        mStoreFixedDiscountPercentageValue = view.findViewById(R.id.store_fixed_discount_percentage_value);

        observableScrollView = view.findViewById(R.id.user_observablescrollview);
        scrollView = observableScrollView;
        // Scroll events from this view drive onScrollChanged, which stores the offset and updates
        // the toolbar.
        observableScrollView.setScrollViewListener(this);
        layoutOffset = view.findViewById(R.id.header_container);

        mStorePhone.resetLoader();
        mStoreHours.resetLoader();
        mStoreSite.resetLoader();
        mStoreEmail.resetLoader();

        // Map setup
        mapContainer = view.findViewById(R.id.profile_map_container);

        // The map is delivered later through onMapReady; the cast expects the layout to hold a
        // SupportMapFragment under this id.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.store_map);
        mapFragment.getMapAsync(this);

        mDeliveryAndReturnsTv = view.findViewById(R.id.user_detail_delivery_returns_textview);
        mDeliveryAndReturnsContainer = view.findViewById(R.id.user_detail_delivery_returns_container);
    }

    /**
     * Fills the header for a USER account: counts, thumbnail avatar, name, check-in, status,
     * follow and ban buttons. It also sets click handlers that push the follow-up screens onto
     * MainActivity. The store section and the map are hidden, because only bindStore fills them.
     */
    private void bindUser(final User user) {
        mUserFeedback.setText(Long.toString(user.getFeedbackTotal()));
        // The ad count and the localized ads label are joined by a line break, so e.g. 12 ads show
        // "12" above the label.
        mUserAds.setText(Long.toString(user.adCounter) + "\n" + getContext().getResources().getString(R.string.ads));

        Client.getInstance().getImage(user.avatar.getImageUrl(XTImageUrls.Size.THUMB), mUserImage, 2);
        // The same thumbnail URL is kept for the toolbar image shown after scrolling.
        imageForToolbar = user.avatar.getImageUrl(XTImageUrls.Size.THUMB);

        mUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the avatar in the image gallery
                ArrayList<String> images = new ArrayList<>();
                // The gallery gets the default-size URL rather than the thumbnail shown in the
                // header.
                images.add(user.avatar.getImageUrl(XTImageUrls.Size.DEFAULT));
                ImageDetailGallery gallery = ImageDetailGallery.newInstance(images, getContext());
                gallery.show(getChildFragmentManager(), ImageDetailGallery.class.getName());
            }
        });

        // user name
        mUserTitle.setText(user.username);
        toolbarTitle = user.username;

        storeDetails.setVisibility(View.GONE);
        setCheckIn();
        // Status comes from mUser, which fetchUser sets before calling bindUserType, so it belongs
        // to the same user as the argument.
        setProfileStatus(mUser.profileStatus);

        setFollowRequestButton();
        setBanButton(mUser.isBanned());

        setFollowRequestButtonClickBehaviours();
        setBanButtonClickBehaviours();

        // These handlers read mUser at click time, so after a refresh they use the reloaded user.
        mUserAds.setOnClickListener(view -> {
            // Here we display the products published by this user
            AdListFragment nextFragment = AdListFragment.newInstance(mUser.getIdLong(), mUser);
            ((MainActivity) getActivity()).pushFragment(nextFragment);
        });

        // Unlike its neighbours, this handler uses the user argument captured at bind time.
        mFollowerContainer.setOnClickListener(view -> {
            FollowersFragment nextFragment = FollowersFragment.newInstance(
                    user.getIdLong());
            ((MainActivity) getActivity()).pushFragment(nextFragment);
        });

        mFeedbackContainer.setOnClickListener(view -> {
            FeedbackListFragment nextFragment = FeedbackListFragment.newInstance(mUser.getIdLong());
            ((MainActivity) getActivity()).pushFragment(nextFragment);
        });

        mFollowingContainer.setOnClickListener(view -> {
            FollowingFragment nextFragment = FollowingFragment.newInstance(mUser);
            ((MainActivity) getActivity()).pushFragment(nextFragment);
        });

        // Builds the chat partner from the id, a name (the username for USER accounts, the store
        // name otherwise) and only the file-name part of the thumbnail URL. Without an
        // authenticated chat connection it shows a generic error toast and opens nothing. Any
        // exception thrown on the way is printed and swallowed.
        mUserMessage.setOnClickListener(view -> {
            try {
                String name = user.accountType == User.AccountType.USER ? user.username : user.getStoreName();
                XTChatUser xtChatUser = new XTChatUser(String.valueOf(user.getIdLong()), name);
                // FilenameUtils.getName keeps only what follows the last path separator, e.g.
                // "a/b/pic.jpg" becomes "pic.jpg".
                xtChatUser.setVelvetorAvatar(FilenameUtils.getName(user.avatar.getImageUrl(XTImageUrls.Size.THUMB)));
                if (!XTChatConnectionManager.getInstance().isAuthenticated()) {
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    return;
                }

                PrivateChatFragment privateChatFragment = PrivateChatFragment.newInstance(xtChatUser, getContext(), null);
                ((MainActivity) getActivity()).pushFragment(privateChatFragment);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        mapContainer.setVisibility(View.GONE);
    }

    private void bindDeliveryAndReturns(String deliveryAndReturnsInfo) {
        if (deliveryAndReturnsInfo == null || deliveryAndReturnsInfo.isEmpty()) {
            mDeliveryAndReturnsContainer.setVisibility(View.GONE);
        } else {
            mDeliveryAndReturnsTv.setText(deliveryAndReturnsInfo);
            mDeliveryAndReturnsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reflects the follow state held in mUser. A followed account shows the follow_already text in
     * dark gray; otherwise the follow_small text appears in the primary color.
     */
    private void setFollowRequestButton() {
        if (mUser.hasFollow()) {
            mFollowRequest.setText(getContext().getResources().getText(R.string.follow_already));
            mFollowRequest.setTextColor(getContext().getResources().getColor(R.color.VelvetorAdDetailDarkGray));
        } else {
            mFollowRequest.setText(getContext().getResources().getText(R.string.follow_small));
            mFollowRequest.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Same pattern for bans. A banned user shows the unban icon with the unban_action text; anyone
     * else shows the ban icon with the block text.
     */
    private void setBanButton(boolean isBanned) {
        if (isBanned) {
            mUserBanButtonImage.setCustomImage(R.drawable.ic_unban);
            mUserBanButtonTextView.setText(getContext().getResources().getText(R.string.unban_action));
            mUserBanButtonTextView.setTextColor(getContext().getResources().getColor(R.color.VelvetorAdDetailDarkGray));
        } else {
            mUserBanButtonImage.setCustomImage(R.drawable.ic_ban);
            mUserBanButtonTextView.setText(getContext().getResources().getText(R.string.block));
            mUserBanButtonTextView.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Toggles follow on tap. The loading indicator runs on Client's last displayed activity under
     * the FOLLOW caller and is stopped on both success and failure. Unfollowing sends the id of
     * mUser.followLink, while following sends the whole user. On success the button text flips at
     * once and refresh reloads the user so the rest of the header follows.
     */
    private void setFollowRequestButtonClickBehaviours() {
        mFollowRequest.setOnClickListener(view -> {
            ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(getLifecycle(), BaseActivity.LoadingCaller.FOLLOW);
            if (mUser.hasFollow()) {
                Client.getInstance().removeFollowUser(mUser.followLink.ID, new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Resources come from the application context here rather than from this
                        // fragment's context.
                        mFollowRequest.setText(VelveTorApplication.getAppContext().getResources().getText(R.string.follow_small));
                        mFollowRequest.setTextColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.colorPrimary));

                        refresh();
                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FOLLOW);
                        // The toast names the account using the header text as it is when the
                        // callback runs.
                        Toast.makeText(
                                VelveTorApplication.getAppContext(),
                                VelveTorApplication.getAppContext().getString(R.string.dont_follow_successfully, mUserTitle.getText().toString()),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        Toast.makeText(VelveTorApplication.getAppContext(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show();
                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FOLLOW);
                    }
                });
            } else {
                Client.getInstance().followUser(mUser, new NetworkCallback<XTFollowLink>() {
                    @Override
                    public void onSuccess(XTFollowLink result) {
                        mFollowRequest.setText(VelveTorApplication.getAppContext().getResources().getText(R.string.follow_already));
                        mFollowRequest.setTextColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.VelvetorAdDetailDarkGray));

                        refresh();
                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FOLLOW);
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        Toast.makeText(VelveTorApplication.getAppContext(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show();
                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FOLLOW);
                    }
                });
            }
        });
    }

    /**
     * A banned user is unbanned straight away; any other user must first confirm a dialog, which
     * then calls banUser. Both paths redraw the button on success, refresh the user, and notify
     * BanTrackerHandler with a BannedUser built from id, display name and avatar. They also
     * publish the new state through UserDetailUpdater.
     */
    private void setBanButtonClickBehaviours() {
        mUserBanButton.setOnClickListener(view -> {
            if (mUser.isBanned()) {
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(getLifecycle(), BaseActivity.LoadingCaller.BAN);

                Client.getInstance().unbanUser(mUser.getIdLong(), new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        mUserBanButtonImage.setCustomImage(R.drawable.ic_ban);
                        mUserBanButtonTextView.setText(getContext().getResources().getText(R.string.block));
                        mUserBanButtonTextView.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));

                        refresh();
                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.BAN);

                        // Display name: the username for USER accounts, otherwise the store name.
                        String username = mUser.accountType == User.AccountType.USER ? mUser.username : mUser.store.store_name;
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.unban_successfully, username), Toast.LENGTH_SHORT).show();

                        BannedUser bannedUser = new BannedUser(mUser.getIdLong(), username, mUser.avatar);
                        BanTrackerHandler.getInstance().notifyBan(null, bannedUser);

                        // Publishes false, the new ban state, together with this fragment to
                        // UserDetailUpdater.
                        UserDetailUpdater.getInstance().updateSubscriberWithIsBanned(UserDetailFragment.this, false);
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        Toast.makeText(getContext(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show();
                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.BAN);
                    }
                });
            } else {
                // Ask for confirmation before banning
                Activity activity = Client.getInstance().getLastActivityDisplayed();
                // The dialog is built on Client's last displayed activity rather than on this
                // fragment's activity.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(activity.getString(R.string.block))
                        .setMessage(activity.getString(R.string.ban_confirm_message))
                        .setPositiveButton(activity.getString(R.string.block), (dialogInterface, i) -> {
                            // Ban the user
                            banUser();
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), null);
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        });
    }

    /**
     * Sends the ban together with a display name: the store name for STORE accounts, otherwise the
     * username.
     */
    private void banUser() {
        String username = mUser.accountType == User.AccountType.STORE ? mUser.store.store_name : mUser.username;
        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(getLifecycle(), BaseActivity.LoadingCaller.BAN);

        Client.getInstance().banUser(mUser.getIdLong(), username, new NetworkCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                mUserBanButtonImage.setCustomImage(R.drawable.ic_unban);
                mUserBanButtonTextView.setText(getContext().getResources().getText(R.string.unban_action));
                mUserBanButtonTextView.setTextColor(getContext().getResources().getColor(R.color.VelvetorAdDetailDarkGray));

                // On success the order is: redraw the button, reload the user, stop loading, show
                // the toast, notify the tracker, and publish true.
                refresh();
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.BAN);

                String username = mUser.accountType == User.AccountType.USER ? mUser.username : mUser.store.store_name;
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.ban_successfully, username), Toast.LENGTH_SHORT).show();

                BannedUser bannedUser = new BannedUser(mUser.getIdLong(), username, mUser.avatar);
                BanTrackerHandler.getInstance().notifyBan(null, bannedUser);

                UserDetailUpdater.getInstance().updateSubscriberWithIsBanned(UserDetailFragment.this, true);
            }

            @Override
            public void onFailure(NetworkError err) {
                Toast.makeText(getContext(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show();
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.BAN);
            }
        });
    }

    /**
     * Fills the header and the store section for a store account. Besides the shared header parts,
     * it formats the contact fields and wires the call, web, email and social links. It also shows
     * the map, applies the store's hide flags and shows or hides the fixed discount.
     */
    private void bindStore(final Store s) {
        mStore = s;

        // section labels
        String social = VelveTorApplication.getAppContext().getResources().getString(R.string.social) + ":";
        mStoreSocialTw.setText(social);

        String email = VelveTorApplication.getAppContext().getResources().getString(R.string.email) + ":";
        mStoreEmailTw.setText(email);

        String web = VelveTorApplication.getAppContext().getResources().getString(R.string.site) + ":";
        mStoreWebTw.setText(web);

        String hours = VelveTorApplication.getAppContext().getResources().getString(R.string.hours) + ":";
        mStoreHoursTw.setText(hours);

        String phone = VelveTorApplication.getAppContext().getResources().getString(R.string.phone) + ":";
        mStorePhoneTw.setText(phone);

        // An empty phone, or the literal text "null", is shown as a single space instead of being
        // left empty.
        mStorePhone.setText(!s.phone.isEmpty() && !s.phone.equals("null") ? s.phone : " ");
        mStorePhone.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));

        mStoreSecondaryPhone.setText(!s.secondaryPhone.isEmpty() && !s.secondaryPhone.equals("null") ? s.secondaryPhone : " ");
        mStoreSecondaryPhone.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));

        // Hours and site are only checked for being empty, not for the text "null".
        mStoreHours.setText(s.openingTime.isEmpty() ? " " : s.openingTime);

        mStoreSite.setText(s.web.isEmpty() ? " " : s.web);
        mStoreSite.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));

        mStoreEmail.setText(!s.email.isEmpty() ? s.email : " ");
        mStoreEmail.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));

        mUserFeedback.setText(Long.toString(mUser.getFeedbackTotal()));
        mUserAds.setText(Long.toString(mUser.adCounter) + "\n" + getContext().getResources().getString(R.string.ads));

        // Actual image
        Client.getInstance().getImage(mUser.avatar.getImageUrl(XTImageUrls.Size.DEFAULT), mUserImage, 2);
        imageForToolbar = mUser.avatar.getImageUrl(XTImageUrls.Size.THUMB);

        mUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the avatar in the image gallery
                ArrayList<String> images = new ArrayList<>();
                images.add(mUser.avatar.getImageUrl(XTImageUrls.Size.DEFAULT));
                ImageDetailGallery gallery = ImageDetailGallery.newInstance(images, getContext());
                gallery.show(getChildFragmentManager(), ImageDetailGallery.class.getName());
            }
        });

        // show his seller profile icon
        mProfileVerifiedIcon.setVisibility(View.VISIBLE);
        mProfileVerifiedIcon.setCustomImage(R.drawable.ic_profile_verified);

        mUserTitle.setText(s.store_name);
        toolbarTitle = s.store_name;
        setCheckIn();
        setProfileStatus(mUser.profileStatus);

        setFollowRequestButton();
        setBanButton(mUser.isBanned());

        Location storeLocation = new Location("");
        storeLocation.setLatitude(s.getLocation().latitude);
        storeLocation.setLongitude(s.getLocation().longitude);

        storeDetails.setVisibility(View.VISIBLE);

        // Phone call
        mStorePhone.setOnClickListener(view -> startCall(s.phone, s.getId()));
        mStoreSecondaryPhone.setOnClickListener(view -> startCall(s.secondaryPhone, s.getId()));

        // Web
        mStoreSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchUrl(s.web);
            }
        });

        //Email stuff
        mStoreEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address follows "mailto:" in the data URI; ACTION_SENDTO with a mailto URI
                // is answered by email apps.
                String recipientEmail = s.email;
                // Create the Intent
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                // Data for the mailto schema
                emailIntent.setData(Uri.parse("mailto:" + recipientEmail));

                startActivity(emailIntent);
            }
        });

        // fb
        if (s.facebook != null && !s.facebook.isEmpty() && !s.facebook.equals("null")) {
            mStoreFb.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.VelvetorAdDetailDarkGray),
                    PorterDuff.Mode.SRC_IN);
            mStoreFb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchFacebook(s.facebook);
                }
            });
        }

        if (s.instagram != null && !s.instagram.isEmpty() && !s.instagram.equals("null")) {
            mStoreInstagram.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.VelvetorAdDetailDarkGray),
                    PorterDuff.Mode.SRC_IN);
            mStoreInstagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchInstagram(s.instagram);
                }
            });
        }

        // Same chat behaviour as in bindUser, but reading mUser at click time.
        mUserMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String name = mUser.accountType == User.AccountType.USER ? mUser.username : mUser.getStoreName();
                    XTChatUser xtChatUser = new XTChatUser(String.valueOf(mUser.getIdLong()), name);
                    xtChatUser.setVelvetorAvatar(FilenameUtils.getName(mUser.avatar.getImageUrl(XTImageUrls.Size.THUMB)));

                    if (!XTChatConnectionManager.getInstance().isAuthenticated()) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        return;
                    }

                    PrivateChatFragment privateChatFragment = PrivateChatFragment.newInstance(xtChatUser, getContext(), null);
                    ((MainActivity) getActivity()).pushFragment(privateChatFragment);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        mUserAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here we display the products published by this user
                AdListFragment nextFragment = AdListFragment.newInstance(mUser.getIdLong(), mUser);
                ((MainActivity) getActivity()).pushFragment(nextFragment);
            }
        });

        mFollowerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FollowersFragment nextFragment = FollowersFragment.newInstance(mUser.getIdLong());
                ((MainActivity) getActivity()).pushFragment(nextFragment);
            }
        });

        mFeedbackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackListFragment nextFragment = FeedbackListFragment.newInstance(mUser.getIdLong());
                ((MainActivity) getActivity()).pushFragment(nextFragment);
            }
        });

        mFollowingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FollowingFragment nextFragment = FollowingFragment.newInstance(mUser);
                ((MainActivity) getActivity()).pushFragment(nextFragment);
            }
        });

        // The map is shown for stores. If the map is already ready and no marker has been placed,
        // setMap runs now; otherwise onMapReady does it later.
        mapContainer.setVisibility(View.VISIBLE);

        if (mMap != null && !mMapSetted) {
            setMap(s);
        }

        // Hiding store ads also removes the separator and the feedback block, and stretches the
        // follow button across the row.
        if (mStore.shouldHideStoreAds()) {
            mUserAds.setVisibility(View.GONE);
            mUserAdsSeparator.setVisibility(View.GONE);

            mFollowRequest.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

            mFeedbackContainer.setVisibility(View.GONE);
        }

        if (mStore.shouldHideStoreChat()) {
            mUserChatContainer.setVisibility(View.GONE);
        }

        if (mStore.shouldHideStoreGamification()) {
            mStoreGamification.setVisibility(View.GONE);
        }

        // The discount shows only when it is non-null and its int value is above zero, e.g. 15
        // shows "15", while 0 or null hides the container.
        if (s.getFixedDiscountPercentage() != null && s.getFixedDiscountPercentage().intValue() > 0) {
            mStoreFixedDiscountPercentageValue.setText(String.valueOf(s.getFixedDiscountPercentage()));
            mStoreFixedDiscountPercentageContainer.setVisibility(View.VISIBLE);
        } else {
            mStoreFixedDiscountPercentageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the same follow and ban handlers that bindUser wires for plain users.
     */
    private void bindButtonsForStore(final User user) {
        setFollowRequestButtonClickBehaviours();
        setBanButtonClickBehaviours();
    }

    private void launchUrl(String url) {
        if (url == null || url.length() == 0) {
            return;
        }

        if (!url.contains("http://") && !url.contains("https://")) {
            url = "http://" + url;
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    private void bindFollowers(long followers) {
        // Shows the count as plain digits, e.g. 1500 becomes "1500".
        mUserFollower.setText(Long.toString(followers));
    }

    private void bindFollowing(long following) {
        mUserFollowing.setText(Long.toString(following));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reacts only to the call-permission request code, and only when at least one result came
        // back.
        if (requestCode == PermissionRequestCode.XT_PERMISSIONS_REQUEST_CALL_PHONE && grantResults.length > 0) {
            int permissionResult = grantResults[0];
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the back-stack listener that onActivityCreated added to the parent fragment
        // manager.
        getParentFragmentManager().removeOnBackStackChangedListener(backStacklistener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        UserDetailUpdater.getInstance().removeSubscriber(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every item, so this screen shows no options menu entries.
        menu.clear();
    }

    @Override
    public void onScrollChanged(
            ObservableScrollView scrollView,
            int x,
            int y,
            int oldx,
            int oldy) {

        // toolbar handling
        Activity activity = getActivity() == null ?
                Client.getInstance().getLastActivityDisplayed() : getActivity();

        if (!(activity instanceof MainActivity)) {
            return;
        }

        ToolbarHandler toolbarHandler = ((MainActivity) activity).toolbarHandler;

        // Past the header height, the scrolling toolbar is set up only once, guarded by the
        // handler's flag so repeated scroll events do not redo it. Back within the header, the
        // title and image are cleared and the flag is reset, so the next time the header scrolls
        // out the toolbar is set up again.
        if (y > layoutOffset.getHeight()) {
            if (!toolbarHandler.isToolbarForUserDetailSet()) {
                toolbarHandler.setToolbarForScrollingFragment(imageForToolbar, toolbarTitle);
            }
            toolbarHandler.setToolbarForUserDetailSet(true);
        } else {
            toolbarHandler.removeTitle();
            toolbarHandler.removeRightImage();
            toolbarHandler.setToolbarForUserDetailSet(false);
        }

        // Stored only when the host is a MainActivity, because of the early return above;
        // selfSetToolbar reads y later.
        this.scrollView = scrollView;
        this.x = x;
        this.y = y;
        this.oldx = oldx;
        this.oldy = oldy;
    }

    /**
     * Turns a 0 to 1 ratio into a whole percent by truncation, e.g. 2 of 3 badges gives 0.666...,
     * which becomes 66 and shows as "66%". Only a full ratio reaches 100; it sets the full-view
     * background and adds a click listener that opens TargetDialogFragment.
     */
    private void updateProgress(float progress) {
        int value = (int) (progress * 100);
        mProfileCompleteProgress.setProgress(value);

        String percentual = value + "%";
        mProfileCompletePercentual.setText(percentual);

        if (value == 100) {
            Drawable background = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(),
                    R.drawable.profile_image_full_view, VelveTorApplication.getAppContext().getTheme());
            mProfileCompleteImage.setBackgroundDrawable(background);

            // The listener check keeps later emissions from adding a second listener.
            if (!mProfileCompleteImage.hasOnClickListeners()) {
                mProfileCompleteImage.setOnClickListener(view -> {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    TargetDialogFragment.newInstance()
                            .show(fragmentManager, SendOfferInfoDialogFragment.class.getName());
                });
            }
        }
    }

    private void setCheckIn() {
        // A null check-in leaves the previous text untouched.
        if (mUser.getPositionCheckin() != null) {
            mCheckIn.setText(mUser.getPositionCheckin());
        }
    }

    private void setProfileStatus(String profileStatus) {
        // A null or empty status, or the literal "null", keeps whatever text the view had.
        if (profileStatus == null || profileStatus.equals("") || profileStatus.equals("null")) {
            return;
        }
        mProfileStatus.setText(profileStatus);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // All gestures are disabled, so the map stays static. If the store was bound first, the
        // marker is placed now.
        mMap = map;
        mMap.getUiSettings().setAllGesturesEnabled(false);

        if (mStore != null && !mMapSetted) {
            setMap(mStore);
        }
    }

    /**
     * Sets the flag first, then drops one marker at the store's lat and lon with its name. It then
     * centers the camera there at zoom level 8.
     */
    private void setMap(Store s) {
        mMapSetted = true;

        LatLng latLng = new LatLng(s.lat, s.lon);

        mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(s.store_name)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.markermap_profile)));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
    }

    private void launchFacebook(String page) {
        if (page == null || page.length() == 0) {
            return;
        }

        String FACEBOOK_URL = "https://www.facebook.com/" + page;

        Uri fb = Uri.parse(FACEBOOK_URL);
        try {
            PackageInfo packageInfo = VelveTorApplication.getAppContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            int versionCode = packageInfo.versionCode;
            Uri facebookUri;
            // Version codes at or above this value get the facewebmodal form carrying the full
            // page URL; lower ones get the page form.
            if (versionCode >= 3002850) {
                facebookUri = Uri.parse("fb://facewebmodal/f?href=" + FACEBOOK_URL);
            } else {
                facebookUri = Uri.parse("fb://page/" + FACEBOOK_URL);
            }
            startActivity(new Intent(Intent.ACTION_VIEW, facebookUri));

        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, fb));
        }
    }

    /**
     * Uses the installed Instagram app's launch intent, redirected to the /_u/ profile URI.
     * getLaunchIntentForPackage returns null when the app is not installed, and the web profile
     * opens instead. Any exception while starting the app intent also falls back to the web
     * profile.
     */
    private void launchInstagram(String instagramName) {
        Uri uri = Uri.parse("https://instagram.com/_u/" + instagramName);
        Uri uriWeb = Uri.parse("https://instagram.com/" + instagramName);
        try {
            Intent intent = VelveTorApplication.getAppContext().getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            if (intent != null) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, uriWeb));
            }

        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, uriWeb));
        }
    }

    /**
     * Creates the CallHandler on first use, with this fragment's activity or, when detached,
     * Client's last displayed activity. Without call permission it only requests it; with
     * permission it dials the number and passes the store id.
     */
    private void startCall(String phoneNumber, long storeId) {
        if (callHandler == null) {
            callHandler = new CallHandler(
                    getActivity() == null
                            ? Client.getInstance().getLastActivityDisplayed()
                            : getActivity());
        }

        if (!callHandler.hasPermission()) {
            callHandler.requestCallPermissions();
        } else {
            callHandler.startCall(phoneNumber, storeId);
        }
    }
}
