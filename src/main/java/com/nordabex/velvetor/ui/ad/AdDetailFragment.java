/*
 * Shows the full detail page for one ad and its action buttons, and keeps other open instances of
 * the page in step with it. Each factory stores only the ad id in the arguments. onActivityCreated
 * either binds an ad handed in through setAd or loads it by id through AdViewModel.
 * populateFragment then binds the ad, the open-deal count, the store, the active deal and the
 * gallery, and sends each result through the AdDetailUpdater singleton; other subscribed instances
 * receive it in the update callbacks near the end of the class. The map shows its marker once both
 * the GoogleMap and the ad are available, whichever comes second. adState lets the page check
 * again whether the ad still exists whenever the fragment comes back to the top.
 */
package com.nordabex.velvetor.ui.ad;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.google.android.exoplayer2.util.Log;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nordabex.velvetor.AdDetailUpdater;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.FragmentWithToolbarImage;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.business.VelveTorStoreHelper;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.dynamic_link.XTDynamicLinkAds;
import com.nordabex.velvetor.dynamic_link.XTDynamicLinkHandler;
import com.nordabex.velvetor.lib.ObservableScrollView;
import com.nordabex.velvetor.lib.ObservableScrollViewListener;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.JoinAdDeliveryMethod;
import com.nordabex.velvetor.model.OfferData;
import com.nordabex.velvetor.model.PaymentMethod;
import com.nordabex.velvetor.model.PaymentMethodItem;
import com.nordabex.velvetor.model.PhoneNumber;
import com.nordabex.velvetor.model.PickerInterface;
import com.nordabex.velvetor.model.Store;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.model.XTImageGallery;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.XTTag;
import com.nordabex.velvetor.model.XTTranslate;
import com.nordabex.velvetor.model.viewmodel.AdGalleryImageViewModel;
import com.nordabex.velvetor.model.viewmodel.AdViewModel;
import com.nordabex.velvetor.model.viewmodel.StoreViewModel;
import com.nordabex.velvetor.model.viewmodel.UserOpenDealsViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.share.SharedAdListener;
import com.nordabex.velvetor.tutorial.Coach;
import com.nordabex.velvetor.tutorial.Tutorial;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.NavigationCallback;
import com.nordabex.velvetor.ui.ShareAdWithFragment;
import com.nordabex.velvetor.ui.ToolbarHandler;
import com.nordabex.velvetor.ui.UpdateFragmentOnPushReceived;
import com.nordabex.velvetor.ui.activity.activity.ActionsListFragment;
import com.nordabex.velvetor.ui.activity.chat.PrivateChatFragment;
import com.nordabex.velvetor.ui.base.XTChip;
import com.nordabex.velvetor.ui.login.FirebaseInstanceService;
import com.nordabex.velvetor.ui.picker.PickerDialog;
import com.nordabex.velvetor.ui.profile.MyFavoriteAdListFragment;
import com.nordabex.velvetor.ui.purchase.RenewAdDialogFragment;
import com.nordabex.velvetor.ui.purchase.ShowcaseAdDialogFragment;
import com.nordabex.velvetor.ui.sell.SellFragment;
import com.nordabex.velvetor.ui.view.CountdownHelperView;
import com.nordabex.velvetor.utils.CallHandler;
import com.nordabex.velvetor.utils.FragmentsUtils;
import com.nordabex.velvetor.utils.OfferFlowManager;
import com.nordabex.velvetor.utils.StringExtensionsKt;
import com.nordabex.velvetor.utils.XTAppCompatImageView;
import com.nordabex.velvetor.utils.XTCircleImageView;
import com.nordabex.velvetor.utils.XTPaymentMethodsView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Triple;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Fragment to show a detail ad
 *
 */
public class AdDetailFragment extends RootFragment implements NavigationCallback, OnMapReadyCallback, UpdateFragmentOnPushReceived, ObservableScrollViewListener, FragmentWithToolbarImage, AdDetailUpdater.onFragmentUpdate, MainActivity.OnBottomNavigationChangedListener {

    /**
     * Bundle key for the ad id. It is read in onActivityCreated, in the callback that runs when
     * this fragment becomes the last one, and in onMainFragmentChange.
     */
    private static final String ADID_KEY = "__adid";
    /**
     * The ad currently shown. It is null until setAd, populateFragment or bindItem sets it, and
     * the click handlers and push handling read it later.
     */
    private XTAd mAd;
    private SupportMapFragment mMapFragment;
    /**
     * Null until onMapReady runs; setMap is only called once this and mAd are both set.
     */
    private GoogleMap mMap;
    private LoaderTextView mAdTitle;
    private LoaderTextView mAdPrice;
    private LoaderTextView mAdDiscountOrFullPrice;
    private LoaderTextView mAdVisits;
    private LoaderTextView mAdNegotiation;
    private LoaderTextView mAdCondition;
    private LinearLayout mAdConditionContainer;
    private LoaderTextView mAdCategory;
    private LoaderTextView mAdDescription;
    private LoaderTextView mAdDatePublished;
    private LoaderTextView mAdDatEnd;
    private LoaderTextView mAdSellerName;
    private LoaderTextView mAdSellerFeedback;
    private LoaderTextView mAdDistance;
    /**
     * This instance's favorite icon, set in onViewCreated.
     */
    private XTAppCompatImageView mAdFavorite;
    private XTCircleImageView mAdSellerImage;
    private XTAppCompatImageView mAdOfferIcon;
    /**
     * Static and set only by the three-argument newInstance. The other overloads clear it.
     * While it is non-null, bindItem routes favorite clicks
     * through this list cell.
     */
    private static RelativeLayout prevmAdFavoriteContainer;
    private View mImageCountContainer;
    protected ViewPager2 viewPagerGallery;
    private LoaderTextView mImageCount;
    private AdViewModel adViewModel;
    private View mNormalView;
    private View mMyAdView;
    private View mCallSellerView;
    /**
     * Set in bindItem by comparing the ad's user id with the logged-in user id from Client. It
     * decides the owner or buyer layout, and it hides the related list, the favorite icon and the
     * delivery error text variant.
     */
    private boolean isThisMyAd = false;
    private XTAppCompatImageView mShareButton;
    private XTAppCompatImageView mIconSellOffer;
    private XTAppCompatImageView mIconReport;
    private XTAppCompatImageView mIconSellBarter;
    private XTAppCompatImageView mIconSellRent;
    private LoaderTextView mReportTextView;
    private LoaderTextView mMakeBarterTextView;
    private LoaderTextView mMakeOfferTextView;
    private LoaderTextView mMakeRentalTextView;
    private RelativeLayout layoutImages;
    private LoaderTextView mRenewTextView;
    private LoaderTextView mShowcaseTextView;
    private LoaderTextView mEditTextView;
    private ObservableScrollView observableScrollView;
    private ObservableScrollView scrollView;
    private RecyclerView relatedRecyclerView;

    private AdGalleryAdapter pagerAdapter;

    private RelativeLayout translateContainer;
    private TextView buttonTranslate;
    private LinearLayoutCompat translateDescriptionContainer;
    private AppCompatTextView translateDescription;
    /**
     * x, y, oldx and oldy keep the last values passed to onScrollChanged. selfSetToolbar reads y
     * to decide whether the toolbar title belongs to the page.
     */
    private int x;
    private int y;
    private int oldx;
    private int oldy;
    /**
     * toolbarTitle and toolbarImage are shown in the activity toolbar once the page has scrolled
     * past the image area. toolbarImage is filled only while it is still empty, so the first
     * thumbnail stays.
     */
    private String toolbarTitle;
    private String toolbarImage;
    private XTCircleImageView toolbarImageView;


    /**
     * Payment methods passed to every OfferData and to paymentMethodsView. It starts empty and is
     * replaced only for store accounts in populateFragment, so an offer started before a fetch
     * finishes sees whatever list is held at that moment.
     */
    private List<PaymentMethod> paymentMethods = new ArrayList<>();

    private AppCompatTextView mAdDealDate;
    private StoreViewModel viewModelStore;
    private Store store;
    private View sellerDetailView;
    private View chatSellerView;
    private View rentSellerView;
    private View reportSellerView;

    static String stringDistance;
    private View shareAdInPrivateChat;
    private CountdownHelperView offerCountdown;
    private LinearLayout tagsContainer;
    private FlexboxLayout tagsRecyclerView;
    private View mShowcaseView;
    private View mRenewView;
    private LinearLayout datePublishedContainer;
    private LinearLayout relatedContainer;

    @Override
    public String getImageForToolbar() {
        return toolbarImage;
    }

    private View offerSellerView;

    private View barterSellerView;

    private View mAdDealBanner;
    private AppCompatTextView mAdOfferTopSentence;
    private AppCompatTextView mAdOfferMidSentence;
    private AppCompatTextView mAdOfferBottomSentence;
    private AppCompatTextView mAdOfferLastSentence;
    private View mEditView;

    private LinearLayoutCompat mAdFavoriteContainer;

    private LinearLayout deliveryMethodsContainer;
    private View mAdDealContainer;
    private LoaderTextView delivery_methods_text;
    private AppCompatTextView delivery_methods_additional_info;
    /**
     * Expiry date taken from the ad in bindItem. isAdExpiredNow compares the current time with it,
     * and null means the ad is treated as never expiring.
     */
    private Date expiryDate;
    private SharedAdListener sharedAdListener;
    /**
     * Set by setMap before the marker is added, so later binds and a late onMapReady do not add a
     * second marker.
     */
    private boolean isMapSet;
    /**
     * Set through isMyAdExpired before the ad loads. It is forwarded to AdViewModel, hides the end
     * date in bindItem and blocks the share link.
     */
    private boolean isThisMyExpiredAd = false;
    private View attributeView;
    private XTPaymentMethodsView paymentMethodsView;
    /**
     * INIT until populateFragment sets TO_CHECK; verifyAdState makes a network check for TO_CHECK,
     * shows the dialog for EXPIRED and ignores INIT, so no check runs before an ad has been bound.
     */
    private AdState adState = AdState.INIT;

    /**
     * Clears the shared favorite cell so bindItem wires the favorite click to this page's own
     * icon.
     */
    public static AdDetailFragment newInstance(long adid) {
        prevmAdFavoriteContainer = null;
        AdDetailFragment fragment = new AdDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ADID_KEY, adid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
    }

    /**
     * When the page is left, checks the parent's top child fragment. It assumes a parent fragment
     * with at least one child, because it takes index size minus one.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        int currentIndex = getParentFragment().getChildFragmentManager().getFragments().size();
        Fragment fragment = getParentFragment().getChildFragmentManager().getFragments().get(currentIndex-1);
        //This is needed to reload the favorite list when the user exit from the ad page
        if (fragment instanceof MyFavoriteAdListFragment) {
            if ((mAd != null) && (!mAd.isMyFavorite()))
                ((MyFavoriteAdListFragment) fragment).refresh();
        }
    }

    /**
     * Keeps the list cell's favorite container in the static field so the detail page and the list
     * share one favorite state. The distance goes into the static stringDistance.
     */
    public static AdDetailFragment newInstance(long adid, String distance, RelativeLayout adFavoriteContainer) {
        AdDetailFragment fragment = new AdDetailFragment();
        Bundle args = new Bundle();
        prevmAdFavoriteContainer = adFavoriteContainer;
        args.putLong(ADID_KEY, adid);
        stringDistance = distance;
        fragment.setArguments(args);
        return fragment;
    }

    public static AdDetailFragment newInstance(long adid, String distance) {
        prevmAdFavoriteContainer = null;
        AdDetailFragment fragment = new AdDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ADID_KEY, adid);
        stringDistance = distance;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the id of the given ad goes into the arguments. The ad object itself is bound only if
     * the caller also calls setAd before onActivityCreated; without that, the ad is loaded again
     * by id.
     */
    public static AdDetailFragment newInstance(XTAd ad) {
        prevmAdFavoriteContainer = null;
        AdDetailFragment fragment = new AdDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ADID_KEY, ad.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Calling this before onActivityCreated makes that method bind this ad directly and never
     * create an AdViewModel, so haveToRefresh then does nothing and getRefreshedAd has no view
     * model to use.
     */
    public void setAd(XTAd ad) {
        this.mAd = ad;
    }
    /**
     * shouldCenterBannerDeal asks bindDeal to arm the offer tutorial. isWaitingToShowTutorial
     * makes onScrollChanged show that tutorial once scrolling settles.
     */
    boolean shouldCenterBannerDeal = false;
    boolean isWaitingToShowTutorial = false;
    private XTChip mXtChip;

    /**
     * Registers the fragment with FirebaseInstanceService and turns on the options menu. The
     * bottom navigation listener is registered only when the last displayed activity is a
     * MainActivity; onDestroy removes it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseInstanceService.subscribeForFragmentManagement(this);

        setHasOptionsMenu(true);
        //Register fragment for bottom menu interface callbacks
        Activity activity = Client.getInstance().getLastActivityDisplayed();
        if(!(activity instanceof MainActivity)) {
            return;
        }
        ((MainActivity) activity).registerOnButtonMenuChangedListener(this);
    }

    /**
     * Must be called before onActivityCreated, because the value is handed to AdViewModel there
     * and read by bindItem.
     */
    public void isMyAdExpired(boolean isExpired){
        isThisMyExpiredAd = isExpired;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With 1 as the count, the callback runs whenever this fragment becomes the last one
        // shown. A true value runs verifyAdState with the ad id from the arguments. The lambda
        // returns null because the Kotlin callback expects Unit.
        FragmentsUtils.Companion.registerOnFragmentIsLast(this, 1, v -> {
            if (v) {
                verifyAdState(getArguments().getLong(ADID_KEY));
            }
            return null;
        });
        long adid = getArguments().getLong(ADID_KEY);
        AdDetailUpdater.getInstance().addSubscriber(this);
        // When an ad was set in advance, bindItem runs here and again inside populateFragment, so
        // the ad is bound and broadcast twice; both bindings are idempotent apart from re-creating
        // listeners.
        if (mAd != null) {
            bindItem(mAd);
            AdDetailUpdater.getInstance().updateSubscribersWithAd(this, mAd);
            populateFragment(mAd);
        } else {
            adViewModel = ViewModelProviders.of(this).get(AdViewModel.class);
            adViewModel.setMyExpiredAd(isThisMyExpiredAd);

            // A null ad from the view model counts as not available: the dialog is shown and every
            // subscriber is told the ad is EXPIRED before the method returns.
            adViewModel.getAd().observe(getViewLifecycleOwner(), ad -> {
                if (ad == null) {
                    presentAdNotAvailableDialog();
                    AdDetailUpdater.getInstance().updateSubscribersWithAdAdState(this, adid, AdState.EXPIRED);
                    return;
                }
                populateFragment(ad);
            });
            // init runs after the observer is attached, so the first loaded value reaches
            // populateFragment.
            adViewModel.init(adid);
        }
    }

    /**
     * Binds everything that depends on a loaded ad, in this order: the ad itself, the open deals,
     * the store and payment methods for store accounts, the active deal, then the gallery. Each
     * part is also sent to the other AdDetailUpdater subscribers.
     */
    private void populateFragment(XTAd ad) {
        mAd = ad;
        // Marks the ad as worth checking again, so the next verifyAdState sends the HEAD request.
        adState = AdState.TO_CHECK;
        bindItem(ad);
        AdDetailUpdater.getInstance().updateSubscribersWithAd(this, mAd);

        UserOpenDealsViewModel userOpenDealsViewModel = ViewModelProviders.of(this).get(UserOpenDealsViewModel.class);
        userOpenDealsViewModel.init(ad.getId());

        // LiveData observers need the view lifecycle owner. Without it the method returns here and
        // skips the store, deal and gallery binding, leaving only the basic ad fields bound.
        if (!FragmentsUtils.Companion.hasLifecycleOwner(this))  {
            return;
        }

        userOpenDealsViewModel.getOpenDealsCount().observe(getViewLifecycleOwner(), l -> {
            bindOpenDeals(l);
            AdDetailUpdater.getInstance().updateSubscribersWithDealCount(this, ad.getId(), l);
        });
        // Shows the count carried by the ad at once; the observer above replaces it when the view
        // model reports its own count.
        bindOpenDeals(ad.getDeals());
        AdDetailUpdater.getInstance().updateSubscribersWithDealCount(this, ad.getId(), ad.getDeals());

        // Store accounts have two paths. If the ad's user has no embedded store, the user is
        // fetched first to get the store id and payment methods. Otherwise the embedded store id
        // is used directly.
        if (ad.user.accountType == User.AccountType.STORE) {
            viewModelStore = ViewModelProviders.of(this).get(StoreViewModel.class);

            if (ad.user.store == null) {
                Client.getInstance().getUserById(ad.user.getIdLong(), true, new NetworkCallback<User>() {
                    @Override
                    public void onSuccess(User result) {
                        // Runs in the network callback. It replaces the payment list and only then
                        // starts the store view model, so the store observer always finds the new
                        // payment methods.
                        paymentMethods = result.getPayment_methods();
                        paymentMethodsView.setData(paymentMethods);
                        viewModelStore.init(result.getStoreId());

                        // This check is repeated inside the callback because the view may have
                        // been destroyed while the user request was running.
                        if (!FragmentsUtils.Companion.hasLifecycleOwner(AdDetailFragment.this))  {
                            return;
                        }
                        viewModelStore.getStore().observe(AdDetailFragment.this.getViewLifecycleOwner(), store -> {
                            AdDetailFragment.this.store = store;
                            bindStore(store);
                            AdDetailUpdater.getInstance().updateSubscribersWithStore(AdDetailFragment.this, ad.getId(), store);
                        });
                    }

                    @Override
                    public void onFailure(NetworkError err) {

                    }
                });
            } else {
                viewModelStore.init(ad.user.getStoreId());
                if (!FragmentsUtils.Companion.hasLifecycleOwner(AdDetailFragment.this))  {
                    return;
                }
                viewModelStore.getStore().observe(getViewLifecycleOwner(), new Observer<Store>() {
                    @Override
                    public void onChanged(Store store) {
                        bindStore(store);
                        AdDetailUpdater.getInstance().updateSubscribersWithStore(AdDetailFragment.this, ad.getId(), store);
                    }
                });

                // Takes the user's own payment list. When it is empty, the fetched items are
                // appended to the list held in paymentMethods after the request completes, so
                // later OfferData objects include them.
                paymentMethods = ad.user.getPayment_methods();
                if (paymentMethods.size() == 0) {
                    Client.getInstance().getUserPaymentMethods(
                            ad.user.getIdLong(),
                            new NetworkCallback<ListResponse<PaymentMethodItem>>() {
                        @Override
                        public void onSuccess(ListResponse<PaymentMethodItem> result) {
                            for (PaymentMethodItem item : result.getItems()) {
                                paymentMethods.add(item.getPaymentMethod());
                            }
                        }

                        @Override
                        public void onFailure(NetworkError err) {

                        }
                    });
                }
            }
            // Runs for both store branches right after the requests are started, so it receives
            // the list as it stands at that point.
            paymentMethodsView.setData(paymentMethods);
        }

        // Without an active deal the banner keeps its layout default and bindDeal is not called
        // from here.
        if (ad.active_deal != null) {
            bindDeal(ad.active_deal);
        }

        AdGalleryImageViewModel galleryImageViewModel = ViewModelProviders.of(this).get(AdGalleryImageViewModel.class);
        galleryImageViewModel.init(ad.getId());

        // A second lifecycle check, because the deal and store binding above can take time while
        // the view goes away.
        if (!FragmentsUtils.Companion.hasLifecycleOwner(this))  {
            return;
        }

        galleryImageViewModel.getGalleryImages().observe(getViewLifecycleOwner(), list -> {
            if (list == null) {
                return;
            }
            bindGallery(list);
            AdDetailUpdater.getInstance().updateSubscribersWithGallery(this, ad.getId(), list);
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ad_detail_fragment, container, false);
    }

    /**
     * Looks up every view once and stores it in a field; every bind method uses these fields, so
     * none of them may run before this method. scrollView starts as the same object as
     * observableScrollView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdDistance = view.findViewById(R.id.XTAd_distance);
        mAdTitle = view.findViewById(R.id.XTAd_title);
        mAdPrice = view.findViewById(R.id.XTAd_price);
        mAdDiscountOrFullPrice = view.findViewById(R.id.XTAd_fullprice);
        mAdVisits = view.findViewById(R.id.XTAd_visits);
        mAdNegotiation = view.findViewById(R.id.XTAd_negotiation);
        mAdCondition = view.findViewById(R.id.XTAd_condition);
        mAdDescription = view.findViewById(R.id.XTAd_description);
        mAdDatePublished = view.findViewById(R.id.XTAd_date_published);
        mAdDatEnd = view.findViewById(R.id.XTAd_date_end);
        mAdSellerName = view.findViewById(R.id.XTAd_seller_name);
        mAdSellerFeedback = view.findViewById(R.id.XTAd_seller_feedback);
        mAdSellerImage = view.findViewById(R.id.XTAd_seller_image);
        mAdOfferIcon  = view.findViewById(R.id.XTAd_offer_sent_image);
        mImageCount = view.findViewById(R.id.XTAd_image_count);
        mImageCountContainer = view.findViewById(R.id.XTAd_image_count_container);
        viewPagerGallery = view.findViewById(R.id.XTAd_images);
        sellerDetailView = view.findViewById(R.id.XTAd_seller);
        chatSellerView = view.findViewById(R.id.XTAd_chatseller);
        attributeView = view.findViewById(R.id.XTAd_attribute);
        shareAdInPrivateChat = view.findViewById(R.id.XTAd_share_ad_private_chat);
        mCallSellerView = view.findViewById(R.id.XTAd_call_seller);
        offerSellerView = view.findViewById(R.id.XTAd_makeoffer);
        barterSellerView = view.findViewById(R.id.XTAd_barter);
        rentSellerView = view.findViewById(R.id.XTAd_rent);
        reportSellerView = view.findViewById(R.id.XTAd_report);
        mAdFavoriteContainer = view.findViewById(R.id.XTAd_favorite_container);
        mAdFavorite = view.findViewById(R.id.XTAd_favorite);
        mAdCategory = view.findViewById(R.id.XTAd_category);
        mShareButton = view.findViewById(R.id.share_button);
        mIconSellOffer = view.findViewById(R.id.XTAd_sell_offer_icon);
        mIconReport = view.findViewById(R.id.XTAd_report_icon);
        mIconSellBarter = view.findViewById(R.id.XTAd_barter_icon);
        mIconSellRent = view.findViewById(R.id.XTAd_rent_icon);
        mAdConditionContainer = view.findViewById(R.id.XTAd_condition_container);
        relatedContainer = view.findViewById(R.id.XTAd_related_container);
        relatedRecyclerView = view.findViewById(R.id.XTAd_related_list);

        // Deal Banner
        mAdDealContainer = view.findViewById(R.id.XTAd_deal_container);
        mAdDealBanner = view.findViewById(R.id.XTAd_deal_badge);

        mAdDealDate = view.findViewById(R.id.XTAd_deal_date);

        mAdOfferTopSentence = view.findViewById(R.id.XTAd_offer_sentence_top);
        mAdOfferMidSentence = view.findViewById(R.id.XTAd_offer_sentence_mid);
        mAdOfferBottomSentence = view.findViewById(R.id.XTAd_offer_sentence_bottom);
        mAdOfferLastSentence = view.findViewById(R.id.XTAd_offer_waitforrisposte);

        mReportTextView = view.findViewById(R.id.XTAd_report_textview);
        mMakeOfferTextView = view.findViewById(R.id.XTAd_sell_offer_textview);
        mMakeBarterTextView = view.findViewById(R.id.XTAd_barter_textview);
        mMakeRentalTextView = view.findViewById(R.id.XTAd_rent_textview);
        mRenewTextView = view.findViewById(R.id.XTAd_renew_textView);
        mShowcaseTextView = view.findViewById(R.id.XTAd_showcase_textview);
        mEditTextView = view.findViewById(R.id.XTAd_edit_textview);

        mNormalView = view.findViewById(R.id.XTAd_normal_container);
        mMyAdView = view.findViewById(R.id.XTAd_myad_container);
        tagsContainer = view.findViewById(R.id.XTAd_tags_container);
        tagsRecyclerView = view.findViewById(R.id.XTAd_tags_list);
        datePublishedContainer = view.findViewById(R.id.XTAd_date_published_container);
        delivery_methods_text = view.findViewById(R.id.delivery_methods_text);
        delivery_methods_additional_info = view.findViewById(R.id.delivery_methods_additional_info);

        mRenewView = view.findViewById(R.id.XTAd_renew);
        mShowcaseView = view.findViewById(R.id.XTAd_showcase);
        mEditView = view.findViewById(R.id.XTAd_edit);
        observableScrollView = view.findViewById(R.id.XTAd_observablescrollview);
        scrollView = observableScrollView;
        observableScrollView.setScrollViewListener(this);
        layoutImages = view.findViewById(R.id.XTAd_layout_images);

        toolbarImageView = view.findViewById(R.id.main_toolbar_image);
        deliveryMethodsContainer = view.findViewById(R.id.XTAd_delivery_methods_container);
        translateContainer = view.findViewById(R.id.XTAd_translate_container);
        buttonTranslate = view.findViewById(R.id.XTAd_see_translation);
        translateDescriptionContainer = view.findViewById(R.id.XTAd_translate_description_container);
        translateDescription = view.findViewById(R.id.XTAd_translate_description);
        paymentMethodsView = view.findViewById(R.id.XTAd_payment_methods_view);
        offerCountdown = view.findViewById(R.id.XTAd_offer_countdown);


        // Creates the first AdGalleryAdapter, which bindGallery relies on being non-null.
        setupViewPagerGallery();

        // Puts each loader text view back into its loading placeholder state until bindItem fills
        // it.
        mAdTitle.resetLoader();
        mAdPrice.resetLoader();
        mAdVisits.resetLoader();
        mAdNegotiation.resetLoader();
        mAdCondition.resetLoader();
        mAdDescription.resetLoader();
        mAdDatePublished.resetLoader();
        mAdDatEnd.resetLoader();
        mAdSellerName.resetLoader();
        mAdSellerFeedback.resetLoader();
        mImageCount.resetLoader();
        delivery_methods_text.resetLoader();

        // getMapAsync calls onMapReady later; the marker is placed there or in bindItem, whichever
        // runs second.
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.XTAd_map);
        mMapFragment.getMapAsync(this);
    }

    public void setSharedAdListener(SharedAdListener sharedAdListener){
        this.sharedAdListener = sharedAdListener;
    }

    /**
     * Re-checks whether the ad still exists. TO_CHECK sends a HEAD request: only an HTTP 404 marks
     * the ad EXPIRED, tells subscribers and shows the dialog. Other failures leave TO_CHECK, so
     * the check runs again next time. EXPIRED shows the dialog with no request, and INIT does
     * nothing.
     */
    private void verifyAdState(long adid) {
        switch (adState) {
            case TO_CHECK:
                Client.getInstance().getAdByIdHead(adid, new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(Void object) {
                        Log.d("", "");
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        if (err.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                            adState = AdState.EXPIRED;
                            AdDetailUpdater.getInstance().updateSubscribersWithAdAdState(AdDetailFragment.this, adid, AdState.EXPIRED);
                            presentAdNotAvailableDialog();
                        }
                    }

                });
                break;
            case EXPIRED:
                presentAdNotAvailableDialog();
                break;
        }
    }

    /**
     * Fills every ad-level view and attaches every click listener from the given ad. It is called
     * again for each update from AdDetailUpdater, so listeners are replaced rather than stacked.
     * Actions that change the ad first call isAdExpiredNow and, if the ad has ended, call
     * disableUIDueToAdExpiredWhileOpened instead.
     */
    private void bindItem(final XTAd ad) {
        mAd = ad;

        MainActivity toolbarActivity;
        // While detached, getActivity is null, so the last displayed activity from Client is used
        // and cast to MainActivity for pushing fragments.
        if (getActivity() == null) {
            toolbarActivity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
        } else {
            toolbarActivity = (MainActivity) getActivity();
        }

        isThisMyAd = ad.getUserId() == Long.parseLong(Client.getInstance().getUserId());

        // Distance is shown only when both coordinates exist and the formatter returns a value;
        // otherwise the view keeps its previous text.
        if (ad.latitude != null && ad.longitude != null) {
            String distance = FormatUtils.getInstance().distanceFormat(getContext(), ad.latitude, ad.longitude);
            if (distance != null)
                mAdDistance.setText(distance);
        }

        // For fixed-price ads the offer button turns into buy now, with its own label and icon.
        // The click still opens the Offer flow below.
        if (ad.hasFixedPrice()) {
            mMakeOfferTextView.setText((getContext() == null ? VelveTorApplication.getAppContext() : getContext()).getResources().getString(R.string.buy_now));
            mIconSellOffer.setCustomImage(R.drawable.ic_buy_now );
        }

        mAdTitle.setText(ad.title);
        toolbarTitle = ad.title;

        buildDeliveryMethodsSection(ad.getJoinAdDeliveryMethods());

        if (ad.category != null) {
            mAdCategory.setText(ad.category.name);
        }

        //Set Price with current locale
        mAdPrice.setText(ad.getLocalizedPriceFromInputPrice(ad.getPriceWithDiscountPercentage().doubleValue()));

        //Discount or not discount, that is the question
        int discountInt = ad.getDiscount();
        // getDiscount chooses how the second price line looks. -1 hides it. 0 shows the discount
        // text struck through over its whole length. 1 shows the text plain. Any other value
        // leaves the view as it was.
        switch (discountInt) {
            case -1: {
                mAdDiscountOrFullPrice.setVisibility(View.GONE);
                break;
            }
            case 0: {
                String discountText = ad.getDiscountText();
                SpannableString spanString = new SpannableString(discountText);
                spanString.setSpan(new StrikethroughSpan(), 0, discountText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mAdDiscountOrFullPrice.setText(spanString);
                mAdDiscountOrFullPrice.setVisibility(View.VISIBLE);
                break;
            }
            case 1: {
                String discountText = ad.getDiscountText();
                mAdDiscountOrFullPrice.setText(discountText);
                mAdDiscountOrFullPrice.setVisibility(View.VISIBLE);
                break;
            }
            default:
                break;
        }

        mAdVisits.setText(ad.getVisits());
        if (ad.condition != null) {
            mAdCondition.setText(ad.condition.getValue());
        }
        if (ad.desc != null) {
            mAdDescription.setText(ad.desc);
        }
        if (ad.date_insert != null) {
            mAdDatePublished.setText(ad.getDate_insert());
        }

        // With an expiry date the remaining days are shown, except on the owner's expired ad.
        // Without one, expiryDate becomes null, so isAdExpiredNow never reports expiry, and a
        // no-expiry message is shown.
        if (ad.date_expiry != null) {
            expiryDate = ad.getDateExpiry();
            mAdDatEnd.setText(ad.getDaysRemaining(getContext()));
            if (isThisMyExpiredAd) {
                mAdDatEnd.setVisibility(View.GONE);
            }
        } else {
            expiryDate = null;
            mAdDatEnd.setVisibility(View.VISIBLE);
            mAdDatEnd.setText(VelveTorApplication.getAppContext().getResources().getString(R.string.ad_has_no_expiry_date));
        }
        if (ad.user != null) {
            // Feedback text is built from the string resource with two arguments, the total
            // feedback count and the positive percentage.
            String feedback = VelveTorApplication.getAppContext().getResources().getString(
                    R.string.ad_detail_seller_feedback,
                    ad.user.getFeedbackTotal(),
                    ad.user.getFeedbackPositivePercentual());
            mAdSellerFeedback.setText(feedback);

            // Only personal accounts show the username here; store accounts get their name from
            // bindStore.
            if (ad.user.accountType == User.AccountType.USER) {
                mAdSellerName.setText(ad.user.username);
            }

            Client.getInstance().getImage(ad.user.avatar.getImageUrl(XTImageUrls.Size.MEDIUM), mAdSellerImage, 2);

            // The toolbar thumbnail is taken only once, from the ad's own image URLs, and only
            // when the ad has a user.
            if (toolbarImage == null || toolbarImage.isEmpty()) {
                if (mAd.imageUrls != null) {
                    this.toolbarImage = mAd.imageUrls.getImageUrl(XTImageUrls.Size.THUMB);
                }
            }
        }


        //Favorites
        final RelativeLayout favoriteCell = prevmAdFavoriteContainer;
        // Without a list cell, the page's own icon shows and toggles the favorite. With a cell,
        // the page copies the cell's drawable. Tapping the container points a listener at the
        // cell's first child image, mirrors the change on this page's icon, and fires the cell's
        // click, so both screens show the same state.
        if (prevmAdFavoriteContainer == null) {
            mAdFavorite.setCustomImage(ad.isMyFavorite() ? R.drawable.ic_favorite_highligthed : R.drawable.ic_favorite);
            AdFavoriteClickListener favoriteClickListener = new AdFavoriteClickListener();
            favoriteClickListener.setAd(mAd);
            favoriteClickListener.setImage(mAdFavorite);
            mAdFavorite.setOnClickListener(favoriteClickListener);
        } else {
            mAdFavorite.setImageDrawable(((XTAppCompatImageView) prevmAdFavoriteContainer.getChildAt(0)).getDrawable());
            mAdFavoriteContainer.setOnClickListener(v -> {
                if (isAdExpiredNow()) {
                    disableUIDueToAdExpiredWhileOpened();
                } else {
                    AdFavoriteClickListener favoriteClickListener = new AdFavoriteClickListener();
                    favoriteClickListener.setAd(mAd);
                    favoriteClickListener.setImage(((XTAppCompatImageView) favoriteCell.getChildAt(0)));
                    favoriteClickListener.setSupportImage(mAdFavorite);
                    favoriteCell.setOnClickListener(favoriteClickListener);
                    favoriteCell.performClick();
                }
            });
        }

        // Builds a dynamic short link for the ad and hands it to the link handler. Nothing happens
        // for the owner's expired ad.
        mShareButton.setOnClickListener(v -> {
            if (isAdExpiredNow()) {
                disableUIDueToAdExpiredWhileOpened();
            } else if (!isThisMyExpiredAd) {
                String shortLink = new XTDynamicLinkAds().createDynamicLink(mAd);
                XTDynamicLinkHandler.getInstance().createDynamicLinks(getActivity(), getChildFragmentManager(), shortLink);
            }
        });

        sellerDetailView.setOnClickListener(v -> {
            if (ad.user != null) {
                toolbarActivity.pushFragment(UserDetailFragment.newInstance(ad.user.getIdLong()));
            }
        });
        // Opens a private chat with the seller. For store accounts the chat name comes from the
        // bound store. The avatar file name is the last segment of the thumbnail URL path, for
        // example a path ending in /u/7/pic.jpg gives pic.jpg. Any exception, such as a malformed
        // URL, is caught and printed.
        chatSellerView.setOnClickListener(v -> {
            if (sharedAdListener != null){
                sharedAdListener.onPrivateChatClicked();
            }
            try {
                if (ad.user != null) {
                    String username = ad.user.accountType == User.AccountType.USER ? ad.user.username : store.store_name;
                    XTChatUser tmpUser = new XTChatUser(String.valueOf(ad.user.getIdLong()), username);
                    URL url = new URL(ad.user.avatar.getImageUrl(XTImageUrls.Size.THUMB));
                    tmpUser.setVelvetorAvatar(FilenameUtils.getName(url.getPath()));
                    // The chat user is built first, but without an authenticated chat connection
                    // the method shows a generic error and does not push the chat.
                    if (!XTChatConnectionManager.getInstance().isAuthenticated()){
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        return;
                    }
                    toolbarActivity.pushFragment(PrivateChatFragment.newInstance(tmpUser, getContext(),null));
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        });

        // The attributes row becomes visible only when the attribute object holds at least one
        // entry. It is never hidden here again.
        if(ad.getAttributes() != null && ad.getAttributes().getObj() != null && ad.getAttributes().getObj().size()>0) {
            attributeView.setVisibility(View.VISIBLE);
            attributeView.setOnClickListener(v -> {
                FragmentManager fm = getChildFragmentManager();
                AttributesAdDialog attributesAdDialog =
                        AttributesAdDialog.newInstance(ad);
                attributesAdDialog.show(fm, AttributesAdDialog.class.getName());
            });
        }

        shareAdInPrivateChat.setOnClickListener(v -> {
            try {
                presentContactList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        //Setup related ads
        if (ad.getRelated() != null && ad.getRelated().size() > 0) {
            bindRelated(ad.getRelated());
        }


        // The offer, barter and rent buttons share one flow and differ only in the flow type.
        // OfferData is built at click time, so it uses the current mAd and paymentMethods. The
        // first fragment of the chain is shown as a dialog, with this fragment as its navigation
        // callback.
        offerSellerView.setOnClickListener(v -> {
            if (isAdExpiredNow()) {
                disableUIDueToAdExpiredWhileOpened();
            } else {
                OfferData offerData = getOfferData(OfferFlowManager.OfferFlowType.Offer);
                OfferFlowManager offerFlowManager = new OfferFlowManager(offerData);
                SendOfferFragmentKotlin firstFragment = offerFlowManager.makeChain();
                firstFragment.setNavigationCallback(this);
                firstFragment.setOfferData(offerData);
                firstFragment.show(getChildFragmentManager(), SendOfferFragmentKotlin.class.getName());
            }
        });
        // Barter and rent buttons are only made visible here when the ad allows them; an ad that
        // later disallows them keeps any visibility set earlier.
        if (ad.isBarterEnabled()) {
            barterSellerView.setVisibility(View.VISIBLE);
            barterSellerView.setOnClickListener(v -> {
                if (isAdExpiredNow()) {
                    disableUIDueToAdExpiredWhileOpened();
                } else {
                    OfferData offerData = getOfferData(OfferFlowManager.OfferFlowType.Barter);
                    OfferFlowManager offerFlowManager = new OfferFlowManager(offerData);
                    SendOfferFragmentKotlin firstFragment = offerFlowManager.makeChain();
                    firstFragment.setNavigationCallback(this);
                    firstFragment.setOfferData(offerData);
                    firstFragment.show(getChildFragmentManager(), SendOfferFragmentKotlin.class.getName());
                }
            });
        }
        if (ad.isRentEnabled()) {
            rentSellerView.setVisibility(View.VISIBLE);
            rentSellerView.setOnClickListener(v -> {
                if (isAdExpiredNow()) {
                    disableUIDueToAdExpiredWhileOpened();
                } else {
                    OfferData offerData = getOfferData(OfferFlowManager.OfferFlowType.Rent);
                    OfferFlowManager offerFlowManager = new OfferFlowManager(offerData);
                    SendOfferFragmentKotlin firstFragment = offerFlowManager.makeChain();
                    firstFragment.setNavigationCallback(this);
                    firstFragment.setOfferData(offerData);
                    firstFragment.show(getChildFragmentManager(), SendOfferFragmentKotlin.class.getName());
                }
            });
        }

        // Reporting needs a non-null ad id; without one the click does nothing.
        reportSellerView.setOnClickListener(v -> {
            if (isAdExpiredNow()) {
                disableUIDueToAdExpiredWhileOpened();
            } else if (ad.getId() != null) {
                FragmentManager fm = getChildFragmentManager();
                ReportAdDialogFragment reportAdDialog = ReportAdDialogFragment.newInstance(ad.getId());
                reportAdDialog.show(fm, ReportAdDialogFragment.class.getName());
            }
        });

        //Set map
        if (mMap != null && !isMapSet) {
            setMap(mAd);
        }

        // Renew is enabled according to VelveTorStoreHelper.canRenewAd. Unlike the other actions,
        // the renew click does not check isAdExpiredNow.
        VelveTorStoreHelper velveTorStoreHelper = new VelveTorStoreHelper(null);
        mRenewView.setOnClickListener(v -> {
            FragmentManager fm = getChildFragmentManager();
            RenewAdDialogFragment renewAdDialog = RenewAdDialogFragment.newInstance(ad);
            renewAdDialog.show(fm, RenewAdDialogFragment.class.getName());
        });

        setEnabledRenew(mRenewTextView, mRenewView, velveTorStoreHelper.canRenewAd(mAd));

        mShowcaseView.setOnClickListener(v -> {
            if (isAdExpiredNow()) {
                disableUIDueToAdExpiredWhileOpened();
            } else {
                FragmentManager fm = getChildFragmentManager();
                ShowcaseAdDialogFragment showcaseAdDialogFragment = ShowcaseAdDialogFragment.newInstance(ad, null, false);
                showcaseAdDialogFragment.show(fm, ShowcaseAdDialogFragment.class.getName());
            }
        });

        // Showcase stays enabled only while the ad is not already in the showcase.
        setEnabledRenew(mShowcaseTextView, mShowcaseView, !mAd.getInShowcase());

        mEditView.setOnClickListener(v -> {
            if (isAdExpiredNow()) {
                disableUIDueToAdExpiredWhileOpened();
            } else if (ad.getId() != null) {
                toolbarActivity.pushFragment(SellFragment.newInstance(ad.getId()));
            }
        });

        // Edit is always drawn enabled. With no container passed, only its text colour is set
        // here.
        setEnabledRenew(mEditTextView, null, true);

        // The toolbar image lives in the activity, not in this layout, so the field is re-read
        // from the activity. Tapping it opens the image viewer with one default-size image of the
        // ad.
        toolbarImageView = (XTCircleImageView) (getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity()).findViewById(R.id.main_toolbar_image);
        if (toolbarImageView != null) {
            toolbarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ad.imageUrls != null) {
                        String path = mAd.imageUrls.getImageUrl(XTImageUrls.Size.DEFAULT);
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(path);
                        ImageDetailGallery newFragment = ImageDetailGallery.newInstance(paths, getContext() == null ? VelveTorApplication.getAppContext() : getContext());
                        newFragment.show(getChildFragmentManager(), ImageDetailGallery.class.getName());
                    }
                }
            });
        }


        // Rebuilds the tag chips from the ad; updateTags can later replace them without a full
        // rebind.
        updateViewTags(ad.getTags());


        // it is an adv of mine
        if (isThisMyAd) {
            showIsMyAdView();
            mAdFavorite.setVisibility(View.GONE);
            translateContainer.setVisibility(View.GONE);
        } else {
            mAdFavorite.setVisibility(View.VISIBLE);
            mCallSellerView.setVisibility(View.GONE);
        }

        // The ad type switch in the activity toolbar is hidden each time the ad is bound. Here
        // getActivity is used directly, unlike the fallbacks above.
        getActivity().findViewById(R.id.adtype_switch).setVisibility(View.GONE);

        if (ad.type == AdType.SERVICE) {
            mAdConditionContainer.setVisibility(View.GONE);
        }

        // Translation is requested only for a non-empty description. On success the button fades
        // out, the container expands to wrap its content with a layout transition, and the
        // translated text fades in after 300 ms. Failures show a generic toast.
        buttonTranslate.setOnClickListener(v -> {
            if (ad.desc != null && !ad.desc.isEmpty()) {
                Client.getInstance().getTranslate(String.valueOf(ad.getId()), new NetworkCallback<XTTranslate>() {
                    @Override
                    public void onSuccess(XTTranslate result) {
                        buttonTranslate.animate().alpha(0.f).setDuration(100);
                        translateDescription.setText(result.getDescription());
                        LayoutTransition layoutTransition = new LayoutTransition();
                        translateContainer.setLayoutTransition(layoutTransition);

                        translateDescriptionContainer.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams layoutParams = translateDescriptionContainer.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        translateDescriptionContainer.setLayoutParams(layoutParams);

                        translateDescription.animate().alpha(1.f).setStartDelay(300);
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Builds the delivery text from the ad's delivery methods. It reads getAd(), so mAd must
     * already be set, which bindItem does before calling it. updateDeliverySection also calls it
     * on its own.
     */
    private void buildDeliveryMethodsSection(List<JoinAdDeliveryMethod> deliveryMethods) {
        //Services must not display the delivery methods section
        if(getAd().type == AdType.SERVICE){
            deliveryMethodsContainer.setVisibility(View.GONE);
            return;
        }
        // With no methods, sellers and buyers each get a different error message, chosen by
        // isThisMyAd.
        if(deliveryMethods == null || deliveryMethods.size() == 0) {
            if(isThisMyAd) {
                delivery_methods_text.setText(R.string.ad_detail_dm_error_seller);
            } else {
                delivery_methods_text.setText(R.string.ad_detail_dm_error_buyer);
            }
            return;
        }

        // The label is the description, a blank line, then one dashed line per method. For methods
        // named Courier and Pickup the text ends in two lines, one for Courier and one for Pickup.
        // Entries without a delivery method are skipped.
        StringBuilder label_text = new StringBuilder(
                VelveTorApplication.getAppContext().getString(
                        R.string.ad_detail_delivery_methods_description
                )
        );

        label_text.append("\n\n");
        for(JoinAdDeliveryMethod joinAdDeliveryMethod : deliveryMethods) {
            if(joinAdDeliveryMethod.getDeliveryMethod() == null) {
                continue;
            }

            label_text.append("- ").append(joinAdDeliveryMethod.getDeliveryMethod().name).append("\n");
        }

        Activity activity;
        if(getActivity() == null) {
            activity = Client.getInstance().getLastActivityDisplayed();
        } else {
            activity = getActivity();
        }

        // The text is set on the UI thread because updateDeliverySection may call this method off
        // the main thread.
        activity.runOnUiThread(() -> delivery_methods_text.setText(label_text));

        // With no seller info the plain footer is shown. Otherwise the footer link opens an
        // InfoFragment with the seller's delivery and returns text; LinkMovementMethod makes that
        // span clickable.
        String deliveryAndReturnsInfo = getAd().user != null ? getAd().user.deliveryAndReturnsInfo : null;
        if (deliveryAndReturnsInfo == null || deliveryAndReturnsInfo.isEmpty()) {
            delivery_methods_additional_info.setText(VelveTorApplication.getAppContext().getString(R.string.ad_detail_delivery_methods_description_footer));
            return;
        }
        SpannableString description = StringExtensionsKt.asSpannableWithLinks(
                VelveTorApplication.getAppContext().getString(R.string.ad_detail_delivery_methods_description_footer_with_link),
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        InfoFragment.newInstance(
                                getString(R.string.delivery_and_returns_info).toUpperCase(Locale.ROOT),
                                deliveryAndReturnsInfo,
                                R.drawable.ic_shipping,
                                null
                        ).show(getChildFragmentManager(), getClass().getName());
                    }
                }
        );
        delivery_methods_additional_info.setMovementMethod(LinkMovementMethod.getInstance());
        delivery_methods_additional_info.setText(description);
    }

    /**
     * Uses the raw price, not the discounted display price, together with the active deal, the
     * seller and the current payment methods.
     */
    private OfferData getOfferData(OfferFlowManager.OfferFlowType flowType) {
        return new OfferData(flowType, mAd, mAd.getRawPrice().doubleValue(), mAd.active_deal, mAd.user, paymentMethods);
    }

    /**
     * Removes old chips before adding new ones, so repeated updates do not duplicate tags. An
     * empty or null list hides the whole section. The mXtChip field only ever keeps the last chip
     * created.
     */
    private void updateViewTags(List<XTTag> tags) {
        if (tagsRecyclerView == null) {
            return;
        }
        tagsRecyclerView.removeAllViews();
        if (tags != null && tags.size() > 0) {
            tagsContainer.setVisibility(View.VISIBLE);
            for (XTTag tag : tags) {
                mXtChip = new XTChip(VelveTorApplication.getAppContext());
                mXtChip.setMargin(0, 4, 4, 4);
                mXtChip.setText(tag.value);
                tagsRecyclerView.addView(mXtChip);
            }
        } else {
            tagsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The list is hidden for the owner's ad but still filled. Tapping a related ad reuses an
     * AdDetailFragment found under this class name in the child manager. If there is none, a new
     * one is built with the related ad's id and distance and pushed on the active tab.
     */
    private void bindRelated(final List<XTAd> related) {
        relatedContainer.setVisibility((isThisMyAd)? View.GONE :  View.VISIBLE);
        RelatedAdapter relatedAdapter = new RelatedAdapter(related, Client.getInstance().getLastActivityDisplayed());
        relatedAdapter.addItems(related);
        LinearLayoutManager layoutManager = new LinearLayoutManager(VelveTorApplication.getAppContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        relatedRecyclerView.setLayoutManager(layoutManager);
        relatedAdapter.setOnItemClickListener(new RelatedAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                MainActivity activity = (MainActivity) Client.getInstance().getLastActivityDisplayed();

                AdDetailFragment newFragment = (AdDetailFragment) getChildFragmentManager().findFragmentByTag(AdDetailFragment.class.getName());
                if (newFragment == null) {
                    newFragment = AdDetailFragment.newInstance(related.get(position).getId(), related.get(position).getDistanceAsString());
                }
                activity.getActive().pushFragment(newFragment, true);

                // Ignore further clicks for a short time to avoid opening the same ad twice
                relatedAdapter.setOnItemClickListener(null);
                RelatedAdapter.ClickListener listener = this;
                // The listener is restored after 2000 ms. The Handler is created on the click's
                // thread, the main thread, so the restore runs there.
                new Handler().postDelayed(() -> relatedAdapter.setOnItemClickListener(listener), 2000);

            }
        });

        relatedRecyclerView.setAdapter(relatedAdapter);
        // Single-element arrays let the anonymous touch listener below update these values, since
        // captured locals must be effectively final. downY[0] holds the Y coordinate of the last
        // idle ACTION_DOWN, moveY[0] the latest Y during a move, and itemTouch[0] the time of that
        // down event.
        final Float[] downY = {0f};

        final long[] itemTouch = new long[1];

        final Float[] moveY = {0f};

        // Lets vertical swipes scroll the page while horizontal drags scroll the related list
        relatedRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Only an ACTION_DOWN while the list is idle starts a new gesture, recording its Y
                // position and time.
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    downY[0] = e.getY();
                    itemTouch[0] = e.getEventTime();
                }
                // While the list is idle, a vertical move of more than 100 px lets the page
                // scroll, for example a down at 200 and a move to 350. A smaller move lets the
                // page scroll only within 100 ms of the down. After that the page is told not to
                // intercept, so the list keeps a slow horizontal drag.
                if (e.getAction() == MotionEvent.ACTION_MOVE && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    moveY[0] = e.getY();
                    if (Math.abs(downY[0]-moveY[0])>100){
                        scrollView.requestDisallowInterceptTouchEvent(false);

                    } else {

                        if ((e.getEventTime() - itemTouch[0]) < 100) {
                            scrollView.requestDisallowInterceptTouchEvent(false);

                            return false;
                        } else {
                            scrollView.requestDisallowInterceptTouchEvent(true);

                        }
                    }
                }
                // Once the list is dragging, and again on ACTION_UP, the page is told not to
                // intercept. The method always returns false, so the RecyclerView handles the
                // event itself.
                if (e.getAction() == MotionEvent.ACTION_MOVE && rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }

                if (e.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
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

    /**
     * Store accounts hide the publish date, and the payment view appears only when methods exist.
     * A phone counts as usable when it is non-empty and not the text null. The call button shows
     * if either phone is usable.
     */
    private void bindStore(final Store store) {
        datePublishedContainer.setVisibility(View.GONE);
        if (!paymentMethods.isEmpty()) {
            paymentMethodsView.setVisibility(View.VISIBLE);
        }
        if (store != null) {
            mAdSellerName.setText(store.store_name);
            boolean phoneNumbersValid = (!store.phone.isEmpty() && !store.phone.equals("null")) || (!store.secondaryPhone.isEmpty() && !store.secondaryPhone.equals("null"));
            mCallSellerView.setVisibility(phoneNumbersValid ? View.VISIBLE : View.GONE);
            mCallSellerView.setOnClickListener(v -> {
                CallHandler handler = new CallHandler(getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity());
                // Without call permission the click only asks for it, and the user must tap again
                // to call.
                if (!handler.hasPermission()) {
                    handler.requestCallPermissions();
                } else {
                    boolean bothAvailable = !store.phone.isEmpty() && !store.phone.equals("null") && !store.secondaryPhone.isEmpty() && !store.secondaryPhone.equals("null");
                    // When both phones are usable, a picker offers both, with the primary number
                    // passed as DIALOG_INIT. The picked value is then dialled with the store id.
                    if (bothAvailable) {
                        PickerDialog dialog = new PickerDialog();
                        Bundle args = new Bundle();
                        args.putString("DIALOG_INIT", store.phone);
                        dialog.setArguments(args);
                        List<PickerInterface> pickables = new ArrayList<>(2);
                        pickables.add(new PhoneNumber(store.phone));
                        pickables.add(new PhoneNumber(store.secondaryPhone));
                        dialog.setData(pickables);
                        dialog.setCallback(position -> handler.startCall(position.getValue(), store.getId()));
                        dialog.show(getChildFragmentManager(), null);
                    } else {
                        handler.startCall(store.phone, store.getId());
                    }
                }
            });
        } else {
            mCallSellerView.setVisibility(View.GONE);
        }
    }

    /**
     * If the adapter already holds pages, a new adapter replaces it so no old pages remain.
     * Otherwise the adapter from setupViewPagerGallery is reused. The small list holds videos
     * first, then the main image, then the gallery images. The large-image list holds only the
     * main image and the gallery images.
     */
    private void bindGallery(final List<XTImageGallery> galleryImageUrls) {
        if (pagerAdapter != null && pagerAdapter.getItemCount() > 0) {
            pagerAdapter = new AdGalleryAdapter();
            viewPagerGallery.setAdapter(pagerAdapter);
        }
        pagerAdapter.setContexts(this);

        // Small images for the gallery
        ArrayList<Object> arrVideoAndImage = new ArrayList<>();

        //inserisco i video in cima
        if (mAd.getVideos().size()>0){
            arrVideoAndImage.addAll(mAd.getVideos());
        }
        // The main ad image, when present, follows the videos.
        if (mAd.imageUrls != null) {
            arrVideoAndImage.add(mAd.imageUrls.getImageUrl(XTImageUrls.Size.MEDIUM));
        }
        for (XTImageGallery img : galleryImageUrls) {
            arrVideoAndImage.add(img.XTImageUrls.getImageUrl(XTImageUrls.Size.MEDIUM));
        }

        // Big images for the gallery
        ArrayList<String> bigImageUrls = new ArrayList<>();

        if (mAd.imageUrls != null) {
            bigImageUrls.add(mAd.imageUrls.getImageUrl(XTImageUrls.Size.DEFAULT));
        }
        for (XTImageGallery img : galleryImageUrls) {
            bigImageUrls.add(img.XTImageUrls.getImageUrl(XTImageUrls.Size.DEFAULT));
        }


        pagerAdapter.setUrls(arrVideoAndImage,mAd.type);
        pagerAdapter.setBigImageUrls(bigImageUrls);

        // The counter starts at page 1 of the total. For example, one video, a main image and two
        // gallery images give a total of 4. With nothing to show the counter is hidden.
        if (arrVideoAndImage.size() > 0) {
            mImageCountContainer.setVisibility(View.VISIBLE);
            mImageCount.setText(getResources().getString(R.string.ad_detail_images_count, 1, arrVideoAndImage.size()));
        } else {
            mImageCountContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Bind the number of negotiations for the XTAd
     * @param openDealsCount
     */
    private void bindOpenDeals(final Long openDealsCount) {
        // String.valueOf turns a null Long into the text null.
        mAdNegotiation.setText(String.valueOf(openDealsCount));
    }

    /**
     * Fills the four banner lines and the icon; each null argument hides its view. The white
     * colour filter is applied only when asked. It is never cleared here, so a filtered icon stays
     * filtered for later calls.
     */
    private void drawDealBannerContents(Drawable icon, boolean shouldFilterIconWithWhite, String topDescription, String middleDescription, String bottomDescription, String lastSentence) {

        if (icon != null) {
            mAdOfferIcon.setVisibility(View.VISIBLE);
            mAdOfferIcon.setImageDrawable(icon);
            if (shouldFilterIconWithWhite) {
                mAdOfferIcon.setColorFilter(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.velvetorWhite), android.graphics.PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            mAdOfferIcon.setVisibility(View.GONE);
        }

        if (topDescription != null) {
            mAdOfferTopSentence.setVisibility(View.VISIBLE);
            mAdOfferTopSentence.setText(topDescription);
        } else {
            mAdOfferTopSentence.setVisibility(View.GONE);
        }

        if (middleDescription != null) {
            mAdOfferMidSentence.setVisibility(View.VISIBLE);
            mAdOfferMidSentence.setText(middleDescription);
        } else {
            mAdOfferMidSentence.setVisibility(View.GONE);
        }

        if (bottomDescription != null) {
            mAdOfferBottomSentence.setVisibility(View.VISIBLE);
            mAdOfferBottomSentence.setText(bottomDescription);
        } else {
            mAdOfferBottomSentence.setVisibility(View.GONE);
        }

        if (lastSentence != null) {
            mAdOfferLastSentence.setVisibility(View.VISIBLE);
            mAdOfferLastSentence.setText(lastSentence);
        } else {
            mAdOfferLastSentence.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the offer-made coach mark above the deal badge. It is triggered only from
     * onScrollChanged once scrolling has stopped.
     */
    private void showOfferMadeTutorial(){
        View viewToCoach = mAdDealBanner;

        ArrayList<Triple<View, Coach.TextPosition, String>> views = new ArrayList<>();
        views.add(new Triple<>(viewToCoach, Coach.TextPosition.ABOVE, getString(R.string.tooltip_ad_detail_offer_made)));

        Coach.INSTANCE.showTutorials(requireActivity(), Tutorial.AD_DETAIL_OFFER_MADE, views, null, null);
    }

    /**
     * Reports an expired offer only when the last action is one of the three proposal types and
     * has an expiration time at or before now. For example, a difference of 0 ms already counts as
     * expired. No deal or no expiration date counts as not expired.
     */
    private boolean isOfferExpired(XTDeal xtDeal) {
        if (xtDeal == null) {
            return false;
        }

        if (isLastActionAnOffer(xtDeal)) {
            if (xtDeal.lastAction.expirationDate == null) {
                return false;
            }
            long diffInMillis = xtDeal.lastAction.expirationDate.getTime() - new Date().getTime();
            return diffInMillis <= 0;
        }
        return false;
    }

    private boolean isLastActionAnOffer(XTDeal deal) {
        if (deal == null) {
            return false;
        }

        // The purchase, barter and rental proposal types count as offers; any other action type
        // does not.
        return deal.lastAction.type == XTAction.ActionType.ActionType_Proposta_Acquisto || deal.lastAction.type == XTAction.ActionType.ActionType_Proposta_Baratto || deal.lastAction.type == XTAction.ActionType.ActionType_Proposta_Noleggio;

    }

    /**
     * Enables or disables the offer, barter and rent buttons together with their label and icon
     * colours.
     */
    private void enableOfferButtons(boolean enabled) {
        offerSellerView.setEnabled(enabled);
        barterSellerView.setEnabled(enabled);
        rentSellerView.setEnabled(enabled);
        setEnabledView(mMakeOfferTextView, mIconSellOffer, enabled);
        setEnabledView(mMakeBarterTextView, mIconSellBarter, enabled);
        setEnabledView(mMakeRentalTextView, mIconSellRent, enabled);
    }

    /**
     * Shows the buyer's deal banner and decides whether new offers are allowed. A missing,
     * rejected, closed or blocked deal hides the banner and enables the buttons. For any other
     * deal the buttons are disabled, except that an offer with an expiration date enables them
     * once it has expired.
     */
    private void bindDeal(final XTDeal xtDeal) {
        //If a deal is rejected we show the sell views again
        if( xtDeal == null
                || xtDeal.lastAction.type == XTAction.ActionType.ActionType_Proposta_Rifiutata
                || xtDeal.status == XTDeal.DealStatus.DealStatus_Chiusa
                || xtDeal.status == XTDeal.DealStatus.DealStatus_Bloccata
        ) {
            mAdDealContainer.setVisibility(View.GONE);
            enableOfferButtons(true);
        } else {
            // Tick interval of the countdown in milliseconds.
            final int MILLI_SECOND = 1000;
            if (isLastActionAnOffer(xtDeal) && xtDeal.lastAction.expirationDate != null) {
                enableOfferButtons(isOfferExpired(xtDeal));
                if (!isOfferExpired(xtDeal)) {
                    long diffInMillis = xtDeal.lastAction.expirationDate.getTime() - new Date().getTime();
                    // The countdown runs for the time left until expiration and ticks every
                    // second. When it finishes, the offer is checked again and the buttons come
                    // back on. The tick callback does nothing.
                    offerCountdown.startTimer((diffInMillis), MILLI_SECOND, () -> {
                                return null;
                            },
                            () -> {
                                enableOfferButtons(isOfferExpired(xtDeal));
                                return null;
                            });
                }
            } else {
                enableOfferButtons(false);
            }

            if (mAd != null && mAd.getUserId() == Long.parseLong(Client.getInstance().getUserId())) {
                //If I'm the seller, I don't want to see that shit
                return;
            }

            FormatUtils instance = FormatUtils.getInstance();

            // Only a buyer of someone else's ad sees the banner. Tapping it loads the full deal
            // and pushes its action list when the activity is a MainActivity; failures are
            // ignored.
            if (xtDeal!= null && !isThisMyAd && xtDeal.lastAction.type != XTAction.ActionType.ActionType_Proposta_Rifiutata)  {

                //Only if this is not my ad and I'm the buyer I show the deal
                mAdDealContainer.setVisibility(View.VISIBLE);
                mAdDealContainer.setOnClickListener(v -> {
                    Client.getInstance().getDealById(xtDeal.ID, new NetworkCallback<XTDeal>() {
                        @Override
                        public void onSuccess(XTDeal deal) {
                            if (deal != null) {
                                ActionsListFragment fragment = ActionsListFragment.newInstance(deal);
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).pushFragment(fragment);
                                }
                            }
                        }

                        @Override
                        public void onFailure(NetworkError err) {

                        }
                    });
                });

                // The first time the tutorial has not yet been shown, or after haveToRefresh set
                // the flag, the flag is used up here and setWaitForTutorialFlag may arm the
                // tutorial.
                if (!shouldCenterBannerDeal && !Coach.INSTANCE.isTutorialAlreadyShown(Tutorial.AD_DETAIL_OFFER_MADE)) {
                    shouldCenterBannerDeal = true;
                }

                if (shouldCenterBannerDeal) {
                    shouldCenterBannerDeal = false;
                    setWaitForTutorialFlag(xtDeal);
                }
            }


            // The update date and the banner text are set even for a non-buyer who gets past the
            // owner check. Action types not listed below leave the previous banner text in place.
            mAdDealDate.setText(instance.prettyStringFromDateWithTimeZone(xtDeal.date_update));
            switch (xtDeal.lastAction.type) {
                case ActionType_Proposta_Acquisto:
                    drawDealBannerContents(
                            ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.ic_shop_white),
                            false,
                            VelveTorApplication.getAppContext().getResources().getString(R.string.buy_offer_sent_title),
                            VelveTorApplication.getAppContext().getResources().getString(R.string.price),
                            mAd.getLocalizedPriceFromInputPrice(xtDeal.lastAction.price),
                            null
                    );
                    break;

                case ActionType_Proposta_Baratto:

                    drawDealBannerContents(
                            ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.ic_bart_white),
                            false,
                            VelveTorApplication.getAppContext().getResources().getString(R.string.barter_offer_sent_title),
                            VelveTorApplication.getAppContext().getResources().getString(R.string.barted_with),
                            xtDeal.lastAction.otherAd.title,
                            null
                    );
                    break;

                case ActionType_Proposta_Noleggio:

                    // The rental banner's last line holds the from and to words with the rental
                    // start and end dates, formatted without hours.
                    String xtAdDetailOfferLastSentence = getString(
                            R.string.XTAd_detail_offer_last_sentence,
                            getString(R.string.from),
                            instance.getPrettyDateSecondaryFormatNoHours(xtDeal.lastAction.date_start),
                            getString(R.string.to),
                            instance.getPrettyDateSecondaryFormatNoHours(xtDeal.lastAction.end_date));

                    drawDealBannerContents(
                            ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.ic_rent_white),
                            false,
                            VelveTorApplication.getAppContext().getResources().getString(R.string.rent_offer_sent_title),
                            VelveTorApplication.getAppContext().getResources().getString(R.string.price),
                            mAd.getLocalizedPriceFromInputPrice(xtDeal.lastAction.price),
                            xtAdDetailOfferLastSentence
                    );
                    break;

                // Once the offer is accepted, the banner shows a wink icon filtered white and a
                // message that depends on whether the deal is waiting for shipping.
                case ActionType_Proposta_Accettata:


                    String subtitle;
                    //Waiting for shipping
                    if (xtDeal.status == XTDeal.DealStatus.DealStatus_Waiting_For_Shipping) {
                        subtitle = getString(R.string.ad_detail_deal_green_banner_message_waiting_shipping);
                    } else {
                        subtitle = getString(R.string.ad_detail_deal_green_banner_message_after_acceptance);
                    }
                    drawDealBannerContents(
                            ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.ic_wink),
                            true,
                            subtitle,
                            null,
                            null,
                            null
                    );
                    break;

                case ActionType_Shipping_Confirmed:
                    drawDealBannerContents(
                            ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.ic_shipping_white),
                            false,
                            getString(R.string.ad_detail_deal_green_banner_message_shipping_confirmed),
                            null,
                            null,
                            null
                    );
                    break;

                case ActionType_Shipping_Cancelled:
                    drawDealBannerContents(
                            ContextCompat.getDrawable(VelveTorApplication.getAppContext(), R.drawable.ic_shipping_cancelled_white),
                            false,
                            getString(R.string.ad_detail_deal_green_banner_message_shipping_canceled),
                            null,
                            null,
                            null
                    );
                    break;

                // Both feedback cases pick a plus or minus icon from feedback_positive and fill
                // the message with the lowercase positive or negative word.
                case ActionType_Feedback_Acquirente:
                    drawDealBannerContents(
                            ContextCompat.getDrawable(VelveTorApplication.getAppContext(), (xtDeal.lastAction.feedback_positive ? R.drawable.ic_feedback_plus_green : R.drawable.ic_feedback_minus_red)),
                            false,
                            (xtDeal.lastAction.feedback_positive ? getString(R.string.ad_detail_deal_green_banner_message_after_buyer_left_feedback, getString(R.string.positive).toLowerCase()) : getString(R.string.ad_detail_deal_green_banner_message_after_buyer_left_feedback, getString(R.string.negative).toLowerCase())),
                            null,
                            null,
                            null
                    );
                    break;
                case ActionType_Feedback_Venditore:
                    drawDealBannerContents(
                            ContextCompat.getDrawable(VelveTorApplication.getAppContext(), (xtDeal.lastAction.feedback_positive ? R.drawable.ic_feedback_plus_green : R.drawable.ic_feedback_minus_red)),
                            false,
                            (xtDeal.lastAction.feedback_positive ? getString(R.string.ad_detail_deal_green_banner_message_after_seller_left_feedback, getString(R.string.positive).toLowerCase()) : getString(R.string.ad_detail_deal_green_banner_message_after_seller_left_feedback, getString(R.string.negative).toLowerCase())),
                            null,
                            null,
                            null
                    );
                    break;
            }
        }
    }

    /**
     * Arms the tutorial only for the three proposal actions. It never clears the flag, so an
     * earlier true value stays until onScrollChanged uses it.
     */
    private void setWaitForTutorialFlag(XTDeal xtDeal) {
        if (!(xtDeal.lastAction.type == XTAction.ActionType.ActionType_Proposta_Acquisto || xtDeal.lastAction.type == XTAction.ActionType.ActionType_Proposta_Noleggio || xtDeal.lastAction.type == XTAction.ActionType.ActionType_Proposta_Baratto)) {
            return;
        }
        isWaitingToShowTutorial = true;
    }

    /**
     * Shows the tutorial only when the activity's active tab is added and has this kind of page on
     * top, an ad with an active deal is bound, and the tutorial has not been shown before.
     * Scrolling to the banner then triggers onScrollChanged, which shows the tutorial.
     */
    public void showTutorial(MainActivity mActivity) {
        if (!mActivity.active.isAdded()) {
            return;
        }

        List<Fragment> list = mActivity.active.getChildFragmentManager().getFragments();
        if (list.isEmpty()) {
            return;
        }

        Fragment topFragment = list.get(list.size() - 1);
        if (!(topFragment instanceof AdDetailFragment)) {
            return;
        }


        if (mAd == null) {
            return;
        }

        if (mAd.active_deal == null) {
            return;
        }

        if (Coach.INSTANCE.isTutorialAlreadyShown(Tutorial.AD_DETAIL_OFFER_MADE)) {
            return;
        }

        setWaitForTutorialFlag(mAd.active_deal);
        if (isWaitingToShowTutorial) {
            scrollToView(mAdDealContainer);
        }
    }

    /**
     * Posted so that sizes are measured before use; it always scrolls to the deal container. For
     * example, a visible height of 1200 and a banner 300 high give an offset of 600, so the banner
     * ends up 600 px below the top, with two thirds of the free space above it.
     */
    private void scrollToView(View v) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                scrollView.getHitRect(r);
                int offset = r.height() - mAdDealContainer.getHeight();
                offset = offset * 2 / 3;

                int targetY = mAdDealContainer.getTop() - offset;
                scrollView.smoothScrollTo(0, targetY);
            }
        });
    }

    /**
     * Swaps the buyer action row for the owner row.
     */
    private void showIsMyAdView() {
        mMyAdView.setVisibility(View.VISIBLE);
        mNormalView.setVisibility(View.GONE);
    }

    /**
     * Disabled items are drawn light gray and enabled ones in the dark greys. getContext must be
     * non-null for the enabled colours, so the fragment must be attached.
     */
    private void setEnabledView(LoaderTextView loaderTextView, XTAppCompatImageView iconView, boolean isEnabled) {
        loaderTextView.setEnabled(isEnabled);
        iconView.setEnabled(isEnabled);
        if (!isEnabled) {
            iconView.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
            loaderTextView.setTextColor(Color.LTGRAY);
        } else {
            iconView.setColorFilter(getContext().getResources().getColor(R.color.velvetorDarkGrey), PorterDuff.Mode.SRC_IN);
            loaderTextView.setTextColor(getContext().getResources().getColor(R.color.VelvetorAdDetailDarkGray));
        }
    }

    /**
     * Only the text colour is changed, and the container is enabled only when given. The edit,
     * renew and showcase actions rely on this.
     */
    private void setEnabledRenew(TextView textView, View linearLayout, boolean isEnabled) {
        if (linearLayout != null) {
            linearLayout.setEnabled(isEnabled);
        }
        if (!isEnabled) {
            textView.setTextColor(Color.LTGRAY);
        } else {
            textView.setTextColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.VelvetorAdDetailDarkGray));
        }
    }

    /**
     * Works only on the path that loaded the ad by id. It reloads without counting another visit
     * and sets shouldCenterBannerDeal, so a reloaded deal can arm the tutorial again.
     */
    @Override
    public void haveToRefresh() {
        if (adViewModel == null) {
            return;
        }
        adViewModel.setShouldIncrementVisits(false);
        adViewModel.setMyExpiredAd(isThisMyExpiredAd);
        shouldCenterBannerDeal = true;
        adViewModel.refresh();
    }

    //Map Location Management

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // All map gestures are disabled, so the map only shows the location. If the ad arrived
        // before the map, the marker is placed now.
        mMap = googleMap;
        UiSettings settings = mMap.getUiSettings();
        settings.setAllGesturesEnabled(false);
        if (mAd != null && !isMapSet) {
            setMap(mAd);
        }
    }

    private void setMap(XTAd ad) {
        // An ad without coordinates gets no marker. isMapSet is set before the marker is added,
        // so repeat binds skip this.
        if (ad.latitude == null || ad.longitude == null) {
            return;
        }
        isMapSet = true;
        LatLng latLng = new LatLng(ad.latitude, ad.longitude);
        mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(ad.title)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.markermap_profile)));
        // Moves the camera to the ad's location at zoom 8 with no animation.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8.0f));
    }

    /**
     * Makes the map view not clickable and consumes marker taps by returning true;
     * disableUIDueToAdExpiredWhileOpened calls it. It needs the map to be ready, because it uses
     * mMap.
     */
    private void disableMap() {
        mMapFragment.getView().setClickable(false);
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });
    }

    /**
     * Refreshes the ad when a deal action notification concerns the current ad's active deal. This does nothing if the notification is not about the current ad deal
     * @param badge
     * @param category
     * @param target
     */
    @Override
    public void handleFragmentOnPushNotificationReceived(String badge, String category, String target) {
        // Only dealAction pushes are handled. The target JSON must contain deal.id and deal.ad.id.
        // The page refreshes only when the ad id matches the bound ad and the deal id matches its
        // active deal. Malformed JSON is caught and printed.
        if(category.equals("dealAction")) {
            try {
                JSONObject dict = new JSONObject(target);
                JSONObject dealInfo = dict.getJSONObject("deal");
                long incomingDealId = dealInfo.getLong("id");
                long incomingAdId = dealInfo.getJSONObject("ad").getLong("id");
                if(mAd == null || incomingAdId != mAd.getId()) {
                    return;
                }


                //If this ad was the target of a notification, refresh:
                if (mAd != null && mAd.active_deal != null && incomingDealId == mAd.active_deal.getId()) {
                    haveToRefresh();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Clears any menu items, then hides the ad type switch and the toolbar image when hosted by
     * MainActivity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();

        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        ((MainActivity) getActivity()).findViewById(R.id.adtype_switch).setVisibility(View.GONE);
        ((MainActivity) getActivity()).findViewById(R.id.main_toolbar_image).setVisibility(View.GONE);
    }

    /**
     * Restores the toolbar title and image when the last recorded scroll position is already past
     * the image area.
     */
    @Override
    public void selfSetToolbar() {
        if (scrollView != null){
            if (y > layoutImages.getHeight()) {
                ((MainActivity)requireActivity()).toolbarHandler.setTitle(toolbarTitle);
                ((MainActivity)requireActivity()).toolbarHandler.setRightImage(toolbarImage);
            }
        }
    }

    //Updates the toolbar title and image depending on the scroll position
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Past the image block's height, for example y 650 with images 600 high, the toolbar gets
        // the ad title and thumbnail. isToolbarForAdDetailSet keeps it from being set again on
        // every scroll event. Scrolling back up removes both.
        Activity lifecycleActivity;
        if (getActivity() == null) {
            lifecycleActivity = Client.getInstance().getLastActivityDisplayed();
        } else {
            lifecycleActivity = getActivity();
        }
        if (!(lifecycleActivity instanceof MainActivity)) {
            return;
        }

        ToolbarHandler toolbarHandler = ((MainActivity) lifecycleActivity).toolbarHandler;
        if (y > layoutImages.getHeight()) {
            if (!toolbarHandler.isToolbarForAdDetailSet()) {
                toolbarHandler.setToolbarForScrollingFragment(toolbarImage, toolbarTitle);
            }
            toolbarHandler.setToolbarForAdDetailSet(true);
        } else {
            toolbarHandler.removeTitle();
            toolbarHandler.removeRightImage();
            toolbarHandler.setToolbarForAdDetailSet(false);
        }

        this.scrollView = scrollView;
        this.x = x;
        this.y = y;
        this.oldx = oldx;
        this.oldy = oldy;
        // Acts as a debounce for the tutorial: each scroll records y and schedules a check 100 ms
        // later on the main looper. The tutorial appears only if no later scroll has changed the
        // position by then, and the flag is cleared first so it shows once.
        if (isWaitingToShowTutorial) {
            oldYForTutorial = y;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (oldYForTutorial == y && isWaitingToShowTutorial) {
                    isWaitingToShowTutorial = false;
                    showOfferMadeTutorial();
                }
            }, 100);
        }
    }

    private int oldYForTutorial;

    /**
     * The ad is expired only when now is strictly after expiryDate; with no expiry date it never
     * is.
     */
    private boolean isAdExpiredNow() {
        Date currentDate = Calendar.getInstance().getTime();
        if (expiryDate != null) {
            return currentDate.after(expiryDate);
        }
        return false;
    }

    /**
     * Greys out and disables every action on the page, blocks the map, share and favorite, and
     * shows a toast. A buyer is then sent back through the activity's back handling, while the
     * owner stays on the page.
     */
    private void disableUIDueToAdExpiredWhileOpened() {
        offerSellerView.setEnabled(false);
        setEnabledView(mMakeOfferTextView, mIconSellOffer, false);
        rentSellerView.setEnabled(false);
        setEnabledView(mMakeRentalTextView, mIconSellRent, false);
        barterSellerView.setEnabled(false);
        setEnabledView(mMakeBarterTextView, mIconSellBarter, false);
        setEnabledRenew(mEditTextView, mEditView, false);
        reportSellerView.setEnabled(false);
        setEnabledView(mReportTextView, mIconReport, false);
        setEnabledRenew(mShowcaseTextView, mShowcaseView, false);
        disableMap();
        mShareButton.setClickable(false);
        mAdFavoriteContainer.setClickable(false);
        Toast.makeText(getContext(), R.string.ad_expired_and_user_is_still_inside_ad_detail, Toast.LENGTH_LONG).show();
        if (!isThisMyAd) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.onBackPressed();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Undoes what this fragment registered elsewhere. It clears the toolbar image listener, leaves
     * AdDetailUpdater and the last-fragment callback, and, only when hosted by MainActivity,
     * removes the toolbar image and the bottom navigation listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (toolbarImageView != null) {
            toolbarImageView.setOnClickListener(null);
        }

        AdDetailUpdater.getInstance().removeSubscriber(this);
        FragmentsUtils.Companion.deregisterOnFragmentIsLast(this);

        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity lifecycleActivity = (MainActivity) getActivity();
        lifecycleActivity.toolbarHandler.removeRightImage();
        lifecycleActivity.deregisterOnButtonMenuChangedListener(this);
    }

    /**
     * The update callbacks below are called by AdDetailUpdater when another instance broadcasts.
     * Each one runs the matching bind method on this page.
     */
    @Override
    public void updateAdSection(XTAd xtAd) {
        bindItem(xtAd);
    }

    @Override
    public void updateTags(List<XTTag> xtagList) {
        updateViewTags(xtagList);
    }

    @Override
    public void updateActiveDealSection(XTDeal deal) {
        bindDeal(deal);
    }

    @Override
    public void updateDealCountSection(long dealCount) {
        bindOpenDeals(dealCount);
    }

    @Override
    public void updateDealStoreSection(Store xtStore) {
        bindStore(xtStore);
    }

    @Override
    public void updateGallerySection(List<XTImageGallery> gallery) {
        bindGallery(gallery);
    }

    @Override
    public void updateAdAfterVideoUpload(XTAd ad) {
        // Runs the whole populateFragment, so the new ad is bound, broadcast again and its deals,
        // store and gallery are reloaded.
        populateFragment(ad);
    }

    @Override
    public void updateDeliverySection(List<JoinAdDeliveryMethod> joinAdDeliveryMethods) {
        // Posts to the last displayed activity's UI thread, because the update may arrive off the
        // main thread.
        Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
            //Setup methods
            buildDeliveryMethodsSection(joinAdDeliveryMethods);
        });
    }

    /**
     * Passes the view model's result straight to the caller. It needs adViewModel, which exists
     * only when the ad was loaded by id.
     */
    public void getRefreshedAd(NetworkCallback<XTAd> networkCallback) {
        adViewModel.getAd(new NetworkCallback<XTAd>() {
            @Override
            public void onSuccess(XTAd object) {
                networkCallback.onSuccess(object);
            }

            @Override
            public void onFailure(NetworkError err) {
                networkCallback.onFailure(err);
            }
        });
    }

    @Override
    public void close() {

    }

    public XTAd getAd() {
        return this.mAd;
    }

    //This function is called to present the fragment to share the current ad
    private void presentContactList() {
        // Pushes the share screen with the current ad; it assumes the fragment is attached to a
        // MainActivity.
        ShareAdWithFragment newFragment = ShareAdWithFragment.newInstance();
        newFragment.setAdToShare(mAd);
        MainActivity toolbarActivity = (MainActivity) getActivity();
        toolbarActivity.pushFragment(newFragment);
    }

    /**
     * Shows the not-available dialog only when this page's parent is the active tab and the
     * parent's top fragment is an AdDetailFragment for the same ad. Two null ids count as the same
     * ad. The dialog cannot be cancelled, and its button pops the parent back stack.
     */
    private void presentAdNotAvailableDialog() {
        try {
            MainActivity toolbarActivity;

            if (getActivity() == null) {
                toolbarActivity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
            } else {
                toolbarActivity = (MainActivity) getActivity();
            }

            if (toolbarActivity.getActive() != getParentFragment()) {
                return;
            }

            FragmentManager parentFragmentManager = getParentFragmentManager();

            List<Fragment> fragments = parentFragmentManager.getFragments();

            if (fragments.isEmpty()) {
                return;
            }

            Fragment fragment = fragments.get(fragments.size() - 1);

            if (!(fragment instanceof AdDetailFragment)) {
                return;
            }

            Long id1 = ((AdDetailFragment) fragment).getAd() == null ? null : ((AdDetailFragment) fragment).getAd().getId();
            Long id2 = this.getAd() == null ? null : this.getAd().getId();

            // Only show the dialog when the top fragment shows this same ad
            if (id1 == null ? id2 != null : !id1.equals(id2)) {
                // For example, ids 5 and 5 reach the dialog, while 5 and 7, or null and 7, return
                // here.
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

            builder.setTitle(getString(R.string.ad_not_available_title))
                    .setMessage(getString(R.string.ad_not_available_body))
                    .setPositiveButton(getString(R.string.ad_not_available_button), (dialog, which) -> {
                        dialog.dismiss();
                        parentFragmentManager.popBackStack();
                    })
                    .setCancelable(false);

            builder.show();

        } catch (IllegalStateException e) {

            // IllegalStateException is thrown, for example, when the fragment has no fragment
            // manager or activity. It is logged with the message, or a built text if there is
            // none, so a detached page never crashes here.
            final String TAG = getClass().getSimpleName();
            String message = e.getMessage();
            if (message == null) message = "Fragment" + TAG + " not associated with a fragment manager.";
            Log.w(TAG, message);
            e.printStackTrace();
        }
    }

    @Override
    public String getRootFragmentToolbarName() {
        return null;
    }

    @Override
    public void onMainFragmentChange(RootFragment active) {
        if (!(Client.getInstance().getLastActivityDisplayed() instanceof MainActivity)) {
            return;
        }

        // When the tab switch leaves this fragment on top, the ad is re-checked. The active tab
        // must hold at least one child.
        List<Fragment> list = active.getChildFragmentManager().getFragments();
        // Runs verifyAdState only when this instance is the top fragment of the tab the user
        // switched to.
        Fragment topFragment = list.get(list.size() - 1);

        if (topFragment == this) {
            verifyAdState(getArguments().getLong(ADID_KEY));
        }
    }

    /**
     * The counter shows the selected page plus one against the adapter's item count. Padding is
     * cleared on ViewPager2's inner RecyclerView, its first child. One page on each side is kept
     * alive.
     */
    private void setupViewPagerGallery() {
        viewPagerGallery.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                mImageCount.setText(getResources().getString(R.string.ad_detail_images_count, position + 1, pagerAdapter.getItemCount()));
            }
        });
        viewPagerGallery.setOffscreenPageLimit(1);
        RecyclerView recyclerView = (RecyclerView) viewPagerGallery.getChildAt(0);
        recyclerView.setPadding(0,0,0,0);
        recyclerView.setClipToPadding(false);
        pagerAdapter = new AdGalleryAdapter();
        viewPagerGallery.setAdapter(pagerAdapter);
    }

    /**
     * Lets callers set the state ahead of the next verifyAdState; EXPIRED makes it show the dialog
     * with no network request.
     */
    public void setAdState(AdState adState) {
        this.adState = adState;
    }
}
