/*
 * Runs the form that creates a new listing, edits an existing one (non-zero id in the arguments),
 * or starts from a cloned listing's JSON or a draft saved in the default SharedPreferences.
 * onViewCreated wires every input and then snapshots buildAd() and the gallery set as a baseline;
 * backPressed compares against that baseline to decide whether to offer the draft dialog.
 * Publishing runs checkRequiredFields, then buildAd, then one of two paths. createAd hands the
 * data to UploadService and waits for the UploadReceiver callbacks onAdUploaded, onImageUploaded
 * and onFailure; updateAd calls the network client directly and then syncs gallery images,
 * delivery methods, videos and tags. Store accounts get a longer title limit, the video and
 * premium sections, no location picker and no slot counters.
 */
package com.nordabex.velvetor.ui.sell;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.hootsuite.nachos.ChipConfiguration;
import com.hootsuite.nachos.NachoTextView;
import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.chip.ChipSpan;
import com.hootsuite.nachos.chip.ChipSpanChipCreator;
import com.hootsuite.nachos.tokenizer.SpanChipTokenizer;
import com.theartofdev.edmodo.cropper.CropImage;
import com.nordabex.velvetor.AdDetailUpdater;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.business.VelveTorStoreHelper;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.lib.XTPicassoEngine;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.DeliveryMethod;
import com.nordabex.velvetor.model.JoinAdDeliveryMethod;
import com.nordabex.velvetor.model.PickerInterface;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTCategory;
import com.nordabex.velvetor.model.XTCondition;
import com.nordabex.velvetor.model.XTCurrency;
import com.nordabex.velvetor.model.XTImageGallery;
import com.nordabex.velvetor.model.XTTag;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.model.XTVideoPendingUpload;
import com.nordabex.velvetor.model.viewmodel.AdGalleryImageViewModel;
import com.nordabex.velvetor.model.viewmodel.AdViewModel;
import com.nordabex.velvetor.model.viewmodel.MeViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.network.UploadReceiver;
import com.nordabex.velvetor.network.UploadService;
import com.nordabex.velvetor.tags.CustomAdapter;
import com.nordabex.velvetor.tags.VelvetorNachoTextView;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.DeliveryMethodsDialogMultipleChoice;
import com.nordabex.velvetor.ui.DraftHandler;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.OnBackPressed;
import com.nordabex.velvetor.ui.ad.DatePickerCallback;
import com.nordabex.velvetor.ui.ad.DatePickerFragment;
import com.nordabex.velvetor.ui.list.TagsRecyclerAdapter;
import com.nordabex.velvetor.ui.picker.CategoryDialog;
import com.nordabex.velvetor.ui.picker.ConditionDialog;
import com.nordabex.velvetor.ui.picker.CurrencyDialog;
import com.nordabex.velvetor.ui.picker.PickerDialog;
import com.nordabex.velvetor.ui.picker.PickerDialogInterface;
import com.nordabex.velvetor.ui.purchase.CreditsFragment;
import com.nordabex.velvetor.ui.purchase.ShowcaseAdDialogFragment;
import com.nordabex.velvetor.ui.view.AutocompleteLocation;
import com.nordabex.velvetor.ui.view.DisclosureIndicator;
import com.nordabex.velvetor.utils.EssentialItems;
import com.nordabex.velvetor.utils.ImageCompressor;
import com.nordabex.velvetor.utils.SystemNotificationHelper;
import com.nordabex.velvetor.utils.Utils;
import com.nordabex.velvetor.utils.XTImageView;
import com.nordabex.velvetor.utils.XTLocationTextView;
import com.nordabex.velvetor.utils.VelvetorCurrencyEditText;
import com.nordabex.velvetor.xtvideo.MyVideosFragment;
import com.nordabex.velvetor.xtvideo.SellVideoGalleryAdapter;
import com.nordabex.velvetor.xtvideo.VideoUtils;
import com.nordabex.velvetor.xtvideo.XTVideoManager;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implemented interfaces let the upload receiver, the location autocomplete, the tag
 * suggestion list, the video gallery adapter and the hosting SellActivity call back into this
 * fragment. Each of them lands in one of the callback methods further down.
 */
public class SellFragment extends Fragment implements
        AutocompleteLocation.AutocompleteLocationInterface,
        UploadReceiver.AdUploadCallback,
        UploadReceiver.GalleryUploadCallback,
        UploadReceiver.UploadFailureCallback,
        TagsRecyclerAdapter.ItemClickListener,
        SellVideoGalleryAdapter.OnItemDeleted,
        OnBackPressed,
        SellVideoGalleryAdapter.OnPlayerReady {

    private static final String TAG = "SellFragment";
    /**
     * Upper bound for a percentage discount in checkRequiredFields. Zero and anything above 99 are
     * rejected, so a 100% discount cannot be submitted, while -1 (no discount) passes.
     */
    public static final int MAX_PERCENTAGE = 99;

    /**
     * Argument keys for the bundles built by newInstance. ADTAGS_KEY is also read in onCreate as a
     * string list, and clearSavedAd removes it from preferences after appending the user id.
     */
    private static final String ADID_KEY = "__adid";
    private static final String ADCLONE_KEY = "__adclone";
    private static final String ADTAGS_KEY = "__adtags";
    /**
     * Chip limit for the tag field. maxTagsFilter rejects every further insertion once the chip
     * count equals this value.
     */
    private static final int MAX_TAGS_PERMITTED = 10;

    /**
     * Static, so tags picked from the suggestion list in onItemClick accumulate in one list shared
     * by every SellFragment instance in the process.
     */
    private static List<XTTag> alreadyExistingTagsToAttachToAd = new ArrayList<>();

    protected RecyclerView mImageRecyclerView;
    private SellImageGalleryAdapter mGalleryAdapter;
    private long mIdAd;

    /**
     * 1024 * 1024 * 2 = 2,097,152 bytes, i.e. 2 MiB.
     */
    private final int MAX_IMAGE_BYTE_SIZE = 1024 * 1024 * 2;

    private SwitchCompat mFixedPriceSwitch;
    private SwitchCompat mPremiumMultipleSwitch;
    private SwitchCompat mPremiumEvidenceSwitch;
    private SwitchCompat mRentSwitch;
    private View mRentSwitchContainer;
    private SwitchCompat mBarterSwitch;
    private View mBarterSwitchContainer;
    private SwitchCompat mShippingSwitch;

    private AppCompatTextView mProductServiceLabel;
    private AppCompatButton buttonSell;
    private DisclosureIndicator videoIndicator;
    private AppCompatTextView mPremiumDiscountOrFullPrice;
    private TextView videoDescription;
    private VelvetorEditText mTitle;
    private AppCompatTextView titleVal;
    private AppCompatTextView titleMaxVal;
    private LoaderTextView mStillProductsFixed;
    private LoaderTextView mStillProductsMobile;
    private View mSlotFixed;
    private View mSlotMobile;
    private AppCompatTextView descVal;
    private AppCompatTextView descMaxVal;
    private VelvetorEditText mDescription;
    private AppCompatTextView mCategory;
    private AppCompatTextView mCurrency;
    private XTCurrency xt_Currency;
    private AppCompatTextView mCondition;
    private AppCompatTextView mTagsMax;
    private LinearLayout sellTitleProgressContainer;
    private XTCondition condition;
    private View mConditionContainer;
    private LinearLayout mConditionMainContainer;
    private View mCurrencyContainer;
    protected RelativeLayout attributesContainer;
    private XTLocationTextView mLocation;
    private AppCompatTextView mPremiumDurationText;
    private VelvetorCurrencyEditText mPrice;
    private VelvetorCurrencyEditText premiumFullPrice;
    private RelativeLayout mPremiumDuration;
    private AppCompatTextView mAdTypeView;
    private LinearLayout mAdTypeViewContainer;

    private MeViewModel meViewModel;
    private AdViewModel adViewModel;

    /**
     * Read once when the fragment object is constructed. It is appended to every "__tmp_ad"
     * preference key, so each signed-in user id gets its own draft slot.
     */
    private final String UID_KEY = Client.getInstance().getUserId();

    private User mUser;
    private DraftHandler draftHandler;
    /**
     * Set by setUpdateMode. While true, backPressed returns true at once and checkRequiredFields
     * skips the minimum title length.
     */
    private boolean isUpdateMode = false;
    /**
     * String form of getGallerySet() taken at the end of onViewCreated. backPressed compares it
     * with the current set's string to detect added or removed pictures.
     */
    private String initialGallery;
    /**
     * Set once the user picks a currency or a location. Either flag alone makes backPressed treat
     * the form as changed, even if the chosen value equals the starting one.
     */
    private boolean hasCurrencyBeenSet = false;
    private boolean hasLocationBeenSet = false;

    /**
     * Computed in onViewCreated from the user type held by Client. It selects the title limit, the
     * description minimum, the video and premium sections, and whether location is sent.
     */
    private boolean isStore;
    private AdType mAdType = AdType.PRODUCT;

    /**
     * Holds the selected category and its attribute values. buildAd, checkRequiredFields, the
     * pickers and the bind methods read and write its category and jessUIAttributesInstance fields
     * directly.
     */
    private final JessHelper jessHelper = new JessHelper(this);

    /**
     * Records whether the last location came from the "my position" choice in the location dialog.
     * For user type "1", buildAd turns true into positionType 2 and false into 1.
     */
    private boolean positionFromMyPosition;
    /**
     * -1 means no percentage discount; any other value comes from the discount wizard or from a
     * loaded listing. It is mutually exclusive with premiumFullPrice: each wizard result and the
     * close icon reset the other form.
     */
    private int premiumDiscountPercentage = -1;
    private Date premiumDiscountPercentageDateExpiry = null;

    /**
     * Set when an update callback hits IllegalStateException because the fragment is detached.
     * onResume reads these flags to finish the pending navigation, or to drop the loader, once the
     * fragment is visible again.
     */
    private boolean hasUpdateSuccessException = false;
    private boolean hasUpdateFailedException = false;

    private TextWatcher titleTextWatcher;
    /**
     * Listing end date chosen in the date picker or loaded from a listing. buildAd copies it to
     * date_expiry, and checkRequiredFields uses it to cap the discount expiry.
     */
    private Date premiumExpirationDate;
    private AdGalleryImageViewModel viewModelGallery;
    /**
     * Baseline for backPressed, built from the empty or restored form. onResume, bindCurrency and
     * the user observer patch it afterwards, so values filled in automatically do not count as
     * user edits.
     */
    private XTAd initialXTAd;
    /**
     * Listing as loaded from AdViewModel in edit mode. checkRequiredFields uses its discount
     * expiry to allow an unchanged past date.
     */
    private XTAd initialXtAdToUpdate;

    private UploadReceiver mUploadReceiver;

    /**
     * Every delivery method known to EssentialItems, loaded once in onResume. A null value means
     * it has not been fetched yet.
     */
    private List<DeliveryMethod> allDeliveryMethods;
    /**
     * Current selection shown in the delivery row and sent with product listings. New listings
     * start with the single default method chosen in onResume.
     */
    private List<JoinAdDeliveryMethod> deliveryMethods;
    private TextView deliveryMethodsText;
    private RecyclerView videoRecycler;

    // IMAGES
    private boolean isImageGalleryUpload = false;
    /**
     * JSON of the last listing handed to UploadService by createAd.
     */
    private String mPayload;

    private View videoBlackLoader;
    private View videoIndicatorContainer;
    private DisclosureIndicator discountIcon;
    private XTImageView discountIconClose;
    private LinearLayoutCompat discountContainer;
    private SellVideoGalleryAdapter videoGalleryAdapter;

    private LinearLayoutCompat mDeliveryMethodsContainer;

    /**
     * Videos present when the form was filled, from the loaded listing or a store draft. A
     * non-null value counts as a change in backPressed, and it is the "before" list for the video
     * diffs in createAd and updateAd.
     */
    private List<XTVideo> initialVideos;

    /**
     * JSON of a listing to copy, passed through ADCLONE_KEY and applied by cloneAd on the
     * new-listing path.
     */
    private String adToClone;
    private Menu mMenu;

    private VelvetorNachoTextView nachoTextView;

    /**
     * Static like alreadyExistingTagsToAttachToAd. onCreate appends any ADTAGS_KEY list to it, so
     * entries from earlier instances stay in it.
     */
    private static List<String> tagsInNewInstance = new ArrayList<>();
    /**
     * Tags already linked to the listing on the server, loaded in onViewCreated when editing.
     * createTagsList diffs the chips against this list to decide between PRESENT, TO_INSERT and
     * TO_REMOVE.
     */
    private ArrayList<XTTag> tags;
    RecyclerView mRecyclerViewSuggestedTags;
    /**
     * Delivery methods the listing had on the server, captured before bindItem replaces
     * deliveryMethods. createAd and makeDeliveryMethodsJsonForAd compute add and remove lists
     * against it.
     */
    private List<JoinAdDeliveryMethod> oldDeliveryMethods;

    TextWatcher textWatcher;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; real
     * input arrives through the arguments set by newInstance. The video adapter is created here,
     * not in initVideo, because backPressed, saveDraftAd and onViewCreated use it for private
     * accounts too.
     */
    public SellFragment() {
        super();
        isImageGalleryUpload = false;
        videoGalleryAdapter = new SellVideoGalleryAdapter();
        hasUpdateSuccessException = false;
        hasUpdateFailedException = false;
    }

    /**
     * An idAd of 0 opens an empty form for a new listing (or restores a draft). Any other value
     * makes onViewCreated load that listing and switch to update mode.
     */
    public static SellFragment newInstance(long idAd) {
        SellFragment fragment = new SellFragment();
        Bundle args = new Bundle();
        args.putLong(ADID_KEY, idAd);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onCreate resets the id to 0 whenever the clone key is present, so the copy is always created
     * as a new listing whatever idAd holds.
     */
    public static SellFragment newInstance(long idAd, String adToClone) {
        SellFragment fragment = new SellFragment();
        Bundle args = new Bundle();
        args.putLong(ADID_KEY, idAd);
        args.putString(ADCLONE_KEY, adToClone);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Needs arguments from one of the newInstance factories, because getArguments() is
     * dereferenced without a null check. The receiver is created here but only registered between
     * onResume and onPause.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIdAd = getArguments().getLong(ADID_KEY);
        if (getArguments().containsKey(ADCLONE_KEY)) {
            adToClone = getArguments().getString(ADCLONE_KEY);
            mIdAd = 0;
        }
        // Registers this fragment as the host's back handler, so that SellActivity calls
        // backPressed before navigating away.
        if (getActivity() != null && getActivity() instanceof SellActivity) {
            ((SellActivity) getActivity()).setOnBackPressed(this);
        }
        // Returns null when the key is absent, in which case the static tag list is left
        // untouched.
        final ArrayList<String> tags = getArguments().getStringArrayList(ADTAGS_KEY);
        if (tags != null)
            tagsInNewInstance.addAll(tags);

        // The same fragment serves as the ad-upload, gallery-upload and failure callback, so all
        // upload results reach the methods further down.
        mUploadReceiver = new UploadReceiver(this, this, this);
        draftHandler = DraftHandler.newInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        // Clearing first removes items other fragments or the host have added, so only the info
        // action from menu_info_box is shown.
        mMenu.clear();
        inflater.inflate(R.menu.menu_info_box, mMenu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The info text differs for store and private accounts, following the account type
        // reported by Client at the time of the tap.
        if (item.getItemId() == R.id.action_info) {
            InfoFragment infoFragment = ( User.AccountType.fromString(Client.getInstance().getUserType())
                        == User.AccountType.STORE) ?
                        InfoFragment.newInstance(getString(R.string.sell_info_box_title), getText(R.string.sell_info_box_message_store_user), null, null) :
                        InfoFragment.newInstance(getString(R.string.sell_info_box_title), getText(R.string.sell_info_box_message_private_user), null, null);
            new Utils().showInfo(infoFragment, this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when this fragment handles the back press itself: in update mode, or when it
     * shows the draft dialog. Returns false when another fragment shares the parent manager, or
     * when nothing changed and no draft exists, so the host can go back normally.
     */
    @Override
    public boolean backPressed() {
        if (isUpdateMode)
            return true;
        List<Fragment> fragments = getParentFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 1)
            return false;

        // buildAd also hides the condition and delivery rows for service listings, so this
        // comparison can change view visibility as a side effect.
        XTAd checkAd = buildAd();
        Set<String> currentGallerySet = getGallerySet();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VelveTorApplication.getAppContext());
        // The form counts as changed if the listing JSON or the gallery differs from the baseline,
        // if a currency or location was picked, or if any video was loaded or added.
        if (!initialXTAd.toJSONForSellFragment().toString().equals(checkAd.toJSONForSellFragment().toString())
                || !initialGallery.equals(currentGallerySet.toString())
                || hasCurrencyBeenSet
                || hasLocationBeenSet
                || initialVideos != null
                || !videoGalleryAdapter.isEmpty()) {
            // With a stored draft the dialog offers leave, save and delete; without one the third
            // listener is null and only leave and save are offered.
            if (preferences.getAll().containsKey("__tmp_ad" + UID_KEY)) {
                draftHandler.presentDialog(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The back handler is cleared before onBackPressed so the host does not
                        // route the call back into backPressed and reopen the dialog.
                        if (getActivity() != null && getActivity() instanceof SellActivity) {
                            ((SellActivity) getActivity()).clearOnBackPressed();
                            getActivity().onBackPressed();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveDraftAd();
                        dialog.dismiss();
                        if (getActivity() != null && getActivity() instanceof SellActivity) {
                            ((SellActivity) getActivity()).clearOnBackPressed();
                            getActivity().onBackPressed();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        deleteDraftAd();
                        dialog.dismiss();
                        if (getActivity() != null && getActivity() instanceof SellActivity) {
                            ((SellActivity) getActivity()).clearOnBackPressed();
                            getActivity().onBackPressed();
                        }
                    }
                });
            } else {
                draftHandler.presentDialog(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (getActivity() != null && getActivity() instanceof SellActivity) {
                            ((SellActivity) getActivity()).clearOnBackPressed();
                            getActivity().onBackPressed();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveDraftAd();
                        dialog.dismiss();
                        if (getActivity() != null && getActivity() instanceof SellActivity) {
                            ((SellActivity) getActivity()).clearOnBackPressed();
                            getActivity().onBackPressed();
                        }
                    }
                }, null);
            }
            return true;
        } else if (preferences.getAll().containsKey("__tmp_ad" + UID_KEY)) {
            draftHandler.presentDialog(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (getActivity() != null && getActivity() instanceof SellActivity) {
                        ((SellActivity) getActivity()).clearOnBackPressed();
                        getActivity().onBackPressed();
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveDraftAd();
                    dialog.dismiss();
                    if (getActivity() != null && getActivity() instanceof SellActivity) {
                        ((SellActivity) getActivity()).clearOnBackPressed();
                        getActivity().onBackPressed();
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    deleteDraftAd();
                    dialog.dismiss();
                    if (getActivity() != null && getActivity() instanceof SellActivity) {
                        ((SellActivity) getActivity()).clearOnBackPressed();
                        getActivity().onBackPressed();
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Both early returns skip the delivery-method fetch and the receiver registration below. The
     * success case pops the screen left open by an update that finished while detached.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (hasUpdateSuccessException) {
            getParentFragment().getChildFragmentManager().popBackStack();
            return;
        }

        if (hasUpdateFailedException) {
            hideLoadingView(BaseActivity.LoadingCaller.SAVE_AD);
            return;
        }

        // The fetch runs only while allDeliveryMethods is null, i.e. on the first resume of this
        // instance. If no method is flagged as default, the screen shows a generic error and
        // closes.
        if (allDeliveryMethods == null) {
            showLoadingView(BaseActivity.LoadingCaller.SELL_DELIVERY_METHODS);
            EssentialItems.INSTANCE.getAllDeliveryMethods(allDeliveryMethods -> {
                hideLoadingView(BaseActivity.LoadingCaller.SELL_DELIVERY_METHODS);
                DeliveryMethod defaultDeliveryMethod = retrieveDefaultDeliveryMethod(allDeliveryMethods);
                if (defaultDeliveryMethod == null) {
                    Toast.makeText(VelveTorApplication.getAppContext(),
                            VelveTorApplication.getAppContext().getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    closeFragment(Client.getInstance().getLastActivityDisplayed());
                    return;
                }

                this.allDeliveryMethods = allDeliveryMethods;
                // Only an empty selection is filled with the default. Setting it on initialXTAd as
                // well keeps backPressed from seeing the automatic choice as an edit.
                if (deliveryMethods == null || deliveryMethods.isEmpty()) {
                    // The join id and ad id are null because the pairing does not exist on the
                    // server yet.
                    deliveryMethods = Collections.singletonList(new JoinAdDeliveryMethod(null, defaultDeliveryMethod.code, null, defaultDeliveryMethod));
                    initialXTAd.setDeliveryMethods(deliveryMethods);
                }

                if (deliveryMethodsText != null) {
                    setDeliveryMethodsText();
                }

            }, false);
        }
        // Listens for the upload service's result broadcast. It is unregistered in onPause, so
        // upload callbacks arrive only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mUploadReceiver, new IntentFilter("com.nordabex.velvetor.__uploaderService.RESULT"));
    }

    /**
     * Under MainActivity, pops the active tab's child stack; under any other activity, finishes it
     * with RESULT_CANCELED.
     */
    private void closeFragment(Activity activity) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).getActive().getChildFragmentManager().popBackStack();
        } else {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }

    /**
     * Pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mUploadReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.sell_fragment, container, false);
    }

    private void bindGallery(List<XTImageGallery> items) {
        mGalleryAdapter.addItems(items);
    }

    /**
     * Checks the picture limit, then the storage and camera permissions, and only then shows the
     * library or camera choice.
     */
    private void presentSelectPictureMenu() {
        int itemCount = mGalleryAdapter.getItemCount();
        // The formula treats one adapter position as not being a picture. For example, 4 items
        // give 9 - 3 = 6 more, while 10 items give 0 and the method stops with a toast.
        int remaining = 9 - (itemCount - 1);

        boolean canTakePic = remaining > 0 ? true : false;
        if (!canTakePic) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.n_images_max), Toast.LENGTH_LONG).show();
            return;
        }

        // Both permissions are required even for the library option. If either is missing, a
        // dialog pointing to the app settings is shown instead of the system permission prompt.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.photo_upload).setMessage(R.string.choose)
                .setNegativeButton(R.string.photo_choose_library, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        presentGallery();
                    }
                }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Resolving the capture intent decides whether any camera app exists. The camera button is
        // created anyway but disabled in onShow when none does.
        final Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final boolean hasCameraApp = takePicIntent.resolveActivity(getActivity().getPackageManager()) != null;
        // Both isComingFromCamera flags are set before the camera is launched, even when no camera
        // app is available.
        alertDialogBuilder.setPositiveButton(R.string.photo_choose_camera, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                MainActivity.isComingFromCamera = true;
                SellActivity.isComingFromCamera = true;
                if (hasCameraApp) {
                    try {
                        // The capture result in case REQUEST_CODE_CAMERA reopens tmpCameraFile and
                        // expects the same file the camera wrote to.
                        File photoFile = FormatUtils.getInstance().tmpCameraFile(getContext());

                        Uri photoUri = FileProvider.getUriForFile(getContext(),
                                VelveTorApplication.getApplicationMetadata().getString("FILE_PROVIDER_AUTHORITY"),
                                photoFile);
                        takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(takePicIntent, SellActivity.REQUEST_CODE_CAMERA);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Dialog buttons exist only once the dialog is shown, so the camera button can be enabled
        // or disabled only inside onShow.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(hasCameraApp);
            }
        });
        alertDialog.show();
    }

    /**
     * Does not ask for permissions at runtime; it shows the dialog that sends the user to the
     * app's system settings. The runtime prompt goes through Fragment.requestPermissions in
     * showWriteExternalStorageRationale.
     */
    private void requestPermissions() {
        this.showMustEnablePermission();
    }

    private void showMustEnablePermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setMessage(R.string.permission_dialog_storage)
                .setPositiveButton(R.string.no_gps_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens this app's details page in system settings, where the user can
                        // grant the permissions by hand.
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.parse("package:" + getActivity().getPackageName()));

                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                        getActivity().startActivity(i);
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }

    /**
     * Granting here asks for storage access with request code 870, the code
     * onRequestPermissionsResult matches.
     */
    private void showWriteExternalStorageRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.core_permission_write_title)
                .setMessage(R.string.core_permission_write_message)
                .setPositiveButton(R.string.core_permission_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 870);
                    }
                })
                .setNegativeButton(R.string.core_permission_deny,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }

    /**
     * Expects at least one grant result for code 870. On a grant it reopens the picture menu,
     * which checks both permissions and the picture limit again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 870) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.presentSelectPictureMenu();
            }
        }
    }


    /**
     * Handles three results in a chain: library picks, camera captures and crops. Camera shots and
     * single library picks both come back through the crop case before they reach the gallery.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case SellActivity.REQUEST_CODE_CHOOSE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    List<Uri> mSelected;
                    List<XTImageGallery> items;

                    // Each selected URI becomes one gallery item. Two or more picks skip cropping
                    // and are added directly.
                    mSelected = Matisse.obtainResult(data);
                    items = new ArrayList<>(mSelected.size());
                    for (Uri item : mSelected) {
                        items.add(new XTImageGallery(item));
                    }

                    if (items.size() == 1) {
                        // a single picked image goes through the cropping activity first
                        CropImage.activity(items.get(0).path)
                                .start(getContext(), this);
                        return;
                    }
                    mGalleryAdapter.addItems(items);
                }
                break;
            // The camera returns no data, because the image was written to the file passed as
            // EXTRA_OUTPUT. The case therefore rebuilds the same provider URI to send to the
            // cropper.
            case SellActivity.REQUEST_CODE_CAMERA:

                if (resultCode == Activity.RESULT_OK) {
                    try {
                        File mPhotoFile = FormatUtils.getInstance().tmpCameraFile(getContext());
                        Uri newUri = FileProvider.getUriForFile(getContext(), VelveTorApplication.getApplicationMetadata().getString("FILE_PROVIDER_AUTHORITY"), mPhotoFile);
                        CropImage.activity(newUri)
                                .start(getContext(), this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                break;

            // The crop result is read before the result code is checked; a cancelled crop adds
            // nothing.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = result.getUri();
                    XTImageGallery item = new XTImageGallery(resultUri);
                    mGalleryAdapter.addItem(item);
                }
                break;


        }
    }

    /**
     * Picking a suggestion hides the suggestion list and records the tag in the static list shared
     * by all instances.
     */
    @Override
    public void onItemClick(View view, int position) {

        mRecyclerViewSuggestedTags.setVisibility(View.GONE);
        alreadyExistingTagsToAttachToAd.add(TagsRecyclerAdapter.getItem(position));


    }

    /**
     * Uses the same limit formula as presentSelectPictureMenu, so the library never lets the user
     * select more pictures than the gallery can still take. Only JPEG and PNG are offered.
     */
    private void presentGallery() {
        int itemCount = mGalleryAdapter.getItemCount();
        int remaining = 9 - (itemCount - 1);

        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                .maxSelectable(remaining)
                .imageEngine(new XTPicassoEngine())
                .showSingleMediaType(true)
                .theme(R.style.XTMatisseTheme)
                .forResult(SellActivity.REQUEST_CODE_CHOOSE_IMAGE);
    }

    /**
     * Builds the whole form in a fixed order. Views and listeners come first, then the draft
     * restore for new listings, then tag handling, then the baseline snapshot, and finally either
     * the clone path or the edit-mode loaders. Because the baseline is taken after the restore, a
     * restored draft alone does not count as a change.
     */
    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);

        // With no user type the user is logged out. Under SellActivity setup stops here; under
        // other hosts setup continues after requesting the logout.
        if (Client.getInstance().getUserType() == null) {
            if (getActivity() instanceof SellActivity) {
                ((SellActivity) getActivity()).onLogout();
                return;
            }
            Client.getInstance().requestLogout(getActivity(), "com.nordabex.velvetor.unauthorized");
        } else {
            // Throws NumberFormatException if the user type is not numeric text.
            isStore = (Integer.valueOf(Client.getInstance().getUserType()) == User.AccountType.STORE.toInt());
        }

        mAdTypeView = v.findViewById(R.id.sell_type);
        mAdTypeViewContainer = v.findViewById(R.id.sell_type_container);
        // Changing the type updates mAdType and then onAdTypeChanged, which clears the chosen
        // category and toggles the type-specific rows.
        mAdTypeViewContainer.setOnClickListener(view -> showAdTypePicker((PickerDialogInterface<PickerInterface>) pi -> {
            mAdType = AdType.fromId(Integer.parseInt(pi.getId()));
            onAdTypeChanged(AdType.fromId(Integer.parseInt(pi.getId())));
            mAdTypeView.setText(pi.getValue());
        }, getChildFragmentManager()));
        mAdTypeView.setText(mAdType.getValue());

        ContentLoadingProgressBar titleProgress = (ContentLoadingProgressBar) v.findViewById(R.id.sell_title_progress);
        // 80 characters for stores and 50 for private users. The same numbers feed the title's
        // max-length filter and the label below.
        titleProgress.setMax(isStore ? 80 : 50);

        titleVal = v.findViewById(R.id.sell_title_count);
        titleMaxVal = v.findViewById(R.id.sell_title_max_length);
        titleMaxVal.setText(isStore ? Integer.toString(80) : Integer.toString(50));

        TextView titleMinimumCharacters = v.findViewById(R.id.sell_title_info_minimum_characters);
        // Both account types show a minimum of 20 title characters, matching checkRequiredFields.
        titleMinimumCharacters.setText(
                isStore ?
                        VelveTorApplication.getAppContext().getResources().getString(R.string.sell_minimum_characters, (short) 20) :
                        VelveTorApplication.getAppContext().getResources().getString(R.string.sell_minimum_characters, (short) 20)
        );
        ContentLoadingProgressBar descriptionProgress = (ContentLoadingProgressBar) v.findViewById(R.id.sell_description_progress);
        // Descriptions are capped at 500 characters for both account types.
        descriptionProgress.setMax(500);

        descVal = v.findViewById(R.id.sell_description_count);
        descMaxVal = v.findViewById(R.id.sell_description_max_length);
        descMaxVal.setText(isStore ? Integer.toString(500) : Integer.toString(500));

        TextView descMinimumCharacters = v.findViewById(R.id.sell_description_info_minimum_characters);
        // Store descriptions need at least 40 characters and private ones 20, the same thresholds
        // checkRequiredFields enforces.
        descMinimumCharacters.setText(
                isStore ?
                VelveTorApplication.getAppContext().getResources().getString(R.string.sell_minimum_characters, (short) 40) :
                VelveTorApplication.getAppContext().getResources().getString(R.string.sell_minimum_characters, (short) 20)
        );

        mProductServiceLabel = (AppCompatTextView) v.findViewById(R.id.sell_title_generic_info);
        mTagsMax = v.findViewById(R.id.sell_tags_title_max);
        mTagsMax.setText(getContext().getResources().getString(R.string.tags_maximum_allowed, MAX_TAGS_PERMITTED));

        View mCategoryContainer = v.findViewById(R.id.sell_category_container);
        mCategory = (AppCompatTextView) v.findViewById(R.id.sell_category);
        mCategoryContainer.setOnClickListener(view -> showCategoryPicker(mCategory));

        mCondition = (AppCompatTextView) v.findViewById(R.id.sell_condition);
        mConditionContainer = v.findViewById(R.id.sell_condition_container);
        mConditionMainContainer = v.findViewById(R.id.sell_condition_main_container);

        mCurrency = (AppCompatTextView) v.findViewById(R.id.sell_XTCurrency);
        mCurrencyContainer = v.findViewById(R.id.sell_XTCurrency_container);

        mTitle = (VelvetorEditText) v.findViewById(R.id.sell_title);
        // The field lowercases everything after the first character; buildAd then uppercases the
        // first letter.
        mTitle.setForceLowercaseWithoutFirstChar(true);
        // The filters run in order: length cap, emoji removal, then space handling.
        InputFilter[] filters = new InputFilter[3];
        filters[0] = new VelvetorMaxCharactersInputFilter(isStore ? 80 : 50);
        filters[1] = new VelvetorNoEmojiInputFilter();
        filters[2] = new VelvetorSpaceInputFilter();
        mTitle.setFilters(filters);

        mDescription = (VelvetorEditText) v.findViewById(R.id.sell_description);
        InputFilter[] descriptionFilters = new InputFilter[3];
        descriptionFilters[0] = new VelvetorMaxCharactersInputFilter(500);
        descriptionFilters[1] = new VelvetorNoEmojiInputFilter();
        descriptionFilters[2] = new VelvetorSpaceInputFilter();
        mDescription.setFilters(descriptionFilters);

        mTitle.setFocusAtContainer((ViewGroup) v.findViewById(R.id.sell_title_container));

        // The watchers keep the counters and progress bars in step with the text length, using the
        // store flag for their limits.
        VelvetorTextWatcher xtWatcher = new VelvetorTextWatcher(
                getContext(),
                titleProgress,
                titleVal,
                VelvetorTextWatcher.viewType.sellTitle);
        xtWatcher.setIsStoreType(isStore);
        mTitle.addTextChangedListener(xtWatcher);

        VelvetorTextWatcher xtDescriptionWatcher = new VelvetorTextWatcher(
                getContext(),
                descriptionProgress,
                descVal,
                VelvetorTextWatcher.viewType.sellDescription);
        xtDescriptionWatcher.setIsStoreType(isStore);
        mDescription.addTextChangedListener(xtDescriptionWatcher);
        mDescription.setFocusAtContainer((ViewGroup) v.findViewById(R.id.sell_description_container));

        mLocation = (XTLocationTextView) v.findViewById(R.id.sell_location);
        mPrice = (VelvetorCurrencyEditText) v.findViewById(R.id.sell_price);

        mSlotFixed = v.findViewById(R.id.sell_slotFixed);
        mSlotMobile = v.findViewById(R.id.sell_slotMobile);
        // Both slot layouts contain a view with the same id, so each counter is looked up inside
        // its own container.
        mStillProductsFixed = mSlotFixed.findViewById(R.id.sell_still_products);
        mStillProductsMobile = mSlotMobile.findViewById(R.id.sell_still_products);
        mStillProductsFixed.resetLoader();
        mStillProductsMobile.resetLoader();

        mRentSwitch = v.findViewById(R.id.sell_rent);
        mRentSwitchContainer = v.findViewById(R.id.sell_rent_container);
        mBarterSwitch = v.findViewById(R.id.sell_barter);
        mBarterSwitchContainer = v.findViewById(R.id.sell_barter_container);
        mDeliveryMethodsContainer = v.findViewById(R.id.sell_shipping_container);
        deliveryMethodsText = v.findViewById(R.id.sell_shipping_result);
        mFixedPriceSwitch = v.findViewById(R.id.sell_fixed_price_switch);

        nachoTextView = v.findViewById(R.id.nacho_text_view);

        ViewGroup locationContainer = v.findViewById(R.id.sell_location_container);

        attributesContainer = v.findViewById(R.id.sell_attributes_container);
        // The attributes screen needs a category first. The id is parsed as a long, and any
        // failure while opening the screen shows a generic error toast.
        attributesContainer.setOnClickListener((e) -> {

            if (mAdType == null || jessHelper.category == null) {
                Snackbar.make(e, VelveTorApplication.getAppContext().getResources().getText(R.string.unselected_category), Snackbar.LENGTH_LONG).show();
                return;
            }

            try {
                jessHelper.presentJessFragment(Long.parseLong(jessHelper.category.getId()));
            } catch (Exception ex) {
                Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getResources().getText(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        });

        sellTitleProgressContainer = v.findViewById(R.id.sell_title_progress_container);

        // mAdType starts as PRODUCT, so these rows are hidden here only when the type is already
        // SERVICE.
        if (mAdType != null) {
            if (mAdType == AdType.SERVICE) {
                mConditionMainContainer.setVisibility(View.GONE);
                mDeliveryMethodsContainer.setVisibility(View.GONE);
            }
        }

        ViewGroup premiumGroup = v.findViewById(R.id.sell_premium_container);
        mPremiumDiscountOrFullPrice = v.findViewById(R.id.sell_premium_full_price_result);
        mPremiumDuration = v.findViewById(R.id.sell_premium_duration_container);
        mPremiumDurationText = v.findViewById(R.id.sell_premium_duration);

        mPremiumMultipleSwitch = v.findViewById(R.id.sell_premium_multiple_quantity);
        mPremiumEvidenceSwitch = v.findViewById(R.id.sell_premium_evidence);

        discountIcon = v.findViewById(R.id.sell_premium_full_price_icon);
        discountIconClose = v.findViewById(R.id.sell_premium_full_price_icon_close);
        discountContainer = v.findViewById(R.id.sell_premium_full_price_container);
        // Clears both discount forms at once and switches the icon back to "add".
        discountIconClose.setOnClickListener(view -> {
            premiumFullPrice = null;
            premiumDiscountPercentage = -1;
            premiumDiscountPercentageDateExpiry = null;
            mPremiumDiscountOrFullPrice.setText("");
            discountIconClose.setVisibility(View.GONE);
            discountIcon.setVisibility(View.VISIBLE);
        });

        // New listings show the current delivery text right away; for edits bindItem sets it once
        // the listing arrives.
        if (mIdAd == 0) {
            setDeliveryMethodsText();
        }

        // Refuses to open while no delivery method is selected, which is the state before
        // onResume's fetch completes.
        mDeliveryMethodsContainer.setOnClickListener(view -> {
            if (deliveryMethods == null || deliveryMethods.size() == 0) {
                Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                return;
            }
            DeliveryMethodsDialogMultipleChoice deliveryMethodsDialogMultipleChoice = DeliveryMethodsDialogMultipleChoice.Companion.newInstance(false);

            // The dialog works on plain DeliveryMethod objects, so the join objects are unwrapped
            // for the preselection.
            List<DeliveryMethod> deliveryMethods = new ArrayList<>(this.deliveryMethods.size());
            for (JoinAdDeliveryMethod deliveryMethod : this.deliveryMethods) {
                deliveryMethods.add(deliveryMethod.getDeliveryMethod());
            }

            deliveryMethodsDialogMultipleChoice.setPreviouslySelectedDeliveryMethods(deliveryMethods);

            // An empty selection is ignored and the previous choice stays. Methods that were
            // already selected keep their existing join object and its ids.
            deliveryMethodsDialogMultipleChoice.setDeliveryMethodsCallback((selectedDeliveryMethods, requestCode) -> {
                if (selectedDeliveryMethods.size() == 0) {
                    return;
                }

                List<JoinAdDeliveryMethod> joinAdDeliveryMethods = new ArrayList<>(selectedDeliveryMethods.size());

                for (DeliveryMethod deliveryMethod : selectedDeliveryMethods) {
                    boolean found = false;
                    // An old entry without a DeliveryMethod ends the scan early, and the selected
                    // method is then added as a new entry.
                    for (JoinAdDeliveryMethod oldJoinAdDeliveryMethod : this.deliveryMethods) {
                        if (oldJoinAdDeliveryMethod.getDeliveryMethod() == null) {
                            break;
                        }

                        if (oldJoinAdDeliveryMethod.getDeliveryMethod().code.equals(deliveryMethod.code)) {
                            joinAdDeliveryMethods.add(oldJoinAdDeliveryMethod);
                            found = true;
                            break;
                        }
                    }

                    // New pairings get id -1 and the current ad id. For example, old [A with id 5]
                    // and selection [A, B] give [A with id 5, B with id -1].
                    if (!found) {
                        joinAdDeliveryMethods.add(new JoinAdDeliveryMethod(-1L, deliveryMethod.code, mIdAd, deliveryMethod));
                    }
                }

                this.deliveryMethods = joinAdDeliveryMethods;
                setDeliveryMethodsText();
            });
            deliveryMethodsDialogMultipleChoice.show(getChildFragmentManager(), "DeliveryMethodsDialogMultipleChoice");
        });

        // The wizard receives the current currency and the existing discount so it can prefill
        // itself. Each result clears the other discount form.
        discountContainer.setOnClickListener(view -> DiscountWizardDialog
                .newInstance(xt_Currency, premiumFullPrice, premiumDiscountPercentage, premiumDiscountPercentageDateExpiry, new DiscountWizardDialog.OnWizardResult() {
                    @Override
                    public void onResultPercentage(int percentage, Date dateExpiry) {
                        premiumFullPrice = null;
                        discountIcon.setVisibility(View.GONE);
                        discountIconClose.setVisibility(View.VISIBLE);

                        premiumDiscountPercentage = percentage;
                        String toShow = VelveTorApplication.getAppContext().getResources().getString(R.string.discounted_by) + " " + premiumDiscountPercentage + "%";
                        if (dateExpiry != null) {
                            premiumDiscountPercentageDateExpiry = dateExpiry;
                            String dateString = VelveTorApplication.getAppContext().getResources().getString(R.string.until_to) +
                                    FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(premiumDiscountPercentageDateExpiry);
                            toShow = toShow.concat("\n").concat(dateString);
                        }

                        mPremiumDiscountOrFullPrice.setText(toShow);
                    }

                    @Override
                    public void onResultFullPrice(long fullPrice) {
                        premiumDiscountPercentage = -1;
                        premiumDiscountPercentageDateExpiry = null;
                        //show a X to delete
                        discountIcon.setVisibility(View.GONE);
                        discountIconClose.setVisibility(View.VISIBLE);

                        // An off-screen currency field is used only to hold and format the full
                        // price; it is never added to the layout. It takes its locale from
                        // xt_Currency.
                        premiumFullPrice = new VelvetorCurrencyEditText(VelveTorApplication.getAppContext(), null);
                        premiumFullPrice.setValue(fullPrice);
                        premiumFullPrice.setPriceLocale(xt_Currency.getValue());
                        mPremiumDiscountOrFullPrice.setText(premiumFullPrice.getText());
                    }
                }).show(getChildFragmentManager(), DiscountWizardDialog.class.getName())
        );

        buttonSell = v.findViewById(R.id.sell_public);
        // false means no slot purchase. The retry from the 2001 failure dialog passes true
        // instead.
        buttonSell.setOnClickListener(view -> publishAd(false));

        mImageRecyclerView = (RecyclerView) v.findViewById(R.id.sell_images_recycler);
        mImageRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The gallery adapter receives the id the form was opened with; it is 0 for new listings.
        mGalleryAdapter = new SellImageGalleryAdapter(mIdAd);
        mGalleryAdapter.setAddClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentSelectPictureMenu();
            }
        });
        mImageRecyclerView.setAdapter(mGalleryAdapter);

        // Tapping empty space closes the keyboard.
        v.findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        v.findViewById(R.id.sell_condition_main_container).setOnClickListener(view -> showConditionsPicker(mCondition));
        if (isStore) {
            videoBlackLoader = v.findViewById(R.id.sell_video_black_loader);
            // Posted so the parent has been measured before its width is read. The loader gets a
            // 16:9 height, for example width 1080 gives 1080 * 9 / 16 = 607 after integer
            // division.
            videoBlackLoader.post(() -> {
                ViewGroup.LayoutParams layoutParams = videoBlackLoader.getLayoutParams();
                layoutParams.height = ((ViewGroup) videoBlackLoader.getParent()).getWidth() * 9 / 16;
                videoBlackLoader.setLayoutParams(layoutParams);
            });
        }

        mCurrencyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCurrencyPicker(mCurrency);
            }
        });

        locationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking "my position" and picking another place both mark the location as set.
                // positionFromMyPosition records which one it was, for buildAd.
                VelvetorLocationManager.getInstance().setOnLocationFromDialog(getChildFragmentManager(), new VelvetorLocationManager.OnLocationFromDialog() {
                    @Override
                    public void locationFromDialog(Location location, boolean myPosition) {
                        if (myPosition) {
                            mLocation.getAutocompleteLocation().setLocationWithMe(location);
                            hasLocationBeenSet = true;
                        } else {
                            mLocation.getAutocompleteLocation().setLocation(location);
                            hasLocationBeenSet = true;
                        }
                        positionFromMyPosition = myPosition;
                    }
                });
            }
        });

        mPremiumDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts at the current time. The chosen date is stored as
                // premiumExpirationDate and shown without a time-zone conversion.
                DatePickerFragment.newInstance(true, new GregorianCalendar().getTimeInMillis(), 0L, new DatePickerCallback() {
                    @Override
                    public void setDate(int day, int month, int year, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        premiumExpirationDate = calendar.getTime();
                        mPremiumDurationText.setText(FormatUtils.getInstance().prettyStringFromDateWithoutTimeZone(calendar.getTime()));
                    }
                }).show(getParentFragmentManager(), "datePicker");
            }
        });

        // Routes haveToHideKeyboard and onFailedLocation from the autocomplete to this fragment.
        mLocation.getAutocompleteLocation().setCallback(this);

        if (isStore)
            initVideo(v);

        // Draft restore runs only for new listings; it fills the gallery and video list itself and
        // returns the listing for bindItem.
        if (mIdAd == 0) {
            XTAd ad = restoreAd();
            if (ad != null)
                bindItem(ad);
        }

        // Runs after the restore so the rent and barter rows follow a restored ad type.
        hideOrShowRentAndBarter(isStore);

        if (isStore) {
            mSlotMobile.setVisibility(View.GONE);
            mSlotFixed.setVisibility(View.GONE);
            locationContainer.setVisibility(View.GONE);

            // Stores have no location picker, so the last known device location is used instead.
            mLocation.getAutocompleteLocation().setLocation(VelvetorLocationManager.getInstance().getLastKnownLocation());
            premiumGroup.setVisibility(View.VISIBLE);
        }
        tags = new ArrayList<>();
        // In edit mode the server's tags are loaded asynchronously, marked PRESENT and shown as
        // chips. Until they arrive the chip field and the tags list are empty.
        if (mIdAd != 0) {
            Client.getInstance().getTagsByAdId(mIdAd, new NetworkCallback<ListResponse<XTTag>>() {
                @Override
                public void onSuccess(ListResponse<XTTag> result) {
                    if (result.getItems().size() > 0) {
                        List<String> tagsToShow = new ArrayList<>();

                        for (XTTag xtTag : result.getItems()) {
                            tagsToShow.add(xtTag.value);
                            xtTag.action = XTTag.TagAction.PRESENT;
                        }

                        tags.addAll(result.getItems());
                        nachoTextView.setText(tagsToShow);
                    }
                }

                @Override
                public void onFailure(NetworkError err) {
                    Log.e(TAG, err.toString());
                }
            });
        }


        // Nacho Text View config
        nachoTextView.addChipTerminator(' ', 2);
        nachoTextView.addChipTerminator('\n', 0);

        // To remove chip
        nachoTextView.setOnChipClickListener(new NachoTextView.OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip, MotionEvent motionEvent) {
                nachoTextView.getChipTokenizer().deleteChip(chip, nachoTextView.getEditableText());
            }
        });

        // A tag equal to an existing chip is still turned into a chip, but with the empty-string
        // literal as data. configureChip recognizes that exact object and paints the chip red.
        nachoTextView.setChipTokenizer(new SpanChipTokenizer<>(getContext(), new ChipSpanChipCreator() {
            @Override
            public ChipSpan createChip(@NonNull Context context, @NonNull CharSequence text, Object data) {
                List<Chip> chipList = nachoTextView.getAllChips();
                Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_24dp);

                if (!chipList.isEmpty()) {
                    for (Chip chip : chipList) {
                        if (chip.getText().equals(text)) {
                            Toast.makeText(context, getString(R.string.tags_duplicate), Toast.LENGTH_LONG).show();
                            return new ChipSpan(context, text, d, "");
                        }
                    }
                }

                return new ChipSpan(context, text, d, data);

            }


            @Override
            public void configureChip(@NonNull ChipSpan chip, @NonNull ChipConfiguration chipConfiguration) {

                super.configureChip(chip, chipConfiguration);

                chip.setShowIconOnLeft(true);
                // Compares by reference with the same literal that createChip uses for duplicates,
                // so only those chips get the red background.
                if (chip.getData() == "") {
                    chip.setBackgroundColor(ColorStateList.valueOf(getContext().getResources().getColor(R.color.velvetorRedVelvet)));
                    chip.setIconBackgroundColor(getContext().getResources().getColor(R.color.velvetorRedVelvet));
                } else {
                    chip.setIconBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
                }
                chip.setTextColor(Color.WHITE);
            }


        }, ChipSpan.class));


        // Each change asks the server for suggestions matching the last word. Every response
        // replaces the dropdown adapter, while an empty response leaves the previous suggestions
        // in place.
        nachoTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A typed newline also terminates a chip, and here it closes the keyboard as well.
                if (s.length() > 0 && s.charAt(s.length() - 1) == '\n') {
                    hideKeyboard();
                }
                // split drops trailing empty strings, so "red blu " still yields "blu" as the last
                // word.
                String[] wordsArray = s.toString().split(" ");
                String lastWord = wordsArray[wordsArray.length - 1];
                if (lastWord.indexOf("\u001F") != 0 && lastWord.length() != 0) {


                    Client.getInstance().getTagsByText(lastWord, new NetworkCallback<ListResponse<XTTag>>() {
                        @Override
                        public void onSuccess(ListResponse<XTTag> result) {

                            List<XTTag> tagListToBindInItemAdapter = new ArrayList<>();

                            if (result.getItems().size() > 0) {

                                tagListToBindInItemAdapter.addAll(result.getItems());
                                CustomAdapter adapter =
                                        new CustomAdapter(getActivity(),
                                                R.layout.spinner_item, tagListToBindInItemAdapter);

                                nachoTextView.setAdapter(adapter);
                                nachoTextView.setDropDownHeight(600);
                            }
                        }

                        @Override
                        public void onFailure(NetworkError err) {

                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("asd", "asd");

            }
        });


        // Returning "" discards the inserted text and null keeps it. A space is rejected when the
        // word before it equals an existing chip; any other insertion whose first character is not
        // a letter or digit is rejected with a charset toast.
        InputFilter noNumberAndPunctuationFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                if (source != null && source.length() > 0) {
                    if (source.charAt(source.length() - 1) == ' ') {
                        String[] wordsArray = dest.toString().split(" ");
                        String lastWord = wordsArray[wordsArray.length - 1];
                        for (Chip chip : nachoTextView.getAllChips()) {
                            if (chip.getText().toString().equals(lastWord)) {
                                Toast.makeText(getContext(), getString(R.string.tags_duplicate), Toast.LENGTH_LONG).show();
                                return "";
                            }
                        }
                    } else if (!Character.isLetterOrDigit(source.charAt(start))) {
                        Toast.makeText(getContext(), getString(R.string.tags_invalid_charset), Toast.LENGTH_LONG).show();
                        return "";
                    }
                }
                return null;
            }
        };

        // Once exactly MAX_TAGS_PERMITTED chips exist, every further insertion is rejected with a
        // toast.
        InputFilter maxTagsFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,int dend) {
                if (nachoTextView.getAllChips().size() == MAX_TAGS_PERMITTED) {
                    Toast.makeText(getContext(), getString(R.string.tags_maxed, String.valueOf(MAX_TAGS_PERMITTED)), Toast.LENGTH_LONG).show();
                    return "";
                }
                return null;
            }
        };


        // Limits each tag to 25 characters by measuring the word at the end of the existing text,
        // wherever the cursor is.
        InputFilter lengthFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if ((source != null && source.length() > 0)) {
                    int firstSpace = 0;
                    int lastSpace = 0;
                    char[] destChars = dest.toString().toCharArray();
                    if (destChars.length >= 1) {
                        // Scans backwards from the last character and stops at the first space or
                        // at index 0.
                        for (int count = destChars.length - 1; ; ) {

                            final boolean isGivenCharASpace = Character.toString(destChars[count]).equals(" ");
                            if (isGivenCharASpace) {
                                lastSpace = count;
                            }
                            if (count > 0 && !isGivenCharASpace) {
                                count--;
                            } else {
                                break;
                            }
                        }
                    }
                    // For example, "red shoes" has its last space at index 3, so the word starts
                    // at 4 and lengthKey = 9 - 4 = 5. Without a space the whole text counts.
                    firstSpace = lastSpace > 0 ? lastSpace + 1 : lastSpace;
                    final int lengthKey = destChars.length - firstSpace;
                    // At exactly 25 characters only a space passes, so the word can still be
                    // closed into a chip.
                    if (lengthKey == 25) {
                        if (source.toString().equals(" ")) {
                            // a space is still accepted so the current tag can be closed
                            return null;
                        } else {
                            return "";
                        }
                    }
                }
                return null;
            }
        };

        // Filters run in array order, and the first one that returns "" removes the input before
        // the later ones see it.
        InputFilter[] filterArrays = new InputFilter[] {
                noNumberAndPunctuationFilter,
                maxTagsFilter,
                lengthFilter
        };

        nachoTextView.setFilters(filterArrays);

        nachoTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Used to select item in the tags dropdown
        nachoTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // A suggestion that matches a tag already linked to the listing is ignored unless
                // that tag is marked TO_REMOVE. Otherwise the click goes on to the field's own
                // handling, which turns it into a chip.
                for (XTTag xtTag: tags) {
                    if (xtTag.value.equals(((TextView)view.findViewById(R.id.textView)).getText())) {
                        if (xtTag.action != XTTag.TagAction.TO_REMOVE)
                            return;
                    }
                }

                nachoTextView.onItemClick(adapterView,view,i,l);
            }
        });

        // Baseline for backPressed, taken after the draft restore. The user and the default
        // currency are written into it later by their callbacks.
        initialXTAd = buildAd();
        initialGallery = getGallerySet().toString();

        TextView informativeText = v.findViewById(R.id.sell_informative_text);
        informativeText.setText(
                isStore ?
                        R.string.sell_informative_text_store :
                        R.string.sell_informative_text_private
        );

        //ViewModel
        meViewModel = ViewModelProviders.of(this).get(MeViewModel.class);
        meViewModel.init();
        // The user arrives asynchronously. It is written into the baseline as well so its arrival
        // does not look like an edit; only private accounts show slot counts.
        meViewModel.getUser().observe(getViewLifecycleOwner(), user -> {
            if (user == null) {
                return;
            }
            mUser = user;
            initialXTAd.user = user;
            if (!isStore)
                bindSlotsAvailable(user);
        });

        // Skipped when a currency is already set, which keeps a draft's currency.
        if (xt_Currency == null)
            bindCurrency();

        // New and cloned listings end setup here, making the add tiles clickable. Store accounts
        // also drop the video loader, since no videos need to load.
        if (mIdAd == 0) {

            if (adToClone != null)
                cloneAd(adToClone);

            mGalleryAdapter.setAddClickable();
            videoGalleryAdapter.setAddClickable();
            if (isStore)
                handleVideoLayoutLoader(false);

            return;
        }

        // Edit mode: a loader stays up until the listing arrives. If the listing is null the
        // screen closes.
        adViewModel = ViewModelProviders.of(this).get(AdViewModel.class);
        adViewModel.init(mIdAd);
        showLoadingView(BaseActivity.LoadingCaller.SELL_LOAD_EDIT);
        adViewModel.getAd().observe(getViewLifecycleOwner(), ad -> {
            hideLoadingView(BaseActivity.LoadingCaller.SELL_LOAD_EDIT);
            if (ad == null) {
                closeFragment(Client.getInstance().getLastActivityDisplayed());
                return;
            }
            // Captured before bindItem so the server's delivery methods remain available for the
            // add and remove diffs.
            oldDeliveryMethods = ad.getJoinAdDeliveryMethods();

            bindItem(ad);
            initialXtAdToUpdate = ad;
        });

        // Gallery images are loaded separately and appended to the adapter when they arrive.
        viewModelGallery = ViewModelProviders.of(this).get(AdGalleryImageViewModel.class);
        viewModelGallery.init(mIdAd);
        viewModelGallery.getGalleryImages().observe(getViewLifecycleOwner(), galleryImages -> {
            if (galleryImages == null) return;
            bindGallery(galleryImages);
        });
    }


    /**
     * Store-only video section. Videos are chosen on a separate MyVideosFragment pushed onto the
     * host, and each chosen video is appended to the adapter.
     */
    private void initVideo(View v) {
        ViewGroup videoContainer = v.findViewById(R.id.sell_video_container);
        LinearLayout videoRecyclerContainer = v.findViewById(R.id.sell_video_recycler_container);
        videoIndicator = v.findViewById(R.id.sell_video_indicator);
        videoRecycler = v.findViewById(R.id.sell_video_recycler);
        videoDescription = v.findViewById(R.id.sell_video_description);

        videoContainer.setVisibility(View.VISIBLE);

        videoRecycler.setLayoutManager(new LinearLayoutManagerFix(getContext(), LinearLayoutManager.HORIZONTAL, false));

        videoGalleryAdapter.setAddClickListener(view -> {
            MyVideosFragment fragment = MyVideosFragment.newInstance(video -> {
                if (video == null) return;
                videoGalleryAdapter.addItem(video);
                setVideoDescriptionVisibility(View.GONE);
                videoGalleryAdapter.setOnVideoItemDeleted(SellFragment.this);
            });

            // Falls back to the last displayed activity when the fragment is detached. Any host
            // that is not MainActivity is cast to SellActivity.
            Activity activity = getActivity() == null ?
                    Client.getInstance().getLastActivityDisplayed() :
                    getActivity();

            if (activity instanceof MainActivity) {
                ((MainActivity) activity).pushFragment(fragment);
            } else {
                ((SellActivity) activity).pushFragment(fragment);
            }
        });

        videoRecycler.setAdapter(videoGalleryAdapter);

        videoIndicatorContainer = v.findViewById(R.id.sell_video_indicator_container);
        videoIndicatorContainer.setOnClickListener(view -> {
            toggleVideoContainer(videoRecyclerContainer, videoIndicator);
        });
    }

    /**
     * Shows the empty-state description again after a deletion, whatever the number of videos
     * left.
     */
    @Override
    public void videoDeleted(int mItem) {
        setVideoDescriptionVisibility(View.VISIBLE);
    }

    /**
     * Hiding the description lets the recycler wrap its content; showing it gives the recycler the
     * fixed recycler_video_height dimension.
     */
    private void setVideoDescriptionVisibility(int visibility) {
        if (videoRecycler == null || videoDescription == null) return;

        setVideoRecyclerLayoutHeight(visibility == View.GONE ?
                ViewGroup.LayoutParams.WRAP_CONTENT : VelveTorApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.recycler_video_height));

        videoDescription.setVisibility(visibility);
    }

    private void setVideoRecyclerLayoutHeight(int height) {
        ViewGroup.LayoutParams lp = videoRecycler.getLayoutParams();
        lp.height = height;
        videoRecycler.setLayoutParams(lp);
    }

    /**
     * Enables CHANGING transitions on the container, its parent and its grandparent, so the height
     * change animates in every enclosing layout before the toggle.
     */
    private void toggleVideoContainer(ViewGroup videoRecyclerContainer, AppCompatImageView videoIndicator) {
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        videoRecyclerContainer.setLayoutTransition(layoutTransition);

        ViewGroup parent = (ViewGroup) videoRecyclerContainer.getParent();
        parent.setLayoutTransition(layoutTransition);

        ViewGroup grandparent = (ViewGroup) parent.getParent();
        grandparent.setLayoutTransition(layoutTransition);

        setVideoContainerLayoutHeight(videoRecyclerContainer, null);
    }

    /**
     * A null height toggles the container: 0 becomes WRAP_CONTENT and anything else becomes 0. The
     * arrow rotates to 270 when opening and to 90 when closing, based on the old height.
     */
    private void setVideoContainerLayoutHeight(ViewGroup videoRecyclerContainer, Integer height) {
        ViewGroup.LayoutParams lp = videoRecyclerContainer.getLayoutParams();
        int currentHeight = lp.height;

        if (height == null) {
            lp.height = currentHeight == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        } else {
            lp.height = height;
        }

        videoIndicator.animate()
                .rotation(currentHeight == 0 ? 270f : 90f)
                .start();

        videoRecyclerContainer.setLayoutParams(lp);
    }

    private void handleVideoLayoutLoader(boolean isLoading) {
        if (!isLoading) {
            videoBlackLoader.setVisibility(View.GONE);
            videoRecycler.setVisibility(View.VISIBLE);
        } else {
            videoBlackLoader.setVisibility(View.VISIBLE);
            videoRecycler.setVisibility(View.GONE);
        }
    }


    /**
     * The first video to report ready hides the loader for the whole list.
     */
    @Override
    public void onVideoReady(int position) {
        handleVideoLayoutLoader(false);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Nothing happens when no view has focus.
        if (inputMethodManager != null && getActivity().getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void haveToHideKeyboard() {
        hideKeyboard();
    }

    /**
     * Called by the location autocomplete when no location can be found.
     */
    @Override
    public void onFailedLocation() {
        Toast.makeText(getActivity(), getString(R.string.impossible_location), Toast.LENGTH_SHORT).show();
    }

    /**
     * A private user has 6 free slots. For example, adCounter 4 gives 2 left and the small
     * counter; adCounter 7 gives -1, shown as 0 on the large view, and tapping that view opens the
     * credits purchase.
     */
    public void bindSlotsAvailable(User user) {
        int availableSlotsRemainingInt = 6 - (int) user.adCounter;
        setSlotViewFixed(availableSlotsRemainingInt <= 0);

        if (availableSlotsRemainingInt <= 0) {
            mStillProductsFixed.setText(
                    getResources().getString(
                            R.string.adsStillPublish,
                            availableSlotsRemainingInt < 0 ? 0 : availableSlotsRemainingInt
                    ));
            Drawable addIcon = ResourcesCompat.getDrawable(
                    VelveTorApplication.getAppContext().getResources(),
                    R.drawable.ic_add_circle_black_24dp,
                    VelveTorApplication.getAppContext().getTheme());
            mStillProductsFixed.setCompoundDrawablesWithIntrinsicBounds(addIcon, null, null, null);
            mSlotFixed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreditsFragment.newInstance(true)
                            .show(getChildFragmentManager(), CreditsFragment.class.getName());
                }
            });
        }

        mStillProductsMobile.setText(getResources().getString(
                R.string.adsStillPublish,
                availableSlotsRemainingInt < 0 ? 0 : availableSlotsRemainingInt
        ));
    }

    /**
     * Uses the device locale's currency when it is in the supported list, otherwise EUR. Only the
     * first branch sets the price field's locale. The value is copied into the baseline so the
     * automatic default does not count as an edit.
     */
    private void bindCurrency() {
        String defaultCurrencyCode = XTCurrency.localeCurrencyCode();
        if (defaultCurrencyCode != null && XTCurrency.getCurrencies().contains(XTCurrency.fromDef(defaultCurrencyCode))) {
            xt_Currency = XTCurrency.fromDef(defaultCurrencyCode);
            mPrice.setPriceLocale(xt_Currency.toString());
        } else {
            xt_Currency = XTCurrency.fromDef(XTCurrency.EUR.toString());
        }
        initialXTAd.currency = xt_Currency;
        mCurrency.setText(xt_Currency.toString());
    }

    private void setSlotViewFixed(boolean fixed) {
        if (fixed) {
            mSlotFixed.setVisibility(View.VISIBLE);
            mSlotMobile.setVisibility(View.GONE);
        } else {
            mSlotFixed.setVisibility(View.GONE);
            mSlotMobile.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Red means below the threshold, accent means at or above it. Stores compare against minValue
     * and private users against maxValue. For example, with the description call's (40, 20), a
     * 30-character description shows red for a store and accent for a private user.
     */
    private void setTextValidationColor(final AppCompatTextView textValue,
                                        final AppCompatTextView textMaxValue,
                                        final AppCompatEditText editText,
                                        final short minValue,
                                        final short maxValue) {

        if (isStore) {
            textMaxValue.setTextColor(editText.length() < minValue ? requireContext().getResources().getColor(R.color.velvetorRed) : requireContext().getResources().getColor(R.color.colorAccent));
            textValue.setTextColor(editText.length() < minValue ? requireContext().getResources().getColor(R.color.velvetorRed) : requireContext().getResources().getColor(R.color.colorAccent));
        } else {
            textMaxValue.setTextColor(editText.length() < maxValue ? requireContext().getResources().getColor(R.color.velvetorRed) : requireContext().getResources().getColor(R.color.colorAccent));
            textValue.setTextColor(editText.length() < maxValue ? requireContext().getResources().getColor(R.color.velvetorRed) : requireContext().getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Fills the form from a listing. It is used for restored drafts, listings loaded for editing,
     * and the listing returned by onAdUploaded; a non-zero id switches to update mode.
     */
    private void bindItem(XTAd item) {

        mTitle.setText(item.title);
        titleVal.setText(String.valueOf(mTitle.length()));

        setTextValidationColor(titleVal, titleMaxVal, mTitle, (short) 20, (short) 20);

        mDescription.setText(item.desc);
        descVal.setText(String.valueOf(mDescription.length()));

        setTextValidationColor(descVal, descMaxVal, mDescription, (short) 40, (short) 20);

        // Resolving the schema follows a category change so that the attribute fields match it;
        // the stored attribute values are then attached.
        if (item.category != null) {
            jessHelper.category = item.category;
            mCategory.setText(jessHelper.category.getValue());
            jessHelper.asyncSchemaResolveFlow();
        }
        if (item.getAttributes() != null) {
            jessHelper.jessUIAttributesInstance = item.getAttributes();
        }

        xt_Currency = item.currency;
        mCurrency.setText((xt_Currency == null) ? "" : xt_Currency.getValue());

        // Products with a stored condition become condition 0 or 1 from its boolean. Every other
        // case gets condition 1, which is used and hidden for services.
        if (item.type == AdType.PRODUCT && item.condition != null) {

            if(item.condition.getBoolean()){
                condition = new XTCondition(0, getResources().getString(R.string.new_str));
            } else {
                condition = new XTCondition(1, getResources().getString(R.string.used_str));
            }
        } else {
            condition = new XTCondition(1, getResources().getString(R.string.used_str));
        }

        mCondition.setText(condition.getValue());


        if (item.latitude != null && item.longitude != null) {
            Location location = new Location((String) null);
            location.setLatitude(item.latitude);
            location.setLongitude(item.longitude);
            mLocation.getAutocompleteLocation().setLocation(location);
        }

        mRentSwitch.setChecked(item.isRentEnabled());
        mBarterSwitch.setChecked(item.isBarterEnabled());

        // Products take the listing's delivery methods, replacing any default set earlier;
        // services hide the row.
        if (item.type == AdType.PRODUCT) {
            deliveryMethods = item.getJoinAdDeliveryMethods();
            setDeliveryMethodsText();
        } else {
            mDeliveryMethodsContainer.setVisibility(View.GONE);
        }

        mFixedPriceSwitch.setChecked(item.hasFixedPrice() ? true : false);

        if (item.currency != null) {
            mPrice.setPriceLocale(item.currency.toString());
        }
        mPrice.setValueWithDoubleDecimal(item.getRawPrice());
        if (item.type != null) {
            mAdType = item.type;
            mAdTypeView.setText(item.type.getValue());
        }
        // A saved listing locks its fixed fields. An unsaved draft shows the small slot counter,
        // which bindSlotsAvailable may swap for the large one.
        if (item.getId() != 0) {
            setUpdateMode(item);
        } else {
            mSlotMobile.setVisibility(View.VISIBLE);
        }

        // Premium fields are filled only for store accounts. getDiscountPercentageOrFullPrice also
        // sets the discount fields and icons.
        if (User.AccountType.STORE.toInt() == Integer.parseInt(Client.getInstance().getUserType())) {

            mPremiumMultipleSwitch.setChecked(item.multiple_quantity == 1);
            mPremiumEvidenceSwitch.setChecked(item.highligthed == 1);
            mPremiumDiscountOrFullPrice.setText(getDiscountPercentageOrFullPrice(item));

            if (item.date_expiry != null) {
                premiumExpirationDate = item.date_expiry;
                mPremiumDurationText.setText(FormatUtils.getInstance().prettyStringFromDateWithTimeZone(item.getDateExpiry()));
            }
        }


        // The listing's image URLs are added as one gallery item; the other gallery images come
        // from AdGalleryImageViewModel.
        if (item.imageUrls != null) {
            XTImageGallery items = new XTImageGallery(item.imageUrls);
            mGalleryAdapter.addItem(items);
        }
        mGalleryAdapter.setAddClickable();

        if(isStore) {

            // Captured only the first time, so binding the uploaded listing later keeps the
            // original list for the video diff.
            if (initialVideos == null) {
                initialVideos = item.getVideos();
            }

            if (initialVideos.size() > 0) {

                // Opens the collapsed video list for drafts and clones; in update mode the list
                // stays as it is.
                if (!isUpdateMode)
                    videoIndicatorContainer.performClick();

                // The loader covers the list until a player reports ready through onVideoReady.
                // Pending uploads are appended as placeholder items after the ready videos.
                videoBlackLoader.setVisibility(View.VISIBLE);
                videoRecycler.setVisibility(View.INVISIBLE);
                videoGalleryAdapter.addItems(initialVideos);
                videoGalleryAdapter.setOnVideoItemDeleted(SellFragment.this);
                videoGalleryAdapter.setOnVideoItemReady(SellFragment.this);

                setVideoDescriptionVisibility(View.GONE);

                if (item.getVideoPendingUploads().size() > 0) {
                    for (XTVideoPendingUpload xtVideoPendingUpload : item.getVideoPendingUploads()) {
                        // Adds an item that needs to be uploaded to the recycler view
                        XTVideo it = new XTVideo();
                        it.setPendingVideo(xtVideoPendingUpload);
                        videoGalleryAdapter.addItem(it);
                    }
                }
            } else if (item.getVideoPendingUploads().size() > 0) {

                videoBlackLoader.setVisibility(View.VISIBLE);
                videoRecycler.setVisibility(View.INVISIBLE);
                setVideoDescriptionVisibility(View.GONE);

                for (XTVideoPendingUpload xtVideoPendingUpload : item.getVideoPendingUploads()) {
                    // Adds an item that needs to be uploaded to the recycler view
                    XTVideo it = new XTVideo();
                    it.setPendingVideo(xtVideoPendingUpload);
                    videoGalleryAdapter.addItem(it);
                    videoGalleryAdapter.setOnVideoItemReady(SellFragment.this);
                }
            } else {
                setVideoDescriptionVisibility(View.VISIBLE);
                handleVideoLayoutLoader(false);
            }

            videoGalleryAdapter.setAddClickable();
        }
    }

    
    /**
     * Private product: barter only, rent cleared. Private service: both shown. Store product:
     * neither, both cleared. Store service: rent only, barter cleared.
     */
    private void hideOrShowRentAndBarter(boolean isStore){

        if (!isStore) {
            if (getAdType() == AdType.PRODUCT) {
                mBarterSwitchContainer.setVisibility(View.VISIBLE);
                mRentSwitchContainer.setVisibility(View.GONE);
                mRentSwitch.setChecked(false);
            } else {
                mBarterSwitchContainer.setVisibility(View.VISIBLE);
                mRentSwitchContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (getAdType() == AdType.PRODUCT) {
                mBarterSwitchContainer.setVisibility(View.GONE);
                mBarterSwitch.setChecked(false);
                mRentSwitchContainer.setVisibility(View.GONE);
                mRentSwitch.setChecked(false);
            } else {
                mBarterSwitchContainer.setVisibility(View.GONE);
                mBarterSwitch.setChecked(false);
                mRentSwitchContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs a non-empty list and the text view; otherwise the label keeps its previous text.
     */
    private void setDeliveryMethodsText() {
        if (deliveryMethods != null && deliveryMethodsText != null && deliveryMethods.size() != 0) {
            deliveryMethodsText.setText(getNameFromDeliveryMethods());
        }
    }

    /**
     * Two or more methods show the "multiple" string; exactly one shows its name. The list must
     * not be empty.
     */
    private String getNameFromDeliveryMethods() {
        if (deliveryMethods.size() > 1) {
            return VelveTorApplication.getAppContext().getString(R.string.multiple_string);
        }
        return deliveryMethods.get(0).getDeliveryMethod().name;
    }

    /**
     * Locks the fields that cannot change on an existing listing. Description, category, location,
     * delivery methods, the highlight switch and the discount stay editable.
     */
    private void setUpdateMode(final XTAd ad) {
        isUpdateMode = true;
        mSlotMobile.setVisibility(View.GONE);
        mSlotFixed.setVisibility(View.GONE);
        mAdTypeViewContainer.setEnabled(false);
        mAdTypeView.setEnabled(false);
        mAdTypeView.setTextColor(VelveTorApplication.getAppContext().getResources().getColor(R.color.velvetorGrey));
        sellTitleProgressContainer.setVisibility(View.INVISIBLE);
        mTitle.setEnabled(false);
        mTitle.setTextColor(getContext().getResources().getColor(R.color.velvetorGrey));
        buttonSell.setText(getString(R.string.update));
        mConditionContainer.setEnabled(false);
        mRentSwitch.setEnabled(false);
        mBarterSwitch.setEnabled(false);
        mFixedPriceSwitch.setEnabled(false);
        mCurrencyContainer.setEnabled(false);
        mPrice.setEnabled(false);
        mPremiumMultipleSwitch.setEnabled(false);
        mPremiumDuration.setEnabled(false);
        mPremiumDurationText.setTextColor(getContext().getResources().getColor(R.color.velvetorGrey));
    }

    /**
     * Checks run in a fixed order and the first failure shows a toast and returns false. The last
     * check can also move the discount expiry, so buildAd must run after this method, as publishAd
     * does.
     */
    private boolean checkRequiredFields() {

        if (deliveryMethods == null || deliveryMethods.size() == 0) {
            Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            return false;
        }

        // At least one gallery item is required; createAd sends the first one with the listing.
        if (mGalleryAdapter.getItems().size() < 1) {
            Toast.makeText(getActivity(), getString(R.string.validate_image), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The 20-character title minimum applies to both account types and is skipped in update
        // mode, where the title is locked.
        if (!isUpdateMode) {
            if (isStore) {
                if (mTitle.length() < 20) {
                    Toast.makeText(getActivity(), getString(R.string.insert_title), Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                if (mTitle.length() < 20) {
                    Toast.makeText(getActivity(), getString(R.string.insert_title), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        if (isStore) {
            if (mDescription.length() < 40) {
                Toast.makeText(getActivity(), getString(R.string.insert_description), Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            if (mDescription.length() < 20) {
                Toast.makeText(getActivity(), getString(R.string.insert_description), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (jessHelper.category == null) {
            Toast.makeText(getActivity(), getString(R.string.insert_category), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mAdType != null) {
            if (mAdType == AdType.PRODUCT) {
                if (condition == null) {
                    Toast.makeText(getActivity(), getString(R.string.insert_condition), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        if ((!isStore && mLocation.getAutocompleteLocation().getLocation() == null)) {
            Toast.makeText(getActivity(), getString(R.string.insert_location), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (xt_Currency == null) {
            Toast.makeText(getActivity(), getString(R.string.insert_currency), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The formatted price is compared with "0,00" and "0.00", so a zero fixed price is caught
        // with either decimal separator.
        if (mFixedPriceSwitch.isChecked() && (mPrice.getPrice().equals("0,00") || mPrice.getPrice().equals("0.00"))) {
            Toast.makeText(getActivity(), getString(R.string.insert_price_for_fixed_price_feature), Toast.LENGTH_SHORT).show();
            return false;
        }

        // A full price and a percentage are mutually exclusive; the wizard already keeps them
        // apart.
        if (premiumFullPrice != null && premiumDiscountPercentage > -1) {
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (premiumFullPrice != null && (premiumFullPrice.getRawValue() == 0)) {
            Toast.makeText(getActivity(), getString(R.string.insert_price_for_fixed_price_feature), Toast.LENGTH_SHORT).show();
            return false;
        }

        // A full price must be at least the selling price, e.g. a full price of 40 against a price
        // of 50 is rejected.
        if (premiumFullPrice != null && (premiumFullPrice.getRawValue() < mPrice.getRawValue())) {
            Toast.makeText(getActivity(), getString(R.string.fullprice_smaller_than_price_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        // -1 (no discount) passes; 0 and anything above MAX_PERCENTAGE are rejected.
        if (premiumDiscountPercentage == 0 || premiumDiscountPercentage > MAX_PERCENTAGE) {
            Toast.makeText(getActivity(), getString(R.string.discount_percentage_illegal_value_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mPrice.getRawValue() == 0 && premiumDiscountPercentage > 0) {
            Toast.makeText(getActivity(), getString(R.string.discount_percentage_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        // check if there's a significant difference between the price and the discounted price
        if (premiumDiscountPercentage > 0 && premiumDiscountPercentage <= MAX_PERCENTAGE) {
            // Rejects discounts that leave less than 0.01 of difference, e.g. a price of 0.01 at
            // 10% gives 0.01 - 0.001 = 0.009.
            if ((mPrice.getValue() - ((mPrice.getValue() * premiumDiscountPercentage) / 100.0)) < 0.01) {
                Toast.makeText(getActivity(), getString(R.string.discount_percentage_not_significant_value), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Midnight today, so an expiry earlier today still passes.
        Calendar dateToCheck = new GregorianCalendar();
        dateToCheck.set(Calendar.HOUR_OF_DAY, 0);
        dateToCheck.set(Calendar.MINUTE, 0);
        dateToCheck.set(Calendar.SECOND, 0);
        dateToCheck.set(Calendar.MILLISECOND, 0);
        // A past expiry is accepted only when it equals the loaded listing's expiry after
        // time-zone conversion, i.e. when the user left it unchanged.
        if (initialXtAdToUpdate == null || initialXtAdToUpdate.discountPercentageDateExpiry == null || !FormatUtils.getInstance().timezoneFromDate(initialXtAdToUpdate.discountPercentageDateExpiry).equals(premiumDiscountPercentageDateExpiry)) {
            if (premiumDiscountPercentageDateExpiry != null && premiumDiscountPercentageDateExpiry.before(dateToCheck.getTime())) {
                Toast.makeText(getActivity(), getString(R.string.discount_percentage_date_expiry_error), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Only the day-of-month fields are compared. When they match, the discount expiry is
        // capped to the listing's end time, e.g. a discount ending at 18:00 on the 15th and a
        // listing ending at 10:00 on the 15th pass, and the discount then ends at 10:00.
        if (premiumExpirationDate != null && premiumDiscountPercentageDateExpiry != null && premiumDiscountPercentageDateExpiry.after(premiumExpirationDate)) {
            // both dates have to be on the same day
            GregorianCalendar gcDiscount = new GregorianCalendar();
            gcDiscount.setTime(premiumDiscountPercentageDateExpiry);

            GregorianCalendar gcPremium = new GregorianCalendar();
            gcPremium.setTime(premiumExpirationDate);

            if (gcDiscount.get(Calendar.DAY_OF_MONTH) != gcPremium.get(Calendar.DAY_OF_MONTH)) {
                Toast.makeText(getActivity(), getString(R.string.discount_percentage_date_expiry_error), Toast.LENGTH_SHORT).show();
                return false;
            }
            premiumDiscountPercentageDateExpiry = premiumExpirationDate;
        }

        return true;
    }

    /**
     * Builds the listing only after validation, so the expiry cap from checkRequiredFields is
     * included. Id 0 goes through UploadService, any other id through the direct update.
     */
    private void publishAd(boolean isSlotSubtracted) {

        if (checkRequiredFields()) {
            XTAd ad = buildAd();
            try {
                if (mIdAd == 0)
                    createAd(ad, isSlotSubtracted);
                else
                    updateAd(ad);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A content URI is first converted to a file path, then the file is compressed with the value
     * 2000 and inserted into MediaStore. Each call therefore adds a new image to the device's
     * image collection; null is returned when the insert fails.
     */
    private Uri compressImage(Uri imageUri) {

        if (imageUri.toString().startsWith("content")) {
            imageUri = Uri.parse(VideoUtils.getVideoPathFromContentUri(imageUri));
        }

        Bitmap bitmap = new ImageCompressor().compress(new File(imageUri.getPath()), 2000);
        String pathToUri = MediaStore.Images.Media.insertImage(VelveTorApplication.getAppContext().getContentResolver(), bitmap, imageUri.getLastPathSegment(), null);
        if (pathToUri == null)
            return null;

        return Uri.parse(pathToUri);
    }

    /**
     * Only the first gallery image is sent with the creation request; __imgs_count carries the
     * total, and the remaining images are uploaded by uploadGalleryImages after onAdUploaded.
     * Tags, delivery codes and store videos are added as JSON extras. The loader stays up until
     * onAdUploaded or onFailure.
     */
    private void createAd(final XTAd ad, boolean slot) throws IOException {
        List<XTImageGallery> galleryImages = mGalleryAdapter.getItems();
        Intent intent = new Intent(getActivity(), UploadService.class);
        String adPayload = ad.toJSON().toString();

        Uri cameraFileUri = compressImage(galleryImages.get(0).path);
        if (cameraFileUri == null) {
            Toast.makeText(VelveTorApplication.getAppContext(),
                    R.string.error_image_validation, Toast.LENGTH_LONG).show();
            return;
        }

        intent.putExtra("__request", UploadService.SERVICE_CREATE_AD);
        intent.putExtra("__ad", adPayload);
        intent.putExtra("__img_uri", cameraFileUri);
        intent.putExtra("__imgs_count", galleryImages.size());

        if (slot) {
            intent.putExtra("__buy_slot", true);
        }
        mPayload = adPayload;

        List<XTTag> tagList = createTagsList();
        JSONArray arr = new JSONArray();
        for (XTTag tag: tagList) {
            JSONObject jsonObj = tag.toJSON();
            arr.put(jsonObj);
        }
        intent.putExtra("__tags_already_in_db", arr.toString());

        if (ad.type == AdType.PRODUCT) {
            List<String> deliveryMethods = new ArrayList<>();
            // Records the selection in Crashlytics before it is converted to codes.
            FirebaseCrashlytics.getInstance().setCustomKey("DM before converting to string list", this.deliveryMethods.toString());
            for (JoinAdDeliveryMethod joinAdDeliveryMethod : this.deliveryMethods) {
                deliveryMethods.add(joinAdDeliveryMethod.getDeliveryMethodCode());
            }
            List<String> deliveryMethodsCodesToAdd = new ArrayList<>(deliveryMethods);
            // For example, current [A, B] and old [B, C] give [A] to add and [C] to remove. New
            // listings have no old list, so only the add list is sent.
            if (oldDeliveryMethods != null && oldDeliveryMethods.size() > 0) {
                List<String> deliveryMethodsCodesToRemove = new ArrayList<>();
                for (JoinAdDeliveryMethod joinAdDeliveryMethod : oldDeliveryMethods) {
                    deliveryMethodsCodesToRemove.add(joinAdDeliveryMethod.getDeliveryMethodCode());
                }
                deliveryMethodsCodesToAdd.removeAll(deliveryMethodsCodesToRemove);
                // The removal list is copied before removeAll.
                deliveryMethodsCodesToRemove = new ArrayList<>(deliveryMethodsCodesToRemove);
                deliveryMethodsCodesToRemove.removeAll(deliveryMethods);
                intent.putExtra("__delivery_methods_codes_to_remove", new Gson().toJson(deliveryMethodsCodesToRemove));
            }
            intent.putExtra("__delivery_methods_codes_to_add", new Gson().toJson(deliveryMethodsCodesToAdd));
        }

        // Videos still waiting for upload are left out; the initial list is sent so the service
        // can diff against it.
        if (isStore) {
            List<XTVideo> videos = videoGalleryAdapter.getItems();
            JSONArray videosToAdd = new JSONArray();
            for (XTVideo xtVideo : videos) {
                if (!xtVideo.isPendingUploadVideo())
                    videosToAdd.put(xtVideo.toJSON());
            }

            JSONArray oldVideos = new JSONArray();
            if (initialVideos != null) {
                for (XTVideo xtVideo : initialVideos) {
                    oldVideos.put(xtVideo.toJSON());
                }
            }

            intent.putExtra("__current_video", videosToAdd.toString());
            intent.putExtra("__initial_video", oldVideos.toString());
        }

        // Started through the last displayed activity, so the service can still be started while
        // this fragment is detached.
        Client.getInstance().getLastActivityDisplayed().startService(intent);
        showLoadingView(BaseActivity.LoadingCaller.SAVE_AD);
    }

    /**
     * Same diff as in createAd, but the removal side is returned as the old join objects, the
     * first match per code, because the updater needs their ids. The add side is returned as JSON
     * codes.
     */
    private Pair<String, List<JoinAdDeliveryMethod>> makeDeliveryMethodsJsonForAd() {
        List<JoinAdDeliveryMethod> deliveryMethodsToRemove = new ArrayList<>();
        List<String> deliveryMethods = new ArrayList<>();
        FirebaseCrashlytics.getInstance().setCustomKey("DM before converting to string list", this.deliveryMethods.toString());
        for (JoinAdDeliveryMethod joinAdDeliveryMethod : this.deliveryMethods) {
            deliveryMethods.add(joinAdDeliveryMethod.getDeliveryMethodCode());
        }
        List<String> deliveryMethodsCodesToAdd = new ArrayList<>(deliveryMethods);
        if (oldDeliveryMethods != null && oldDeliveryMethods.size() > 0) {
            List<String> deliveryMethodsCodesToRemove = new ArrayList<>();
            for (JoinAdDeliveryMethod joinAdDeliveryMethod : oldDeliveryMethods) {
                deliveryMethodsCodesToRemove.add(joinAdDeliveryMethod.getDeliveryMethodCode());
            }
            deliveryMethodsCodesToAdd.removeAll(deliveryMethodsCodesToRemove);
            deliveryMethodsCodesToRemove = new ArrayList<>(deliveryMethodsCodesToRemove);
            deliveryMethodsCodesToRemove.removeAll(deliveryMethods);

            for (String deliveryMethodCodeToRemove : deliveryMethodsCodesToRemove) {
                for (JoinAdDeliveryMethod oldJoinAdDeliveryMethod : oldDeliveryMethods) {
                    if (deliveryMethodCodeToRemove.equals(oldJoinAdDeliveryMethod.getDeliveryMethodCode())) {
                        deliveryMethodsToRemove.add(oldJoinAdDeliveryMethod);
                        break;
                    }
                }
            }
        }

        String withCodesToAdd = new Gson().toJson(deliveryMethodsCodesToAdd);

        return new Pair<>(withCodesToAdd, deliveryMethodsToRemove);
    }

    /**
     * Assumes the last displayed activity is a BaseActivity. The caller value is passed to
     * stopLoading by hideLoadingView to identify which operation's loader to end.
     */
    protected void showLoadingView(BaseActivity.LoadingCaller caller) {
        Activity activity = Client.getInstance().getLastActivityDisplayed();
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.startLoading(getLifecycle(), caller);
    }

    protected void hideLoadingView(BaseActivity.LoadingCaller caller) {
        Activity activity = Client.getInstance().getLastActivityDisplayed();
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.stopLoading(getLifecycle(), caller);
    }

    /**
     * Counts all NONE images first so every request carries the same total, then marks each one
     * UPLOADING before starting its service, so a second call does not send it again. The ad id
     * must already be set, which onAdUploaded and edit mode ensure.
     */
    private void uploadGalleryImages() {
        List<XTImageGallery> items = mGalleryAdapter.getItems();
        int counter = 0;

        for (XTImageGallery item : items) {
            if (item.state == XTImageGallery.State.NONE) {
                ++counter;
            }
        }

        for (XTImageGallery item : items) {
            if (item.state == XTImageGallery.State.NONE) {
                item.state = XTImageGallery.State.UPLOADING;

                // The list index travels with the request and comes back in onImageUploaded for
                // the replacement.
                int index = items.indexOf(item);
                Intent intent = new Intent(Client.getInstance().getLastActivityDisplayed(), UploadService.class);
                intent.putExtra("__request", UploadService.SERVICE_CREATE_GALLERY);
                intent.putExtra("__index", index);
                intent.putExtra("__img_uri", compressImage(item.path));
                intent.putExtra("__ad", mIdAd);
                intent.putExtra("__imgs_count", counter);

                mGalleryAdapter.notifyItemChanged(index);

                Client.getInstance().getLastActivityDisplayed().startService(intent);
            }
        }
    }

    /**
     * After the server accepts the update, this method uploads new images, syncs delivery methods,
     * store videos and tags, notifies subscribers, and then leaves the screen. The sub-requests
     * are only started, not awaited.
     */
    private void updateAd(final XTAd xtAd) throws IOException {
        showLoadingView(BaseActivity.LoadingCaller.SAVE_AD);
        Client.getInstance().updateAd(xtAd, new NetworkCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                try {
                    uploadGalleryImages();
                    Toast.makeText(getActivity(), getString(R.string.ad_updated), Toast.LENGTH_SHORT).show();

                    // Under SellActivity the activity finishes once the delivery-method, video
                    // and tag steps below have been started.
                    Activity activity = getActivity();
                    {
                        Pair<String, List<JoinAdDeliveryMethod>> deliveryMethodsToAddAndRemoveJson = makeDeliveryMethodsJsonForAd();
                        // The add codes come back as JSON and are parsed into a fixed-size list.
                        List<String> deliveryMethodsToAdd = Arrays.asList(new Gson().fromJson(deliveryMethodsToAddAndRemoveJson.first,String[].class));
                        List<JoinAdDeliveryMethod> deliveryMethodsToRemove = deliveryMethodsToAddAndRemoveJson.second;
                        // A false result posts a system notification naming the listing title,
                        // since the screen may already be gone when it arrives.
                        new DeliveryMethodsUpdater().updateAdWithDeliveryMethods(xtAd, deliveryMethodsToAdd, deliveryMethodsToRemove, e -> {
                            if (!e) {
                                SystemNotificationHelper.INSTANCE.showSimpleNotification(
                                        VelveTorApplication.getAppContext().getResources().getString(R.string.ad_creation_missing_dm_notification_title),
                                        VelveTorApplication.getAppContext().getResources().getString(R.string.ad_creation_missing_dm_notification_body, xtAd.title));
                            }
                            return null;
                        });
                    }
                    if (isStore) {
                        XTVideoManager videoManager = new XTVideoManager();
                        ArrayList<XTVideo> xtVideos = new ArrayList<>();

                        for (XTVideo xtVideo : videoGalleryAdapter.getItems()) {
                            if (!xtVideo.isPendingUploadVideo())
                                xtVideos.add(xtVideo);
                        }

                        videoManager.updateAdVideos(xtAd.getId(), xtVideos, initialVideos);
                    }

                    List<XTTag> tagList = createTagsList();
                    if (tagList.size() > 0) {
                        for (final XTTag tag : tagList) {

                            // TO_INSERT links an existing tag by id when the chip came from a
                            // suggestion, otherwise it creates one from the text. TO_REMOVE
                            // unlinks by id. PRESENT only refreshes subscribers. Each completion,
                            // success or failure, pushes the tag list to subscribers.
                            switch (tag.action) {

                                case TO_INSERT:

                                    if (tag.id != 0) {
                                        Client.getInstance().addTagByIdAd(xtAd.getId().longValue(), tag.id, new NetworkCallback<XTTag>() {
                                            @Override
                                            public void onSuccess(XTTag result) {
                                                updateTags(tagList);
                                            }

                                            @Override
                                            public void onFailure(NetworkError err) {
                                                updateTags(tagList);
                                            }
                                        });
                                    } else {
                                        Client.getInstance().addTagByIdAd(xtAd.getId().longValue(), tag.value, new NetworkCallback<XTTag>() {
                                            @Override
                                            public void onSuccess(XTTag result) {
                                                updateTags(tagList);
                                            }

                                            @Override
                                            public void onFailure(NetworkError err) {
                                                updateTags(tagList);
                                            }
                                        });
                                    }

                                    break;
                                case TO_REMOVE:
                                    Client.getInstance().removeTagFromIdAd(xtAd.getId(), tag.id, new NetworkCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            updateTags(tagList);
                                        }

                                        @Override
                                        public void onFailure(NetworkError err) {
                                            updateTags(tagList);
                                        }
                                    });
                                    break;

                                default:
                                    updateTags(tagList);
                            }
                        }
                    }


                    AdDetailUpdater.getInstance().updateSubscribersWithAd(null, xtAd);
                    hideLoadingView(BaseActivity.LoadingCaller.SAVE_AD);
                    // Under SellActivity the activity finishes; elsewhere the parent's child stack
                    // is popped. When detached these calls throw IllegalStateException, which sets
                    // the flag onResume acts on.
                    if (activity instanceof SellActivity) {
                        requireActivity().finish();
                        return;
                    }
                    getParentFragment().getChildFragmentManager().popBackStackImmediate();


                } catch (IllegalStateException ise) {
                    //fragment not visible
                    hasUpdateSuccessException = true;
                }
            }

            @Override
            public void onFailure(NetworkError err) {
                // The loader is hidden in a try block; if the fragment is detached, onResume hides
                // it later.
                Toast.makeText(getActivity(), Client.matchError(getActivity(), err), Toast.LENGTH_SHORT).show();
                try {
                    hideLoadingView(BaseActivity.LoadingCaller.SAVE_AD);
                } catch (IllegalStateException ise) {
                    hasUpdateFailedException = true;
                }
            }
        });
    }

    /**
     * Subscribers receive every tag not marked TO_REMOVE.
     */
    private void updateTags(List<XTTag> tagList) {
        List<XTTag> tagsPresent = new ArrayList<>();
        for (XTTag tag : tagList) {
            if (tag.action != XTTag.TagAction.TO_REMOVE) {
                tagsPresent.add(tag);
            }
        }

        AdDetailUpdater.getInstance().updateSubscribersTags(tagsPresent);
    }

    /**
     * Reads the current view state into a new listing. For service listings it also hides the
     * condition and delivery rows, so every call changes visibility as well.
     */
    private XTAd buildAd() {
        XTAd ad = new XTAd(mIdAd);
        // Uppercases the first character, e.g. "red bike" becomes "Red bike". An empty title
        // leaves the field unset.
        if (mTitle.getText().length() > 0) {
            ad.title = Character.isLowerCase(mTitle.getText().charAt(0)) ?
                    mTitle.getText().toString().substring(0, 1).toUpperCase() + mTitle.getText().toString().substring(1) :
                    mTitle.getText().toString();
        }

        if (mDescription.getText().length() > 0) {
            ad.desc = Character.isLowerCase(mDescription.getText().charAt(0)) ?
                    mDescription.getText().toString().substring(0, 1).toUpperCase() + mDescription.getText().toString().substring(1) :
                    mDescription.getText().toString();
        }

        ad.category = jessHelper.category;
        ad.currency = xt_Currency;
        if (mAdType != null) {
            ad.type = mAdType;
        }

        // Store listings carry no coordinates or place text.
        if (!isStore) {
            Location location = mLocation.getAutocompleteLocation().getLocation();
            ad.latitude = location == null ? null : location.getLatitude();
            ad.longitude = location == null ? null : location.getLongitude();
            ad.position_description = mLocation.getText().toString();
        }

        // A zero price is sent as null.
        ad.setPrice(mPrice.getRawValue() == 0 ? null : mPrice.getValue());

        // positionType is set only for user type "1": 2 for "my position", 1 otherwise.
        if ("1".equals(Client.getInstance().getUserType())) {
            if (positionFromMyPosition) {
                ad.positionType = 2;
            } else {
                ad.positionType = 1;
            }
        }

        if (ad.type == AdType.PRODUCT)
            ad.condition = condition;
        else
            mConditionMainContainer.setVisibility(View.GONE);

        ad.barter = mBarterSwitch.isChecked() ? 1 : 0;
        ad.rent = mRentSwitch.isChecked() ? 1 : 0;

        if (ad.type == AdType.PRODUCT) {
            ad.setDeliveryMethods(deliveryMethods);
        } else {
            mDeliveryMethodsContainer.setVisibility(View.GONE);
        }

        ad.fixed_price = mFixedPriceSwitch.isChecked() ? 1 : 0;
        ad.multiple_quantity = mPremiumMultipleSwitch.isChecked() ? 1 : 0;

        // A positive percentage wins, with its optional expiry; otherwise a positive full price is
        // sent.
        if (premiumDiscountPercentage > 0) {
            ad.discountPercentage = premiumDiscountPercentage;
            if (premiumDiscountPercentageDateExpiry != null)
                ad.discountPercentageDateExpiry = premiumDiscountPercentageDateExpiry;
        } else if (premiumFullPrice != null && premiumFullPrice.getRawValue() > 0) {
            ad.setFullPrice(premiumFullPrice.getValue());
        }

        ad.highligthed = mPremiumEvidenceSwitch.isChecked() ? 1 : 0;

        if (premiumExpirationDate != null)
            ad.date_expiry = premiumExpirationDate;

        if (jessHelper.jessUIAttributesInstance != null && jessHelper.jessUIAttributesInstance.getObj() != null) {
            ad.setAttributes(jessHelper.jessUIAttributesInstance);
        }

        ad.user = mUser;
        return ad;
    }

    /**
     * Saves the current listing JSON, the gallery set and, when the video list is not empty, each
     * video as JSON, all under keys suffixed with the user id. The listing end date is stored in
     * UTC. apply writes in the background.
     */
    protected void saveDraftAd() {
        XTAd ad = buildAd();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = preferences.edit();

        if (ad.date_expiry != null) {
            ad.date_expiry = FormatUtils.getInstance().getUTCDate(ad.date_expiry);
        }

        edit.putString("__tmp_ad" + UID_KEY, ad.toJSON().toString());
        edit.putStringSet("__tmp_ad_images" + UID_KEY, getGallerySet());
        if (!videoGalleryAdapter.isEmpty()) {
            Set<String> videos = new HashSet<>();
            for (XTVideo video : videoGalleryAdapter.getItems()) {
                videos.add(video.toJSON().toString());
            }
            edit.putStringSet("__tmp_ad_videos" + UID_KEY, videos);
        }
        edit.apply();

        Toast.makeText(getContext(), getString(R.string.draft_saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Local images are stored by URI string and server images by id. The HashSet drops duplicates
     * and keeps no order.
     */
    private Set<String> getGallerySet() {
        Set<String> uris = new HashSet<>();
        for (XTImageGallery item : mGalleryAdapter.getItems()) {
            uris.add(item.isLocal() ? item.path.toString() : item.getId().toString());
        }

        return uris;
    }

    /**
     * Removes all three draft keys and then empties the form fields.
     */
    private void deleteDraftAd() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = preferences.edit();
        try {
            edit.remove("__tmp_ad" + UID_KEY);
            edit.remove("__tmp_ad_images" + UID_KEY);
            edit.remove("__tmp_ad_videos" + UID_KEY);
            edit.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        clearViews();
    }


    /**
     * xt_Currency becomes null, so checkRequiredFields asks for a currency again until one is
     * picked.
     */
    private void clearViews() {
        mGalleryAdapter.clear();
        mTitle.setText("");
        mDescription.setText("");
        jessHelper.category = null;
        mCategory.setText("");
        condition = null;
        mCondition.setText("");
        mLocation.getAutocompleteLocation().clearLocation();
        mLocation.setText("");
        xt_Currency = null;
        mCurrency.setText("");
        mPrice.setText("");
        premiumExpirationDate = null;
        mPremiumDurationText.setText("");
        mPremiumDiscountOrFullPrice.setText("");
    }

    /**
     * Restores gallery and store videos into the form directly, then returns the listing JSON as
     * an XTAd for bindItem, or null when no draft text exists or parsing fails.
     */
    private XTAd restoreAd() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String adPayload = preferences.getString("__tmp_ad" + UID_KEY, null);
        Set<String> imagePayload = preferences.getStringSet("__tmp_ad_images" + UID_KEY, new HashSet<String>());
        Set<String> videos = new HashSet<>();
        if (isStore)
            videos = preferences.getStringSet("__tmp_ad_videos" + UID_KEY, new HashSet<>());

        try {
            if (!imagePayload.isEmpty()) {
                List<XTImageGallery> items = new ArrayList<>(imagePayload.size());
                for (String payload : imagePayload) {
                    // Only entries containing "/" are treated as images. A file path must exist on
                    // disk, while content URIs are kept without that check.
                    if (payload.contains("/")) {
                        Uri uri = Uri.parse(payload);
                        StringBuilder sb = new StringBuilder();
                        for (String segment : uri.getPathSegments()) {
                            sb.append("/").append(segment);
                        }
                        File image = new File(sb.toString());
                        if (image.exists() || "content".equals(uri.getScheme())) {
                            items.add(new XTImageGallery(uri));
                        }
                    }

                }
                mGalleryAdapter.addItems(items);
            }

            // Draft videos become initialVideos, which bindItem then loads into the adapter.
            if (isStore && !videos.isEmpty()) {
                for (String xtVideoPayload : videos) {
                    if (initialVideos == null) {
                        initialVideos = new ArrayList<>();
                    }
                    XTVideo video = new XTVideo(new JSONObject(xtVideoPayload));
                    initialVideos.add(video);
                }
            }

            if (adPayload == null) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(adPayload);
            XTAd ad = new XTAd(jsonObject);

            // Reads the type from the draft without a null check. bindItem later copies the
            // category into the helper and resolves the schema again.
            mAdType = ad.type;
            mAdTypeView.setText(ad.type.getValue());
            if (ad.category != null) {
                jessHelper.asyncSchemaResolveFlow();
            }
            if (ad.getAttributes() != null) {
                jessHelper.jessUIAttributesInstance = ad.getAttributes();
            }

            return ad;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears the draft keys and the per-user tag key after a successful creation.
     */
    private void clearSavedAd() {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove("__tmp_ad" + UID_KEY);
        editor.remove("__tmp_ad_images" + UID_KEY);
        editor.remove("__tmp_ad_videos" + UID_KEY);
        if (preferences.contains(ADTAGS_KEY + UID_KEY))
            editor.remove(ADTAGS_KEY + UID_KEY);
        editor.apply();
    }

    /**
     * "NOT INIT" tells the dialog that nothing is selected yet. Choosing the current category
     * again keeps the attribute values; choosing another one clears them. Categories are fetched
     * for the current type before the dialog is shown.
     */
    private void showCategoryPicker(final AppCompatTextView textView) {
        showLoadingView(BaseActivity.LoadingCaller.SELL_CATEGORIES);
        CategoryDialog dialog = CategoryDialog.newInstance((jessHelper.category == null) ? "NOT INIT" : jessHelper.category.getId());
        dialog.setCallback((PickerDialogInterface<XTCategory>) category -> {
            if (jessHelper.category != null && category.getId().equals(jessHelper.category.getId()))
                return; // If the category selected is the same as the old one, do nothing...
            textView.setText(category.getValue());

            jessHelper.jessUIAttributesInstance = null;
            jessHelper.category = category;
            jessHelper.asyncSchemaResolveFlow();
        });
        if (mAdType != null) {
            EssentialItems.INSTANCE.getAllCategories(mAdType, categories -> {

                if (categories.isEmpty()) {
                    hideLoadingView(BaseActivity.LoadingCaller.SELL_CATEGORIES);
                    Toast.makeText(getContext(), getString(R.string.error_get_categories), Toast.LENGTH_LONG).show();
                } else {
                    hideLoadingView(BaseActivity.LoadingCaller.SELL_CATEGORIES);
                    dialog.show(getChildFragmentManager(), TAG);
                    dialog.setData(categories);
                }
            }, false);
        }
    }

    /**
     * The dialog gets the current type as its initial selection, or "NOT INIT" when there is none.
     */
    private void showAdTypePicker(PickerDialogInterface pickerDialogInterface, FragmentManager fm) {
        PickerDialog pickerDialog = new PickerDialog();

        Bundle args = new Bundle();
        XTCondition defaultCondition = null;
        if (condition != null) {
            defaultCondition = condition;
        }
        args.putString("DIALOG_INIT", mAdType == null ? "NOT INIT" : String.valueOf(mAdType.toInt()));
        pickerDialog.setArguments(args);

        pickerDialog.setCallback(pickerDialogInterface);
        pickerDialog.setData(AdType.getAdTypes());
        pickerDialog.show(fm, null);
    }

    /**
     * The dialog is shown before its data is set, the same order the category and currency pickers
     * use.
     */
    private void showConditionsPicker(final AppCompatTextView textView) {

        XTCondition actualXtCondition = null;
        if (condition != null)
            actualXtCondition = condition;

        ConditionDialog dialog = ConditionDialog.newInstance((actualXtCondition == null) ? "NOT INIT" : actualXtCondition.getId());
        dialog.setCallback((PickerDialogInterface<XTCondition>) condition -> {
            textView.setText(condition.getValue());
            this.condition = condition;
        });

        List<XTCondition> conditions = XTCondition.getConditions(getContext());
        dialog.show(getChildFragmentManager(), TAG);
        dialog.setData(conditions);
    }

    /**
     * A new currency updates the price locale and, when a full price is set, reformats it in the
     * new currency.
     */
    private void showCurrencyPicker(final AppCompatTextView textView) {
        CurrencyDialog dialog = CurrencyDialog.newInstance((xt_Currency == null) ? "NOT INIT" : xt_Currency.getId());
        dialog.setCallback(new PickerDialogInterface<XTCurrency>() {
                               @Override
                               public void onPositiveButton(XTCurrency itemClicked) {
                                   hasCurrencyBeenSet = true;
                                   textView.setText(itemClicked.getValue());
                                   xt_Currency = itemClicked;
                                   mPrice.setPriceLocale(itemClicked.toString());
                                   if (premiumFullPrice != null && premiumFullPrice.getRawValue() > 0) {
                                       // show the full price in the newly selected currency
                                       premiumFullPrice.setPriceLocale(itemClicked.toString());

                                       mPremiumDiscountOrFullPrice.setText(premiumFullPrice.getText().toString());
                                   }
                               }
                           }
        );
        List<XTCurrency> currencies = XTCurrency.getCurrencies();
        dialog.show(getChildFragmentManager(), TAG);
        dialog.setData(currencies);
    }

    /**
     * The creation succeeded: the id is stored first so the remaining image uploads target the new
     * listing. The local main image is dropped because bindItem adds the server copy, and bindItem
     * also switches the form to update mode. The draft is cleared and the showcase dialog opens.
     */
    @Override
    public void onAdUploaded(XTAd ad, boolean allUploaded) {

        mIdAd = ad.getId();
        mGalleryAdapter.removeMainLocalImage();

        bindItem(ad);

        Toast.makeText(getContext(), allUploaded ? R.string.ad_created : R.string.ad_created_wait_other_images,
                Toast.LENGTH_LONG).show();
        uploadGalleryImages();
        hideLoadingView(BaseActivity.LoadingCaller.SAVE_AD);
        clearSavedAd();

        showShowcaseDialog(ad);
    }

    private void showShowcaseDialog(XTAd ad) {
        FragmentManager fm = getChildFragmentManager();
        ShowcaseAdDialogFragment.newInstance(ad, null, true)
                .show(fm, ShowcaseAdDialogFragment.class.getName());
    }

    /**
     * Replaces the placeholder at the reported index with the uploaded image: inserting at the
     * index and removing the old object keeps the list size. An out-of-range index posts one
     * failure notification and ignores every later callback.
     */
    @Override
    public void onImageUploaded(XTImageGallery image, int index) {
        if (isImageGalleryUpload) {
            return;
        }

        List<XTImageGallery> items = mGalleryAdapter.getItems();


        try {
            XTImageGallery toReplace = items.get(index);
            items.add(index, image);
            items.remove(toReplace);
            mGalleryAdapter.notifyItemChanged(index);
        } catch (IndexOutOfBoundsException ex) {
            // show notification
            isImageGalleryUpload = true;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(VelveTorApplication.getAppContext());
            // The id is fixed, so repeated failures replace the same notification.
            Notification notification = new NotificationCompat.Builder(VelveTorApplication.getAppContext(), "com.nordabex.xtribeupload")
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(getString(R.string.sell_XTAd_gallery_notification_title))
                    .setContentText(getString(R.string.sell_XTAd_gallery_notification_failure))
                    .setVibrate(null)
                    .setSound(null)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(UploadService.UPLOAD_GALLERY_NOTIFICATION_ID, notification);
        }

    }

    /**
     * Code 8008 starts the credit purchase flow; 2001 offers to publish again with a slot
     * purchase; -1 shows a generic error. Other codes only hide the loader.
     */
    @Override
    public void onFailure(int code, String message) {

        hideLoadingView(BaseActivity.LoadingCaller.SAVE_AD);

        if (code == 8008) {
            VelveTorStoreHelper storeHelper = new VelveTorStoreHelper(null);
            storeHelper.initiateCreditPurchaseFlow(getChildFragmentManager(), code);
            return;
        } else if (code == 2001) { // NO_SLOT_AVAIABLE
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder
                    .setTitle(R.string.ad_slot_title)
                    .setMessage(R.string.ad_slot_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            publishAd(true);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        if (code == -1) {
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switching type drops the chosen category, shows or hides the product-only rows, resolves the
     * schema again and updates rent and barter.
     */
    public void onAdTypeChanged(AdType adType) {
        jessHelper.category = null;
        mCategory.setText("");
        mAdTypeView.setText(getString(adType.toInt() == AdType.PRODUCT.toInt() ? R.string.product : R.string.service));

        if (adType == AdType.SERVICE) {
            mDeliveryMethodsContainer.setVisibility(View.GONE);
            mConditionMainContainer.setVisibility(View.GONE);
        } else {
            mDeliveryMethodsContainer.setVisibility(View.VISIBLE);
            mConditionMainContainer.setVisibility(View.VISIBLE);
        }

        jessHelper.asyncSchemaResolveFlow();
        hideOrShowRentAndBarter(isStore);
    }

    /*
    Generate a list of tags for the Ad
     */
    private List<XTTag> createTagsList(){

        // Chips are first deduplicated by text, keeping the first. For example, server tags [red,
        // bike] and chips [red, fast, red] give red as PRESENT, fast as TO_INSERT and bike as
        // TO_REMOVE. A new tag takes its id from a suggestion's data when there is one.
        List<XTTag> tagList = new ArrayList<>();
        List<Chip> chipList = nachoTextView.getAllChips();


        //if new tag is duplicate dont't insert it into tags
        List<Chip> finalNewTags = new ArrayList<>();
        if (chipList.size() > 0)
            finalNewTags.add(chipList.get(0));

        for (Chip chip: chipList) {
            boolean isDuplicate = false;
            for (Chip finalTag: finalNewTags){
                if (finalTag.getText().equals(chip.getText()))
                    isDuplicate = true;
            }

            if (!isDuplicate)
                finalNewTags.add(chip);
        }

        for(Chip chip: finalNewTags) {
            boolean match = true;
            for (XTTag xtTag : tags) {
                if (chip.getText().toString().equals(xtTag.value)) {
                    match = false;
                    xtTag.action = XTTag.TagAction.PRESENT;
                    tagList.add(xtTag);
                    break;
                }
            }

            if (match) {
                XTTag tagToAdd = new XTTag(chip.getText().toString());
                if (chip.getData() != null) {
                    tagToAdd.id = ((XTTag) chip.getData()).id;
                }
                tagToAdd.action = XTTag.TagAction.TO_INSERT;
                tagList.add(tagToAdd);
            }

        }

        for(XTTag xtTag: tags) {
            boolean match = true;
            for (Chip chip: finalNewTags) {
                if (xtTag.value.equals(chip.getText().toString()))
                    match = false;
            }
            if (match) {
                xtTag.action = XTTag.TagAction.TO_REMOVE;
                tagList.add(xtTag);
            }
        }

        return tagList;
    }


    /**
     * Copies most fields of another listing into the new form. The title and images are not
     * copied. A JSON error leaves the form partly filled.
     */
    private void cloneAd(String adFromDetailFragment) {

        try {
            JSONObject jsonObject = new JSONObject(adFromDetailFragment);
            XTAd ad = new XTAd(jsonObject);

            mAdType = ad.type;
            mAdTypeView.setText(ad.type.getValue());
            if (ad.desc != null && !ad.desc.isEmpty())
                mDescription.setText(ad.desc);
            if (ad.category != null) {
                jessHelper.category = ad.category;
                mCategory.setText(jessHelper.category.getValue());
                jessHelper.asyncSchemaResolveFlow();
            }
            if (ad.getAttributes() != null) {
                jessHelper.jessUIAttributesInstance = ad.getAttributes();
            }


            if (ad.condition != null) {

                if(ad.condition.getBoolean()){
                    condition = new XTCondition(0, getResources().getString(R.string.new_str));
                } else {
                    condition = new XTCondition(1, getResources().getString(R.string.used_str));
                }

                mCondition.setText(condition.getValue());
            } else if (ad.type == AdType.SERVICE) {
                mConditionMainContainer.setVisibility(View.GONE);
            }

            if (ad.latitude != null && ad.longitude != null) {
                Location location = new Location((String) null);
                location.setLatitude(ad.latitude);
                location.setLongitude(ad.longitude);
                mLocation.getAutocompleteLocation().setLocation(location);
            }

            mRentSwitch.setChecked(ad.rent == 0 ? false : true);
            mBarterSwitch.setChecked(ad.barter == 0 ? false : true);

            if (ad.type == AdType.PRODUCT) {
                deliveryMethods = ad.getJoinAdDeliveryMethods();
                setDeliveryMethodsText();
            } else {
                mDeliveryMethodsContainer.setVisibility(View.GONE);
            }

            mFixedPriceSwitch.setChecked(ad.hasFixedPrice() ? true : false);

            if (ad.currency != null) {
                xt_Currency = ad.currency;
                mCurrency.setText(xt_Currency.getValue());
            }
            if (ad.getRawPrice() != null) {
                if (ad.currency != null)
                    mPrice.setPriceLocale(ad.currency.toString());
                mPrice.setValueWithDoubleDecimal(ad.getRawPrice());
            }
            // Delivery methods are applied a second time here, with the same result as the product
            // branch above.
            if (ad.type == AdType.PRODUCT) {
                deliveryMethods = ad.getJoinAdDeliveryMethods();
                setDeliveryMethodsText();
            }

            if (isStore) {
                mPremiumMultipleSwitch.setChecked(ad.multiple_quantity == 1);
                mPremiumEvidenceSwitch.setChecked(ad.highligthed == 1);
                mPremiumDiscountOrFullPrice.setText(getDiscountPercentageOrFullPrice(ad));

                if (ad.date_expiry != null) {
                    premiumExpirationDate = ad.date_expiry;
                    mPremiumDurationText.setText(FormatUtils.getInstance().prettyStringFromDateWithTimeZone(ad.getDateExpiry()));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the label for the stored discount and also loads it into the premium fields and the
     * add/close icons. The expiry is converted from UTC only for saved listings (mIdAd not 0).
     */
    private String getDiscountPercentageOrFullPrice(XTAd xtAd) {
        String toShow = "";
        if (xtAd.discountPercentage > 0) {
            premiumDiscountPercentage = xtAd.discountPercentage;
            toShow = VelveTorApplication.getAppContext().getResources().getString(R.string.discounted_by) + " " + premiumDiscountPercentage + "%";
            if (xtAd.discountPercentageDateExpiry != null) {
                premiumDiscountPercentageDateExpiry = mIdAd == 0 ? xtAd.discountPercentageDateExpiry : xtAd.convertDiscountPercentageDateExpiryFromUtc();
                String dateString = VelveTorApplication.getAppContext().getResources().getString(R.string.until_to) +
                        FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(premiumDiscountPercentageDateExpiry);
                toShow = toShow.concat("\n").concat(dateString);
            }
        } else if (xtAd.getRawFullPrice() > 0) {
            premiumFullPrice = new VelvetorCurrencyEditText(VelveTorApplication.getAppContext(), null);
            premiumFullPrice.setValueWithDoubleDecimal(xtAd.getRawFullPrice());
            if (xtAd.currency != null)
                premiumFullPrice.setPriceLocale(xtAd.currency.toString());
            toShow = premiumFullPrice.getText().toString();
        }

        if (toShow.isEmpty()) {
            discountIcon.setVisibility(View.VISIBLE);
            discountIconClose.setVisibility(View.GONE);
        } else {
            discountIcon.setVisibility(View.GONE);
            discountIconClose.setVisibility(View.VISIBLE);
        }

        return toShow;
    }

    public AdType getAdType() {
        return mAdType;
    }

    /**
     * Returns the first method flagged as default, or null when none is, which makes onResume
     * close the screen.
     */
    private DeliveryMethod retrieveDefaultDeliveryMethod(List<DeliveryMethod> deliveryMethods) {
        for (DeliveryMethod deliveryMethod : deliveryMethods) {
            if (deliveryMethod.isDefault()) {
                return deliveryMethod;
            }
        }
        return null;
    }
}
