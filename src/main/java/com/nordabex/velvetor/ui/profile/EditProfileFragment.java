/*
 * Screen where the signed-in account edits its profile. MeViewModel delivers the User, and
 * bindUser copies it into the form and into mUser and mStore. Pickers, the venue list, the image
 * cropper and the location manager write into fields such as country_code, gender, dateBirth,
 * mAvatarUri and hasChangedLocation. On send, the form is checked, then each field is compared
 * with the loaded values so only changed keys are uploaded. Uploads run in order: user data first,
 * then for store accounts payment methods and store data, then onUpdatingComplete. A back press
 * rebuilds a User and a Store from the form and asks whether to save when they differ.
 */
package com.nordabex.velvetor.ui.profile;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.theartofdev.edmodo.cropper.CropImage;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.account.VelvetorLoginThirdPartsHandler;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.model.XTChatVCard;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.lib.XTPicassoEngine;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.location.foursquare.VenueClickListener;
import com.nordabex.velvetor.location.foursquare.VenueListFragment;
import com.nordabex.velvetor.location.foursquare.XTVenue;
import com.nordabex.velvetor.location.foursquare.XTVenueRecyclerAdapter;
import com.nordabex.velvetor.model.PaymentMethod;
import com.nordabex.velvetor.model.Store;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTCountryLocale;
import com.nordabex.velvetor.model.XTGender;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.viewmodel.MeViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.CharacterCountProgressBar;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.ListAcceptedPaymentsCallback;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.OnBackPressed;
import com.nordabex.velvetor.ui.PercentageTextWatcher;
import com.nordabex.velvetor.ui.VelvetorCustomEditText;
import com.nordabex.velvetor.ui.ad.DatePickerCallback;
import com.nordabex.velvetor.ui.ad.DatePickerFragment;
import com.nordabex.velvetor.ui.picker.CountryDialog;
import com.nordabex.velvetor.ui.picker.GenderDialog;
import com.nordabex.velvetor.ui.picker.PickerDialogInterface;
import com.nordabex.velvetor.ui.sell.VelvetorTextWatcher;
import com.nordabex.velvetor.ui.view.AutocompleteLocation;
import com.nordabex.velvetor.ui.view.DisclosureIndicator;
import com.nordabex.velvetor.ui.view.XTMaskEditText;
import com.nordabex.velvetor.utils.FinderFragment;
import com.nordabex.velvetor.utils.LifecycleResumeStateObserver;
import com.nordabex.velvetor.utils.Utils;
import com.nordabex.velvetor.utils.XTAppCompatImageView;
import com.nordabex.velvetor.utils.XTCircleImageView;
import com.nordabex.velvetor.utils.XTLocationTextView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Besides being the edit screen, it serves as callback target for AutocompleteLocation keyboard
 * and failure events, venue picks from the venue list, the activity's back-press hook and the
 * accepted payments picker.
 */
public class EditProfileFragment extends RootFragment implements AutocompleteLocation.AutocompleteLocationInterface, VenueClickListener, OnBackPressed, ListAcceptedPaymentsCallback
{

    /*====================
     * Variables
     *===================*/

    private static final String TAG = "EditProfileFragment";

    /**
     * Read once in the constructor from Client's last displayed activity rather than from
     * getActivity(). It is later used for the loading indicator, toasts and fragment lookup, so it
     * points at whichever activity was on screen when this fragment was created.
     */
    private MainActivity mainActivity;

    private boolean hasRefreshedProfile = false;
    /**
     * One-shot pass for backPressed. It is set to true just before a user or store upload starts,
     * and when the user answers No in the save dialog. The next backPressed call clears it and
     * lets the press through without prompting. Upload failures set it back to false, so later
     * back presses prompt again.
     */
    private boolean isExitFromAreYouSureDialog = false;

    private VelvetorCustomEditText mNameEditView;
    private VelvetorCustomEditText mLastNameEditView;
    private VelvetorCustomEditText mAddressEditView;
    private AppCompatTextView mCheckin;
    private XTAppCompatImageView mCheckInClose;
    private DisclosureIndicator mCheckInSelect;
    private VelvetorCustomEditText mStatus;
    private VelvetorCustomEditText mCityEditView;
    private VelvetorCustomEditText mPlaceOfBirth;
    private AppCompatTextView mCountryView;
    private AppCompatTextView mGenderView;
    private AppCompatTextView mDateBirthView;

    /**
     * Holds the country picked in the dialog, or the one bound from the user. getChangedFieldsUser
     * sends its id, and backPressed sends "" when it is null.
     */
    private XTCountryLocale country_code;
    /**
     * Gender chosen in GenderDialog or bound from the user. It is compared with mUser.gender by
     * equals in the diff and by reference in areUsersTheSame.
     */
    private XTGender gender;
    /**
     * Birth date from the picker or from the user. Its text twin mDateBirthView is what
     * checkUserRequiredFields reads, while the diff compares this Date.
     */
    private Date dateBirth;

    private XTCircleImageView mUserImage;

    private ViewGroup mSectionStore;
    private VelvetorCustomEditText mStoreName,mStorePhone, mSecondaryStorePhone, mStoreSite, mStoreEmail, mStoreFb, mStoreInstagram, mStoreHours;
    private LinearLayout mStoreFbContainer;

    private XTMaskEditText mStoreFixedDiscount;

    /**
     * Payment methods the server last reported, set by the user observer. bindStore reads it for
     * the label, and updateStore passes it as the old side of the upload.
     */
    private List<PaymentMethod> previouslySelectedPaymentMethods = new ArrayList<PaymentMethod>();
    /**
     * The selection being edited. It starts as the user's list and is replaced by
     * onApplyAcceptedPayments. It is handed to AcceptedPaymentsFragment as the preselection and
     * uploaded as the new side.
     */
    private List<PaymentMethod> currentlySelectedPaymentMethods = new ArrayList<PaymentMethod>();

    private AppCompatButton mSend;

    /**
     * URI of the last cropped avatar, passed to Client.updateUser together with the changed
     * fields. It stays null until a crop succeeds.
     */
    private Uri mAvatarUri;
    /**
     * The user last delivered by the observer. It stays null until then, and in that case
     * updateProfile fails with a null error.
     */
    private User mUser;
    /**
     * Set only by bindStore, so it stays null for user accounts and for stores whose user carries
     * no store. The store upload and the store checks in backPressed are skipped while it is null.
     */
    private Store mStore;

    private Menu mMenu;

    private AutocompleteLocation mStoreLocation;
    private XTLocationTextView mStorelocationText;

    private VelvetorCustomEditText mDeliveryAndReturnInfoEditText;

    //Accepted Payment Views
    private RelativeLayout acceptedPaymentButton;
    private AppCompatTextView paymentMethodsTextView;
    /**
     * Lifecycle listener that exists while AcceptedPaymentsFragment is open. It re-enables the
     * payments row once that fragment is destroyed.
     */
    private FragmentManager.FragmentLifecycleCallbacks acceptedPaymentClickCallback;

    /**
     * Set only by the location manager callback. It forces lat, lng and position_description into
     * the store diff and makes areStoresTheSame report a difference.
     */
    private boolean hasChangedLocation = false;


    /**
     * Facebook login helper used to pick the store's Facebook page. getLoginHandler exposes it to
     * other classes.
     */
    VelvetorLoginThirdPartsHandler loginHandler = new VelvetorLoginThirdPartsHandler();


    private MeViewModel viewModel;
    /**
     * True when the observer delivered a null user, so backPressed lets the press through without
     * comparing anything.
     */
    private boolean isUserNull = false;



    @Override
    public String getRootFragmentToolbarName(){
        // Taken from the application context, so it also works before the fragment is attached.
        return VelveTorApplication.getAppContext().getResources().getString(R.string.vc_title_edit_profile);
    }

    public static EditProfileFragment newInstance()
    {
        // The arguments bundle is empty, because everything the screen shows comes from
        // MeViewModel.
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public EditProfileFragment()
    {
        // Casts to MainActivity, so this fragment expects to be created while a MainActivity is
        // the last displayed activity.
        mainActivity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
    }

    @Override
    public void onStart(){
        super.onStart();
        // The options menu is turned on each time the fragment starts, so the info action comes
        // back after returning to this screen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        // Clears items left by other fragments, so that only menu_info_box is inflated into the
        // toolbar.
        menu.clear();
        inflater.inflate(R.menu.menu_info_box, mMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.action_info){
            int messageResource;
            // The account type string picks which help text the info box shows: one message for
            // plain users, another for every other type.
            if(Client.getInstance().getUserType().equals(User.AccountType.USER.toTypeString())){
                messageResource = R.string.edit_profile_info_box_message_user;
            }
            else{
                messageResource = R.string.edit_profile_info_box_message_store;
            }
            InfoFragment infoFragment = InfoFragment.newInstance(getString(R.string.edit_profile_info_box_title), getText(messageResource), null, null);
            new Utils().showInfo(infoFragment, this);

        }
        // Calls super for every item, including the info action, so other handlers still see the
        // selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Registered through the adapter class rather than an instance, so venue taps in
        // VenueListFragment reach onVenueClick on this fragment.
        XTVenueRecyclerAdapter.setVenueClickListener(this);

        if(getActivity()!= null && getActivity() instanceof MainActivity){
            ((MainActivity)getActivity()).setOnBackPressed(this);
        }

        // The ViewModel is scoped to this fragment. Its observer uses the view lifecycle, so
        // updates stop when the view is destroyed.
        viewModel = ViewModelProviders.of(this).get(MeViewModel.class);
        viewModel.init();

        viewModel.getUser().observe(getViewLifecycleOwner(), new Observer<User>() {
            @Override
            public void onChanged(User user) {
                // A null user leaves the form as it is and only marks isUserNull.
                if(user == null){
                    isUserNull = true;
                    return;
                }
                // Both payment lists are filled before bindUser runs, because bindStore reads
                // previouslySelectedPaymentMethods to build the payments label.
                List<PaymentMethod> payments = user.getPayment_methods();
                currentlySelectedPaymentMethods = payments;
                previouslySelectedPaymentMethods = user.getPayment_methods();
                isUserNull = false;
                bindUser(user);
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the back-press hook registered in onActivityCreated, so MainActivity no longer
        // routes presses here.
        if(getActivity()!= null && getActivity() instanceof MainActivity){
            ((MainActivity)getActivity()).setOnBackPressed(null);
        }
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.edit_profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Tapping empty space in the form hides the soft keyboard, including for the fields inside
        // the store section.
        view.findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        mSend = (AppCompatButton) view.findViewById(R.id.edit_profile_send);
        // The send button is the single entry to sendData. The Save choice in the save dialog also
        // goes through it with performClick.
        mSend.setOnClickListener(v -> {
            sendData();
        });

        mNameEditView = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_name);
        mNameEditView.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_name_container));

        mLastNameEditView = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_lastname);
        mLastNameEditView.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_lastname_container));

        mStatus = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_status);
        mStatus.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_status_container));

        mAddressEditView = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_address);
        mAddressEditView.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_address_container));

        mCityEditView = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_city);
        mCityEditView.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_city_container));

        mPlaceOfBirth = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_place_of_birth);
        mPlaceOfBirth.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_place_of_birth_container));

        mCheckInClose = (XTAppCompatImageView) view.findViewById(R.id.edit_profile_checkin_delete);
        mCheckInSelect = (DisclosureIndicator) view.findViewById(R.id.edit_profile_checkin_select);
        // Clearing the check-in empties the label. getChangedFieldsUser then sends an empty
        // check_in if the user had one stored.
        mCheckInClose.setOnClickListener(v ->{
            mCheckin.setText("");
            mCheckInClose.setVisibility(View.GONE);
            mCheckInSelect.setVisibility(View.VISIBLE);
        });

        mUserImage = (XTCircleImageView) view.findViewById(R.id.edit_profile_image);

        mCheckin = (AppCompatTextView) view.findViewById(R.id.edit_profile_checkin);
        // Opening the venue list needs a connection. The chosen venue comes back through
        // onVenueClick because of the adapter listener set in onActivityCreated.
        view.findViewById(R.id.edit_profile_checkin_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectionUtils.getInstance().hasConnection()) {
                    VenueListFragment fragment = VenueListFragment.newInstance();
                    ((MainActivity)getActivity()).pushFragment(fragment);
                } else {
                    Toast.makeText(mainActivity, R.string.no_internet, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Called here, ahead of the observer set up in onActivityCreated, so the country lookups
        // in bindUser and pickerCountry run after it.
        XTCountryLocale.init();
        mCountryView = (AppCompatTextView) view.findViewById(R.id.edit_profile_country);
        view.findViewById(R.id.edit_profile_country_container).setOnClickListener(v ->{
            pickerCountry(mCountryView);
        });

        mDateBirthView = (AppCompatTextView) view.findViewById(R.id.edit_profile_date_birth);
        view.findViewById(R.id.edit_profile_date_birth_container).setOnClickListener(v -> {
            pickerDateBirth(mDateBirthView);
        });

        mGenderView = (AppCompatTextView) view.findViewById(R.id.edit_profile_gender);
        view.findViewById(R.id.edit_profile_gender_container).setOnClickListener(v -> {
            pickerGender(mGenderView);
        });

        mUserImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                presentSelectPictureMenu();
            }
        });

        mSectionStore = (ViewGroup) view.findViewById(R.id.edit_profile_section_store);

        // The store section is shown only when the numeric account type equals STORE. Its fields
        // are still bound to views for every account type, so hideKeyboard and backPressed can use
        // them.
        if(Integer.valueOf(Client.getInstance().getUserType()) == User.AccountType.STORE.toInt()){
            mSectionStore.setVisibility(View.VISIBLE);
        } else {
            mSectionStore.setVisibility(View.GONE);
        }
        mStoreName = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_store_name);
        mStoreName.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_store_name_container));
        mStorePhone = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_store_phone);
        mStorePhone.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_store_phone_container));
        mSecondaryStorePhone = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_store_secondary_phone);
        mSecondaryStorePhone.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_store_secondary_phone_container));
        mStoreSite = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_store_site);
        mStoreSite.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_store_site_container));
        mStoreEmail = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_store_email);
        mStoreEmail.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_store_email_container));
        mStoreFb = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_store_facebook);
        mStoreFbContainer = (LinearLayout) view.findViewById(R.id.edit_profile_store_facebook_container);
        mStoreFb.setFocusAtContainer((ViewGroup) mStoreFbContainer);
        View facebookLogin = view.findViewById(R.id.edit_profile_store_facebook_login_button);
        // Opens the Facebook page chooser, logging in first when there is no access token.
        facebookLogin.setOnClickListener(v -> {
            handleFacebookLogin();
        });
        mStoreInstagram = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_store_instagram);
        mStoreInstagram.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_store_instagram_container));
        mStoreHours = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_store_hours);
        mStoreHours.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_store_hours_container));
        mStoreFixedDiscount = (XTMaskEditText)view.findViewById(R.id.edit_profile_store_fix_percentage);
        ViewGroup fixedDiscountContainer = (ViewGroup) view.findViewById(R.id.edit_profile_store_fix_percentage_container);
        mStoreFixedDiscount.setFocusAtContainer(fixedDiscountContainer);
        // Links the discount field, its container and the percent sign, so the sign follows the
        // field through PercentageTextWatcher.
        bindFixedDiscount(
                fixedDiscountContainer,
                mStoreFixedDiscount,
                view.findViewById(R.id.edit_profile_store_fix_percentage_symbol)
        );
        mStoreLocation = (AutocompleteLocation) view.findViewById(R.id.edit_profile_store_location);
        mStorelocationText = (XTLocationTextView) view.findViewById(R.id.edit_profile_store_location_text);
        // TYPE_NULL keeps the keyboard away, because the location is chosen only through
        // VelvetorLocationManager.
        mStoreLocation.setInputType(InputType.TYPE_NULL);
        mStoreLocation.setCallback(this);
        // Hides the activity's adtype_switch and asks the location manager for a place. The
        // callback marks the location as changed and writes it into both the hidden
        // AutocompleteLocation and the visible text view.
        view.findViewById(R.id.edit_profile_store_location_container).setOnClickListener(v -> {
            getActivity().findViewById(R.id.adtype_switch).setVisibility(View.GONE);
            VelvetorLocationManager.getInstance().setOnLocationFromProfile(null, (MainActivity) getActivity(), (location, isFromProfile) -> {
                hasChangedLocation = true;
                mStoreLocation.setLocation(location);
                mStorelocationText.setTypeface(null, Typeface.BOLD);
                mStorelocationText.getAutocompleteLocation().setLocation(location);

            });
        });

        //Accepted Payments
        acceptedPaymentButton = view.findViewById(R.id.edit_profile_accepted_payments_container);
        // The row is re-enabled only by the lifecycle callback registered in
        // presentSelectPaymentMethods, once AcceptedPaymentsFragment is destroyed.
        acceptedPaymentButton.setOnClickListener(v -> {
            //Prevent the button from getting spammed
            acceptedPaymentButton.setEnabled(false);
            acceptedPaymentButton.cancelPendingInputEvents();

            presentSelectPaymentMethods();
        });
        paymentMethodsTextView = view.findViewById(R.id.edit_profile_accepted_payments);

        mDeliveryAndReturnInfoEditText = (VelvetorCustomEditText) view.findViewById(R.id.edit_profile_delivery_returns_editext);
        mDeliveryAndReturnInfoEditText.setFocusAtContainer((ViewGroup) view.findViewById(R.id.edit_profile_delivery_returns_container));
        CharacterCountProgressBar characterCountProgressBar = view.findViewById(R.id.edit_profile_delivery_returns_progress);
        // The delivery and returns counter is tied to this field with a limit of 500 characters.
        characterCountProgressBar.initWithEditText(
                mDeliveryAndReturnInfoEditText,
                VelvetorTextWatcher.viewType.deliveryAndReturns,
                500
        );
    }

    private void sendData(){
        // Any account type other than STORE is handled as a user account, so a store type gets the
        // extra store checks and the store upload.
        int profileType = Integer.valueOf(Client.getInstance().getUserType()) == User.AccountType.STORE.toInt() ?
                User.AccountType.STORE.toInt() : User.AccountType.USER.toInt();

        // When a check fails, its own toast is shown and no loading indicator starts. Otherwise
        // the loading indicator keeps running until one of the completion or failure paths stops
        // it.
        if (checkRequiredFields(profileType)) {
            mainActivity.startLoading(getLifecycle(), BaseActivity.LoadingCaller.EDIT_PROFILE);

            updateProfile(new NetworkCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // After a successful user upload, the chat vCard for this user id is rebuilt
                    // and saved. A vCard failure is ignored and does not stop the update chain.
                    XTChatVCard.builder(VelveTorApplication.getAppContext())
                            .setIdUser(mUser.getIdLong())
                            .setOnChatUserReady(new XTChatVCard.OnChatUserReady() {
                                @Override
                                public void onChatUserReady(XTChatVCard vCard) {
                                    vCard.save(true);
                                }

                                @Override
                                public void onChatUserFailed() {

                                }
                            }).build();
                    // Plain users are done after the user upload. Stores go on to payment methods
                    // and store fields.
                    if(profileType == User.AccountType.USER.toInt()){
                        onUpdatingComplete();
                        return;
                    }
                    updateStore(profileType);
                }
                @Override
                public void onFailure(NetworkError err) {
                    if(err != null) {
                        // 496 is not read as a server error here. updateProfile reports it itself
                        // when no user field and no avatar changed, so this path skips the toast
                        // and moves straight on to the store update, or finishes for a user account.
                        if(err.getHttpStatus() == STORE_NETWORK_STATUS_ERROR){
                            if(profileType == User.AccountType.USER.toInt()){
                                onUpdatingComplete();
                                return;
                            }
                            updateStore(profileType);
                            return;
                        }
                        else{
                            Toast.makeText(VelveTorApplication.getAppContext(), Client.matchError(VelveTorApplication.getAppContext(), err), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Reached for real server errors and for a null error, which updateProfile
                    // sends when mUser is missing. Both stop the loading indicator and re-arm the
                    // back-press prompt.
                    isExitFromAreYouSureDialog = false;
                    mainActivity.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.EDIT_PROFILE);
                }
            });
        }
    }

    /**
     * Checks the required fields again, then uploads the difference between the old and new
     * payment lists. Only after that upload's callback does updateProfileStore send the store
     * fields.
     */
    private void updateStore(int profileType){
        if(checkRequiredFields(profileType)){
            PaymentMethodUpdater updater = new PaymentMethodUpdater(mUser.getIdLong());
            updater.setCallback(() -> updateProfileStore());
            updater.uploadPaymentMethods(
                    previouslySelectedPaymentMethods,
                    currentlySelectedPaymentMethods
            );
        }
    }

    /**
     * The percent sign takes the field's hint colour. Tapping anywhere in the container focuses
     * the field and, if focus is granted, shows the soft keyboard for it.
     */
    private void bindFixedDiscount(ViewGroup container, EditText mStoreFixedDiscount, TextView percentageSymbol) {
        percentageSymbol.setTextColor(mStoreFixedDiscount.getCurrentHintTextColor());
        container.setOnClickListener(view -> {
            mStoreFixedDiscount.setFocusableInTouchMode(true);
            if (mStoreFixedDiscount.requestFocus(mStoreFixedDiscount.length())) {
                InputMethodManager imm = (InputMethodManager) VelveTorApplication.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mStoreFixedDiscount, 1);
            }
        });
        mStoreFixedDiscount.addTextChangedListener(new PercentageTextWatcher(mStoreFixedDiscount, percentageSymbol));
    }

    /**
     * Hides the keyboard for the focused view, then for every direct child of the store section.
     * mSectionStore must be bound, which onViewCreated does before any click can arrive.
     */
    private void hideKeyboard() {
        if(getActivity() == null){
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(inputManager != null && getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        for(int i = 0; i < mSectionStore.getChildCount(); i++)
            hideKeyboard(mSectionStore.getChildAt(i));
    }

    public void hideKeyboard(View view) {
        // Uses getActivity() without a null check, so it may only be called while attached.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void bindUser(User user){

        // mUser ends up referring to the observed User object itself. areUsersTheSame's in-place
        // normalisation therefore writes into the instance the ViewModel delivered.
        mUser = new User();
        mUser = user;
        // User.isEmptyString decides when a stored value is shown as an empty field. The same
        // check is applied to each text field below.
        mNameEditView.setText(User.isEmptyString(user.name) ? "" : user.name);
        mLastNameEditView.setText(User.isEmptyString(user.surname) ? "" : user.surname);
        mAddressEditView.setText(User.isEmptyString(user.address) ? "" : user.address);
        if(user.getPositionCheckin() != null){
            String checkinText = VelveTorApplication.getAppContext().getResources().getString(R.string.venues_at);
            // The check-in is shown as the venues_at string, a space, then the place.
            // getChangedFieldsUser and backPressed strip the prefix length plus 1. For example, a
            // 2-character prefix is removed with substring(3).
            mCheckin.setText(checkinText + " " + user.getPositionCheckin());
        }
        // Exactly one of the delete and select icons is visible, depending on whether a check-in
        // exists.
        mCheckInClose.setVisibility(user.getPositionCheckin() == null ? View.GONE : View.VISIBLE);
        mCheckInSelect.setVisibility(user.getPositionCheckin() == null ? View.VISIBLE : View.GONE);
        mStatus.setText(User.isEmptyString(user.profileStatus) ? "" : user.profileStatus);
        mCityEditView.setText(User.isEmptyString(user.city) ? "" : user.city);
        mCountryView.setText(User.isEmptyString(user.country_code) ? "" : XTCountryLocale.getValueFromKey(user.country_code));
        // country_code is only replaced when the user has a code. Otherwise it keeps its earlier
        // value, which starts as null.
        if(!User.isEmptyString(user.country_code)) {
            country_code = new XTCountryLocale(user.country_code,XTCountryLocale.getValueFromKey(user.country_code));
        }
        mPlaceOfBirth.setText(User.isEmptyString(user.placeOfBirth) ? "" : user.placeOfBirth);
        gender = user.gender;
        // The gender label comes from XTGender.fromId with the gender's id. With no gender, the
        // field is left empty so checkUserRequiredFields will stop the send.
        mGenderView.setText(gender != null ? XTGender.fromId(Integer.valueOf(user.gender.getId())) : "");
        mDateBirthView.setText(user.dateOfBirth != null ? FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(user.dateOfBirth) : "");
        dateBirth = user.dateOfBirth;
        // The avatar is loaded from the thumbnail URL. A later crop replaces it locally through
        // onImageReady.
        Client.getInstance().getImage(user.avatar.getImageUrl(XTImageUrls.Size.THUMB), mUserImage, 2);

        // Store fields are bound only for store accounts that carry a store, which is also the
        // only place mStore is set.
        if(Integer.valueOf(Client.getInstance().getUserType()) == User.AccountType.STORE.toInt() && user.store!=null){
            bindStore(user.store);
        }

        mDeliveryAndReturnInfoEditText.setText(
                User.isEmptyString(user.deliveryAndReturnsInfo) ? "" : user.deliveryAndReturnsInfo
        );
    }

    private void bindStore(final Store store){
        mStore = store;
        mStoreName.setText(store.store_name) ;
        mStorePhone.setText(store.phone);
        mSecondaryStorePhone.setText(store.secondaryPhone);
        mStoreSite.setText(store.web);
        mStoreEmail.setText(store.email);

        if(store.facebook != null && !store.facebook.isEmpty())
            mStoreFb.setText(store.facebook);
        if(store.instagram != null && !store.instagram.isEmpty())
            mStoreInstagram.setText(store.instagram);
        mStoreHours.setText(store.openingTime);
        mStoreHours.setTypeface(null, Typeface.BOLD);

        // A Location with an empty provider name carries the store's saved coordinates into the
        // hidden AutocompleteLocation. checkStoreRequiredFields and backPressed read those
        // coordinates.
        Location loc = new Location("");
        loc.setLatitude(store.getLocation().latitude);
        loc.setLongitude(store.getLocation().longitude);
        mStoreLocation.setLocation(loc);

        // A saved position description wins. Without one, the text view takes the coordinates and
        // shows whatever it derives from them.
        if(store.positionDescription != null && !store.positionDescription.isEmpty())
        {
            mStorelocationText.setText(store.positionDescription);
        }
        else
        {
            mStorelocationText.getAutocompleteLocation().setLocation(loc);
        }
        if(store.getLocation() != null){
            mStorelocationText.setTypeface(null, Typeface.BOLD);
        }

        // Label rule: an empty list leaves the label unchanged, one method shows its name, and two
        // or more show the multiple methods string.
        if(previouslySelectedPaymentMethods.size() > 0) {
            if (previouslySelectedPaymentMethods.size() == 1) {
                paymentMethodsTextView.setText(previouslySelectedPaymentMethods.get(0).getName());
            } else {
                paymentMethodsTextView.setText(requireContext().getResources().getString(R.string.multiple_payment_methods_string));
            }
        }

        // Without a stored discount the field stays empty. getChangedFieldsStore then only sends a
        // value from 1 to 100.
        if(store.getFixedDiscountPercentage() != null) {
            mStoreFixedDiscount.setText(String.valueOf(store.getFixedDiscountPercentage()));
        }

    }

    private void pickerGender(final AppCompatTextView textView){
        // The dialog is opened with the current gender id, or with "NOT INIT" when no gender is
        // set. A confirmed choice updates both the label and the gender field.
        GenderDialog dialog = GenderDialog.newInstance(gender == null ? "NOT INIT" : gender.getId());
        dialog.setCallback(new PickerDialogInterface<XTGender>() {
            @Override
            public void onPositiveButton(XTGender itemClicked) {
                textView.setText(itemClicked.getValue());
                gender = itemClicked;
            }
        });
        List<XTGender> genders = XTGender.getAllGenders(VelveTorApplication.getAppContext());
        // show runs before setData, so the list is handed to the dialog after it has been asked to
        // appear.
        dialog.show(getChildFragmentManager(),TAG);
        dialog.setData(genders);
    }

    private void pickerDateBirth(final AppCompatTextView textView){
        DatePickerFragment dataPicker = null;
        // The value passed is the moment exactly 16 years before now. getMinimumBirthdayInMillis
        // computes it on each open of the picker.
        final long minimumBirthdayInMillis = getMinimumBirthdayInMillis();
        dataPicker = DatePickerFragment.newInstance(false,0,minimumBirthdayInMillis, new DatePickerCallback() {
            @Override
            public void setDate(int day, int month, int year, int hour, int minute)
            {
                // The Calendar starts from the current time and only year, month and day are
                // replaced, so the stored Date keeps today's time of day. The month is passed
                // straight to Calendar.MONTH, which counts from 0.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                textView.setText(FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(calendar.getTime()));
                dateBirth = calendar.getTime();
            }
        });

        // Shown through the parent fragment manager, unlike the gender and country dialogs, which
        // use the child manager.
        dataPicker.show(getParentFragmentManager(), "datePicker");
    }

    private void pickerCountry(final AppCompatTextView textView){
        // The country dialog always opens with "NOT INIT" as the selection, whatever country is
        // already chosen.
        CountryDialog dialog = CountryDialog.newInstance("NOT INIT");
        dialog.setCallback(new PickerDialogInterface<XTCountryLocale>() {
            @Override
            public void onPositiveButton(XTCountryLocale itemClicked) {
                textView.setText(itemClicked.getValue());
                country_code = itemClicked;
            }
        });
        List<XTCountryLocale> countries = XTCountryLocale.getAllCountries();
        dialog.show(getChildFragmentManager(), TAG);
        dialog.setData(countries);
    }

    private long getMinimumBirthdayInMillis() {
        Calendar minimumAge = Calendar.getInstance();
        // Subtracts 16 from the year field of the current date. For example, a given day becomes
        // the same month and day 16 years earlier, at the same time of day.
        minimumAge.add(Calendar.YEAR, -16);
        return minimumAge.getTimeInMillis();
    }

    /**
     * Stores must pass the user checks first and then the store checks. Every other role gets only
     * the user checks. The first failing check shows its toast and stops the rest.
     */
    private boolean checkRequiredFields(int role){
        if(role == User.AccountType.STORE.toInt()){
            if(checkUserRequiredFields()){
                return checkStoreRequiredFields();
            }
            else{
                return false;
            }
        }
        else{
            return checkUserRequiredFields();
        }
    }

    private boolean checkStoreRequiredFields(){
        Resources res = VelveTorApplication.getAppContext().getResources();
        // Checks run in this order: name, non-empty email, email pattern from
        // android.util.Patterns, opening hours, and a location in the hidden AutocompleteLocation.
        // Each is checked on trimmed text.
        if(mStoreName.getText().toString().trim().isEmpty()){
            Toast.makeText(VelveTorApplication.getAppContext(), res.getText(R.string.insert_store_name),Toast.LENGTH_SHORT).show();
            return false;
        }
        if(mStoreEmail.getText().toString().trim().isEmpty()){
            Toast.makeText(VelveTorApplication.getAppContext(), res.getText(R.string.insert_a_valid_store_email),Toast.LENGTH_SHORT).show();
            return false;
        }
        if(!android.util.Patterns.EMAIL_ADDRESS.matcher(mStoreEmail.getText().toString().trim()).matches()){
            Toast.makeText(VelveTorApplication.getAppContext(), res.getText(R.string.insert_a_valid_store_email),Toast.LENGTH_SHORT).show();
            return false;
        }
        if(mStoreHours.getText().toString().trim().isEmpty()){
            Toast.makeText(VelveTorApplication.getAppContext(), res.getText(R.string.insert_opening_time),Toast.LENGTH_SHORT).show();
            return false;
        }
        if(mStoreLocation.getLocation() == null){
            Toast.makeText(VelveTorApplication.getAppContext(), res.getText(R.string.insert_location),Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    private boolean checkUserRequiredFields(){
        Resources res = VelveTorApplication.getAppContext().getResources();
        // The checks read the visible labels, not gender or dateBirth. A label filled from the
        // bound user therefore passes even though its backing field was set elsewhere.
        if (mDateBirthView.getText().toString().trim().isEmpty()){
            Toast.makeText(VelveTorApplication.getAppContext(), res.getText(R.string.insert_date_of_birth),Toast.LENGTH_SHORT).show();
            return false;
        }
        if(mGenderView.getText().toString().trim().isEmpty()){
            Toast.makeText(VelveTorApplication.getAppContext(), res.getText(R.string.insert_gender),Toast.LENGTH_SHORT).show();
            return false;
        }
        if(mCountryView.getText().toString().trim().isEmpty()){
            Toast.makeText(VelveTorApplication.getAppContext(), res.getText(R.string.insert_country),Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;

    }

    private void onUpdatingComplete()
    {

        // Looks up the activity again rather than using the field, and refreshes every
        // ProfileDetailFragment found in its support fragment manager.
        MainActivity mainActivity = (MainActivity) Client.getInstance().getLastActivityDisplayed();


        try {
            FinderFragment profileFragmentFinder = new FinderFragment(mainActivity.getSupportFragmentManager());
            for (Iterator iterator = profileFragmentFinder.find(ProfileDetailFragment.class).iterator(); iterator.hasNext();) {
                ProfileDetailFragment mainFragment = (ProfileDetailFragment) iterator.next();
                mainFragment.refresh();
            }
        }catch (IllegalStateException | IndexOutOfBoundsException e){
        }

        mainActivity.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.EDIT_PROFILE);
        // The success toast and the back navigation are handed to LifecycleResumeStateObserver
        // with this fragment's lifecycle, instead of running immediately in the network callback.
        new LifecycleResumeStateObserver(getLifecycle(), () -> {
            Toast.makeText(VelveTorApplication.getAppContext(), getString(R.string.update_profile_correct), Toast.LENGTH_SHORT).show();
            mainActivity.onBackPressed();
        });
    }

    private Map<String,String> getChangedFieldsUser(){
        Map<String,String> map = new HashMap<>();
        Resources res = VelveTorApplication.getAppContext().getResources();
        // Rule for every text field: if the stored value is set (not null, not empty, not "null"),
        // the field is sent only when its text differs, even when the new text is empty. If
        // nothing is stored, it is sent only when the text is non-empty. For example, stored "Ann"
        // with text "" sends name="", while stored null with text "" sends nothing.
        if (mUser.name != null && !mUser.name.isEmpty() && !mUser.name.equals("null"))
        {
            if(!mUser.name.equals(mNameEditView.getText().toString()))
            {
                map.put("name", mNameEditView.getText().toString());
            }
        }
        else if(!mNameEditView.getText().toString().isEmpty())
        {
            map.put("name",mNameEditView.getText().toString());
        }
        if(mUser.surname != null && !mUser.surname.isEmpty() && !mUser.surname.equals("null"))
        {
            if(!mUser.surname.equals(mLastNameEditView.getText().toString()))
            {
                map.put("surname", mLastNameEditView.getText().toString());
            }
        }
        else if(!mLastNameEditView.getText().toString().isEmpty())
        {
            map.put("surname",mLastNameEditView.getText().toString());
        }

        if(mUser.address != null && !mUser.address.isEmpty() && !mUser.address.equals("null")){
            if(!mUser.address.equals(mAddressEditView.getText().toString())){
                map.put("address", mAddressEditView.getText().toString());
            }
        }
        else if(!mAddressEditView.getText().toString().isEmpty())
        {
            map.put("address",mAddressEditView.getText().toString());
        }

        // With no stored check-in, a non-empty label is sent with its prefix and space removed.
        // With one stored, an empty label is compared and sent as "", which clears it, and any
        // other label is compared after stripping the prefix.
        if(mUser.getPositionCheckin() == null) {
            if (!mCheckin.getText().toString().isEmpty())
                map.put("check_in", mCheckin.getText().toString().substring(res.getString(R.string.venues_at).length() + 1));
        }else{
            String checkin = mCheckin.getText().toString();
            if(checkin.equals("")){
                checkin = "";
            }
            else
            {
                checkin= mCheckin.getText().toString().substring(res.getString(R.string.venues_at).length() + 1);
            }
            if(!mUser.getPositionCheckin().equals(checkin)) {
                map.put("check_in", checkin);
            }
        }

        if(mUser.profileStatus != null && !mUser.profileStatus.isEmpty() && !mUser.profileStatus.equals("null")){
            if(!mUser.profileStatus.equals(mStatus.getText().toString())){
                map.put("profile_status", mStatus.getText().toString());
            }
        }
        else if(!mStatus.getText().toString().isEmpty())
        {
            map.put("profile_status",mStatus.getText().toString());
        }

        if(mUser.city != null && !mUser.city.isEmpty() && !mUser.city.equals("null")){
            if(!mUser.city.equals(mCityEditView.getText().toString())){
                map.put("city", mCityEditView.getText().toString());
            }
        }
        else if(!mCityEditView.getText().toString().isEmpty())
        {
            map.put("city",mCityEditView.getText().toString());
        }

        // If the user had a country, bindUser already set country_code, so its id is compared.
        // Without a stored country, a code is sent only when one was picked.
        if(mUser.country_code != null && !mUser.country_code.isEmpty() && !mUser.country_code.equals("null")){
            if(!mUser.country_code.equals(country_code.getId())){
                map.put("country_code", country_code.getId());
            }
        }
        else{
            if(country_code != null) {
                map.put("country_code", country_code.getId());
            }
        }

        // Gender uses equals against the stored value and is sent in getValueForServer form. Date
        // of birth is compared as a Date and sent through stringFromDateYYYYMMDD.
        if(mUser.gender !=null && !mUser.gender.equals("null")){
            if(!mUser.gender.equals(gender)){
                map.put("gender", gender.getValueForServer());
            }
        }
        else if(gender !=null)
        {
            map.put("gender", gender.getValueForServer());
        }

        if(mUser.dateOfBirth != null && !mUser.dateOfBirth.equals("null")){
            if(!mUser.dateOfBirth.equals(dateBirth)){
                map.put("date_of_birth", FormatUtils.getInstance().stringFromDateYYYYMMDD(dateBirth));
            }
        }
        else if(dateBirth != null)
        {
            map.put("date_of_birth",FormatUtils.getInstance().stringFromDateYYYYMMDD(dateBirth));
        }

        if(mUser.placeOfBirth != null && !mUser.placeOfBirth.isEmpty() && !mUser.placeOfBirth.equals("null")){
            if(!mUser.placeOfBirth.equals(mPlaceOfBirth.getText().toString())){
                map.put("place_of_birth", mPlaceOfBirth.getText().toString());
            }
        }
        else if(!mPlaceOfBirth.getText().toString().isEmpty())
        {
            map.put("place_of_birth",mPlaceOfBirth.getText().toString());
        }

        // requireNonNull makes a null Editable throw here rather than produce a wrong diff.
        String currentDeliveryAndReturnsInfo = Objects.requireNonNull(mDeliveryAndReturnInfoEditText.getText()).toString();
        if(mUser.deliveryAndReturnsInfo != null &&
                !mUser.deliveryAndReturnsInfo.isEmpty() &&
                !mUser.deliveryAndReturnsInfo.equals("null")
        ){
            if(!mUser.deliveryAndReturnsInfo.equals(currentDeliveryAndReturnsInfo)){
                map.put("delivery_info", mDeliveryAndReturnInfoEditText.getText().toString());
            }
        }
        else if(!currentDeliveryAndReturnsInfo.isEmpty())
        {
            map.put("delivery_info", mDeliveryAndReturnInfoEditText.getText().toString());
        }

        return map;
    }

    private void updateProfile(NetworkCallback<Void> callback){
        // A missing user ends the send through onFailure with a null error, so sendData stops
        // loading without a toast.
        if(mUser == null) {
            callback.onFailure(null);
            return;
        }
        Map<String,String> map = getChangedFieldsUser();
        // With no field change and no new avatar, nothing is sent. The fixed 496 status tells
        // sendData to move straight on, as its comment describes.
        if(map.isEmpty() && !hasChangedAvatar){
            callback.onFailure(new NetworkError(STORE_NETWORK_STATUS_ERROR));
        }
        else {
            // Set before the request so that the back press fired by onUpdatingComplete leaves
            // without the save prompt.
            isExitFromAreYouSureDialog = true;
            Client.getInstance().updateUser(map, mAvatarUri, callback);
        }
    }

    private Map<String,String> getChangedFieldsStore(){
        Map<String,String> map = new HashMap<>();
        // Same set-or-unset rule as getChangedFieldsUser. The server keys differ from the field
        // names: telephone, telephone2, e_mail, opening_time and so on.
        if(mStore.store_name != null && !mStore.store_name.isEmpty() && !mStore.store_name.equals("null")) {
            if(!mStore.store_name.equals(mStoreName.getText().toString()))
                map.put("store_name", mStoreName.getText().toString());
        }
        else if(!mStoreName.getText().toString().isEmpty())
        {
            map.put("store_name", mStoreName.getText().toString());
        }

        if(mStore.phone != null && !mStore.phone.isEmpty() && !mStore.phone.equals("null"))
        {
            if(!mStore.phone.equals(mStorePhone.getText().toString()))
                map.put("telephone", mStorePhone.getText().toString());
        }else if(!mStorePhone.getText().toString().isEmpty())
        {
            map.put("telephone", mStorePhone.getText().toString());
        }

        if(mStore.secondaryPhone != null && !mStore.secondaryPhone.isEmpty() && !mStore.secondaryPhone.equals("null"))
        {
            if(!mStore.secondaryPhone.equals(mSecondaryStorePhone.getText().toString()))
                map.put("telephone2", mSecondaryStorePhone.getText().toString());
        }else if(!mSecondaryStorePhone.getText().toString().isEmpty())
        {
            map.put("telephone2", mSecondaryStorePhone.getText().toString());
        }

        if(mStore.web != null && !mStore.web.isEmpty() && !mStore.web.equals("null"))
        {
            if(!mStore.web.equals(mStoreSite.getText().toString()))
                map.put("web", mStoreSite.getText().toString());
        }else if(!mStoreSite.getText().toString().isEmpty())
        {
            map.put("web", mStoreSite.getText().toString());
        }

        if(mStore.email != null && !mStore.email.isEmpty() && !mStore.email.equals("null"))
        {
            if(!mStore.email.equals(mStoreEmail.getText().toString()))
                map.put("e_mail", mStoreEmail.getText().toString());
        }else if(!mStoreEmail.getText().toString().isEmpty())
        {
            map.put("e_mail",mStoreEmail.getText().toString());
        }

        if(mStore.facebook != null && !mStore.facebook.isEmpty() && !mStore.facebook.equals("null"))
        {
            if(!mStore.facebook.equals(mStoreFb.getText().toString()))
                map.put("facebook", mStoreFb.getText().toString());
        }
        else if(!mStoreFb.getText().toString().isEmpty())
        {
            map.put("facebook", mStoreFb.getText().toString());
        }

        if(mStore.instagram != null && !mStore.instagram.isEmpty() && !mStore.instagram.equals("null"))
        {
            if(!mStore.instagram.equals(mStoreInstagram.getText().toString()))
                map.put("instagram", mStoreInstagram.getText().toString());
        }
        else if(!mStoreInstagram.getText().toString().isEmpty())
        {
            map.put("instagram", mStoreInstagram.getText().toString());
        }

        if(mStore.openingTime != null && !mStore.openingTime.isEmpty() && !mStore.openingTime.equals("null"))
        {
            if(!mStore.openingTime.equals(mStoreHours.getText().toString()))
                map.put("opening_time", mStoreHours.getText().toString());
        }
        else if(!mStoreHours.getText().toString().isEmpty())
        {
            map.put("opening_time", mStoreHours.getText().toString());
        }

        // Coordinates and the visible description are sent together, and only after the location
        // manager reported a new place.
        if(hasChangedLocation){
            map.put("lat",  String.valueOf(mStoreLocation.getLocation().getLatitude()));
            map.put("lng", String.valueOf(mStoreLocation.getLocation().getLongitude()));
            map.put("position_description", mStorelocationText.getText().toString());
        }

        // With no stored discount, the value is sent only when it parses to 1 through 100. For
        // example "15" is sent, while "0" or "150" are not.
        if(mStore.getFixedDiscountPercentage() == null) {
            if(
                    mStoreFixedDiscount.getText() != null &&
                    mStoreFixedDiscount.getText().length() > 0 &&
                    Integer.parseInt(mStoreFixedDiscount.getText().toString()) > 0 &&
                    Integer.parseInt(mStoreFixedDiscount.getText().toString()) <= 100
            ) {
                map.put("discount_percentage", mStoreFixedDiscount.getText().toString());
            }
        } else if(mStoreFixedDiscount.getText() != null) {
            // With a stored discount, empty text counts as 0, and 0 is sent as "" to clear it. For
            // example, stored 10 with an empty field sends discount_percentage="". Stored 10 with
            // "10" sends nothing, and values above 100 are never sent.
            String storeFixedDiscount =  mStoreFixedDiscount.getText().toString();
            if(mStoreFixedDiscount.getText().length() == 0) {
                storeFixedDiscount = "0";
            }
            if(mStore.getFixedDiscountPercentage() != Integer.parseInt(storeFixedDiscount) &&
                    Integer.parseInt(storeFixedDiscount) <= 100){
                map.put("discount_percentage", storeFixedDiscount.equals("0") ? "" : storeFixedDiscount);
            }
        }
        return map;
    }

    private void updateProfileStore(){
        // Nothing is sent when mStore is null. An empty diff completes at once, because user data
        // and payments were already handled.
        if(mStore != null) {
            Map<String, String> map = getChangedFieldsStore();
            if (map.isEmpty())
                onUpdatingComplete();
            else {
                isExitFromAreYouSureDialog = true;
                Client.getInstance().updateStore(map, mStore, new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        onUpdatingComplete();
                    }
                    @Override
                    public void onFailure(NetworkError err) {
                        // A store failure re-arms the save prompt, stops loading and shows the
                        // matched server error. The user data and payment methods already uploaded
                        // are kept.
                        isExitFromAreYouSureDialog = false;
                        mainActivity.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.EDIT_PROFILE);
                        Toast.makeText(VelveTorApplication.getAppContext(), Client.matchError(VelveTorApplication.getAppContext(), err), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void haveToHideKeyboard()
    {
        // Called by AutocompleteLocation so the keyboard closes while a location is being chosen.
        hideKeyboard();
    }

    @Override
    public void onFailedLocation() {
        Toast.makeText(getActivity(), getString(R.string.impossible_location), Toast.LENGTH_SHORT).show();
    }

    private void presentSelectPictureMenu()
    {
        // Without write storage permission, only the settings dialog appears. This path never
        // shows the system permission prompt.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Dialog buttons: negative opens the gallery, neutral cancels, and positive, added
            // below, takes a camera photo.
            builder.setTitle(R.string.photo_upload).setMessage(R.string.choose).setNegativeButton(R.string.photo_choose_library,new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    presentGallery();
                }
            }).setNeutralButton(R.string.cancel,new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    dialog.dismiss();
                }
            });

            final Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Checked before the dialog is built, so the same result both guards the camera launch
            // and disables the camera button when no app can handle the capture intent.
            final boolean resolve = (takePicIntent.resolveActivity(getActivity().getPackageManager()) != null);

            builder.setPositiveButton(R.string.photo_choose_camera,new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // The MainActivity flag is set as soon as the camera button is tapped, before
                    // the launch itself.
                    MainActivity.isComingFromCamera = true;
                    if(resolve) {
                        try {
                            // The temporary file is shared through FileProvider using the
                            // authority in the app metadata. Case 113 in onActivityResult calls
                            // tmpCameraFile again and crops that URI, so capture and crop rely on
                            // both calls naming the same file.
                            final File file = FormatUtils.getInstance().tmpCameraFile(VelveTorApplication.getAppContext());
                            Uri photoURI = FileProvider.getUriForFile(VelveTorApplication.getAppContext(),
                                    VelveTorApplication.getApplicationMetadata().getString("FILE_PROVIDER_AUTHORITY"),
                                    file);
                            takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(takePicIntent, 113);
                        }catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(@androidx.annotation.NonNull DialogInterface dialogInterface) {
                    ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(resolve);
                }
            });
            dialog.show();
        }
    }

    private void presentGallery() {
        // Gallery picking allows a single JPEG, loaded with XTPicassoEngine. The result comes back
        // under request code 115.
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG))
                .maxSelectable(1)
                .imageEngine(new XTPicassoEngine())
                .showSingleMediaType(true)
                .theme(R.style.XTMatisseTheme)
                .forResult(115);
    }

    private void requestPermissions()
    {
        // Only explains the need and offers the app settings screen. It does not call the platform
        // permission request.
        showMustEnablePermission();
    }
    private void showMustEnablePermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.permission_dialog_storage)
                .setPositiveButton(R.string.no_gps_settings, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Opens this app's details page in system settings. The flags start it as
                        // a new task that is left out of recents and history.
                        final Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        getActivity().startActivity(i);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    private void showWriteExternalStorageRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.core_permission_write_title)
                .setMessage(R.string.core_permission_write_message)
                .setPositiveButton(R.string.core_permission_allow, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Request code 870 is the one onRequestPermissionsResult checks before
                        // reopening the picture menu.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 870);
                    }
                })
                .setNegativeButton(R.string.core_permission_deny, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the write permission is granted under 870, the picture menu opens again. Any other
        // request code is only passed to super.
        if(requestCode == 870) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presentSelectPictureMenu();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Flow: a capture (113) or a single gallery pick (115) starts the cropper, and the crop
        // result (203) sets the avatar. Non-OK results in each case are ignored.
        switch (requestCode)
        {
            // camera capture
            case 113:
                if (resultCode == Activity.RESULT_OK)
                {
                    try {
                        // The crop source is rebuilt from tmpCameraFile, not taken from the
                        // returned intent, because the camera wrote into the URI passed as
                        // EXTRA_OUTPUT.
                        final File  file = FormatUtils.getInstance().tmpCameraFile(VelveTorApplication.getAppContext());
                        CropImage
                                .activity(FileProvider.getUriForFile(VelveTorApplication.getAppContext(),
                                        VelveTorApplication.getApplicationMetadata().getString("FILE_PROVIDER_AUTHORITY"),
                                        file))
                                .start(VelveTorApplication.getAppContext(), this);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                break;
            // gallery pick
            case 115:
                if(resultCode == Activity.RESULT_OK) {
                    List<Uri> mSelectedPhotos = Matisse.obtainResult(data);
                    // Only a one-item selection is cropped. Matisse was limited to one item in
                    // presentGallery.
                    if(mSelectedPhotos.size() == 1) {
                        CropImage.activity(mSelectedPhotos.get(0)).start(VelveTorApplication.getAppContext(), this);
                        // A picked gallery image is shown and stored as mAvatarUri only once the
                        // crop returns OK, which also sets hasChangedAvatar.
                    }
                }
                break;

            // crop result
            case 203:
                // The crop result is read from the intent before the result code is checked. It is
                // used only when the result is OK.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if(resultCode == Activity.RESULT_OK) {
                    hasChangedAvatar = true;
                    onImageReady(result.getUri());
                }
                break;
        }
    }

    private void onImageReady(final Uri uri)
    {
        // The view shows the local file at once, and the URI waits for the next updateUser call.
        mAvatarUri = uri;
        mUserImage.setImageURI(uri);
    }

    /**
     * Set only by a successful crop. It lets updateProfile upload even when no text field changed,
     * and it makes backPressed ask before leaving.
     */
    private boolean hasChangedAvatar = false;

    @Override
    public void onVenueClick(XTVenue venue)
    {
        String checkinText = VelveTorApplication.getAppContext().getResources().getString(R.string.venues_at);
        // The label has the form prefix, space, venue name, comma, space, address. With no venue
        // location the address part is empty, leaving the text ending in ", ".
        mCheckin.setText(checkinText + " " + venue.getName() + ", " + (venue.getVenueLocation() != null ? venue.getVenueLocation().getAddress() : ""));
        mCheckInSelect.setVisibility(View.GONE);
        mCheckInClose.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean backPressed() {
        // Returning false lets MainActivity perform the normal back action, and true means this
        // fragment consumed the press. The one-shot flag lets a press through right after a save
        // started or after No in the dialog.
        if(isExitFromAreYouSureDialog) {
            isExitFromAreYouSureDialog = false;
            return false;
        }
        try {
            // When another fragment is on top of the parent manager, the press belongs to that
            // fragment. An IllegalStateException from the manager just skips this check.
            if (getParentFragmentManager().getFragments().size() > 0 &&
                    !(getParentFragmentManager().getFragments().get(getParentFragmentManager().getFragments().size() - 1) instanceof EditProfileFragment)) {
                return false;
            }
        }catch (IllegalStateException e){
        }

        if(isUserNull){
            return false;
        }
        User user = new User();
        // A Store is built from the form for comparison. The coordinates come from the hidden
        // AutocompleteLocation that bindStore filled, and an empty discount counts as 0.
        if(mStore != null) {
            Store store = new Store();
            store.store_name = mStoreName.getText().toString();
            store.phone = mStorePhone.getText().toString();
            store.secondaryPhone = mSecondaryStorePhone.getText().toString();
            store.web = mStoreSite.getText().toString();
            store.email = mStoreEmail.getText().toString();
            store.facebook = mStoreFb.getText().toString();
            store.instagram = mStoreInstagram.getText().toString();
            store.openingTime = mStoreHours.getText().toString();
            store.lat = mStoreLocation.getLocation().getLatitude();
            store.lon = mStoreLocation.getLocation().getLongitude();
            int discount = 0;
            if(mStoreFixedDiscount.getText() != null && !mStoreFixedDiscount.getText().toString().isEmpty()) {
                discount = Integer.parseInt(mStoreFixedDiscount.getText().toString());
            }
            store.fixedDiscountPercentage = discount;
            // The prompt needs both a field-level difference and a non-empty upload diff, so edits
            // that would send nothing do not block leaving.
            if(!areStoresTheSame(store) && getChangedFieldsStore().size() > 0){
                showAreYousSure();
                return true;
            }
        }
        user.name = mNameEditView.getText().toString();
        user.surname = mLastNameEditView.getText().toString();
        user.address = mAddressEditView.getText().toString();
        // The check-in prefix and space are stripped the same way as in getChangedFieldsUser. An
        // empty label leaves the check-in null.
        if(mCheckin.getText() != null && !mCheckin.getText().toString().isEmpty()) {
            user.setPositionCheckin(mCheckin.getText().toString().substring(VelveTorApplication.getAppContext().getResources().getString(R.string.venues_at).length() + 1));
        }
        user.profileStatus = mStatus.getText().toString();
        user.city = mCityEditView.getText().toString();
        // With no country chosen, "" is used. areUsersTheSame maps "" and null to the same marker,
        // so an unset country matches an unset stored one.
        if(country_code != null) {
            user.country_code = country_code.getId();
        }
        else{
            user.country_code ="";
        }
        user.placeOfBirth = mPlaceOfBirth.getText().toString();
        user.gender = gender;
        user.dateOfBirth = dateBirth;


        // Same two-part rule as for the store. A new avatar alone is also enough to prompt.
        if(!areUsersTheSame(user) && getChangedFieldsUser().size() > 0)
        {
            showAreYousSure();
            return true;
        }

        if (hasChangedAvatar)
        {
            showAreYousSure();
            return true;
        }

        return false;
    }

    /**
     * Returns true when nothing the user can edit differs from mUser. This has a side effect: any
     * field of mUser holding null or the literal string "null" is rewritten in place to "".
     * getChangedFieldsUser treats "", null and "null" all as unset, so later diffs are unaffected.
     */
    private boolean areUsersTheSame(User userTmp){
        // With no loaded user there is nothing to compare, so the form counts as unchanged.
        if(mUser == null){
            return true;
        }
        mUser.name = mUser.name == null || mUser.name.equals("null") ? "": mUser.name;
        if(!userTmp.name.equals(mUser.name)) return false;

        mUser.surname = mUser.surname == null || mUser.surname.equals("null") ? "": mUser.surname;
        if(!userTmp.surname.equals(mUser.surname)) return false;

        mUser.address = mUser.address == null || mUser.address.equals("null") ? "": mUser.address;
        if(!userTmp.address.equals(mUser.address)) return false;


        mUser.setPositionCheckin(mUser.getPositionCheckin());
        // Null check-ins on either side become the string "null", so two missing check-ins compare
        // equal, while a missing one and a set one do not.
        String poststionCheckin = (userTmp.getPositionCheckin() == null) ? "null" : userTmp.getPositionCheckin();
        String positionStringUser = (mUser.getPositionCheckin() == null) ? "null" : mUser.getPositionCheckin();

        if(!poststionCheckin.equals(positionStringUser)) return false;

        mUser.profileStatus = mUser.profileStatus == null || mUser.profileStatus.equals("null") ? "": mUser.profileStatus;
        if(!userTmp.profileStatus.equals(mUser.profileStatus)) return false;

        mUser.city = mUser.city == null || mUser.city.equals("null") ? "": mUser.city;
        if(!userTmp.city.equals(mUser.city)) return false;

        mUser.country_code = mUser.country_code == null || mUser.country_code.equals("null") ? "": mUser.country_code;
        // For the country, null, "null" and "" all become "null" on both sides. For example, a
        // user with no stored country and no pick compares "null" with "null".
        String userTmpCountry = userTmp.country_code == null || userTmp.country_code.equals("null") || userTmp.country_code.isEmpty() ? "null" : userTmp.country_code;
        String userCountry = mUser.country_code == null || mUser.country_code.equals("null") || mUser.country_code.isEmpty() ? "null": mUser.country_code;

        if(!userTmpCountry.equals(userCountry)) return false;

        mUser.placeOfBirth = mUser.placeOfBirth == null || mUser.placeOfBirth.equals("null") ? "": mUser.placeOfBirth;
        if(!userTmp.placeOfBirth.equals(mUser.placeOfBirth)) return false;

        // Gender is compared by reference here, unlike the equals check in getChangedFieldsUser.
        if(userTmp.gender != mUser.gender) return false;

        // If both birth dates are missing, the forms match, because gender and the other fields
        // were already checked above.
        if(userTmp.dateOfBirth == null && mUser.dateOfBirth == null) return true;
        if(!userTmp.dateOfBirth.equals(mUser.dateOfBirth)) return false;

        return true;
    }

    private boolean areStoresTheSame(Store storeTmp){

        // Like areUsersTheSame, it rewrites "null" values in mStore to "" in place. It compares
        // name, phone, web, email, Facebook, Instagram and opening hours, then treats any picked
        // location as a change.
        mStore.store_name = mStore.store_name.equals("null") ? "": mStore.store_name;
        if(!storeTmp.store_name.equals(mStore.store_name)) return false;

        mStore.phone = mStore.phone.equals("null") ? "": mStore.phone;
        if(!storeTmp.phone.equals(mStore.phone)) return false;

        mStore.web = mStore.web.equals("null") ? "": mStore.web;
        if(!storeTmp.web.equals(mStore.web)) return false;

        mStore.email = mStore.email.equals("null") ? "": mStore.email;
        if(!storeTmp.email.equals(mStore.email)) return false;

        mStore.facebook = mStore.facebook.equals("null") ? "": mStore.facebook;
        if(!storeTmp.facebook.equals(mStore.facebook)) return false;

        mStore.instagram = mStore.instagram.equals("null") ? "": mStore.instagram;
        if(!storeTmp.instagram.equals(mStore.instagram)) return false;

        mStore.openingTime = mStore.openingTime.equals("null") ? "": mStore.openingTime;
        if(!storeTmp.openingTime.equals(mStore.openingTime)) return false;

        if(hasChangedLocation) return false;

        return true;
    }

    private void showAreYousSure()
    {
        // Built on Client's last displayed activity, which the No branch casts to MainActivity and
        // sends back.
        final Activity activity = Client.getInstance().getLastActivityDisplayed();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.are_you_sure).setMessage(R.string.wouldnt_you_like_to_save)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Save hides the keyboard and clicks the send button, so the full check
                        // and upload chain of sendData runs. On success it leaves through
                        // onUpdatingComplete.
                        dialog.dismiss();
                        hideKeyboard();
                        mSend.performClick();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // No arms the one-shot flag and removes MainActivity's back-press hook, then
                // presses back on the activity, so this press leaves without another prompt.
                isExitFromAreYouSureDialog = true;
                ((MainActivity) activity).clearOnBackPressed();
                dialog.dismiss();
                hideKeyboard();
                activity.onBackPressed();
            }
        });

        builder.create().show();
    }

    /*
     *                          Accepted payments
     */

    private void presentSelectPaymentMethods(){
        AcceptedPaymentsFragment fragment = AcceptedPaymentsFragment.newInstance();
        // The picker opens with the current selection, not the server one, so unsaved picks
        // survive reopening it.
        fragment.setPreviouslyAcceptedPayments(currentlySelectedPaymentMethods);
        fragment.setCallback(this);

        // The dialog is shown on the parent manager, while the listener watches the child manager
        // of MainActivity's active fragment. When an AcceptedPaymentsFragment is destroyed, the
        // listener re-enables the row and unregisters itself.
        acceptedPaymentClickCallback = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentDestroyed(fm, f);
                if(f instanceof AcceptedPaymentsFragment){
                    acceptedPaymentButton.setEnabled(true);
                    mainActivity.getActive().getChildFragmentManager().unregisterFragmentLifecycleCallbacks(acceptedPaymentClickCallback);
                }
            }
        };
        // The false argument limits the callback to fragments directly in that manager, without
        // nested children.
        mainActivity.getActive().getChildFragmentManager().registerFragmentLifecycleCallbacks(acceptedPaymentClickCallback, false);

        fragment.show(getParentFragmentManager(), fragment.getClass().getName());
    }

    @Override
    public void onApplyAcceptedPayments(List<PaymentMethod> paymentMethodList) {
        // Only the in-memory selection and its label change here. The server is updated later by
        // updateStore during send. An empty list clears the label, one method shows its name, and
        // more show the multiple methods string.
        currentlySelectedPaymentMethods = paymentMethodList;
        if(paymentMethodList.isEmpty()){
            paymentMethodsTextView.setText("");
        }
        else{
            if(currentlySelectedPaymentMethods.size() == 1){
                paymentMethodsTextView.setText(currentlySelectedPaymentMethods.get(0).getName());
            } else {
                paymentMethodsTextView.setText(VelveTorApplication.getAppContext().getResources().getString(R.string.multiple_payment_methods_string));
            }
        }
    }

    /*
     *                          Facebook pages
     */


    private void handleFacebookLogin() {
        /*
         * If the access token has been generated for the current user we shouldn't need to login the user
         */
        if(loginHandler.getCurrentAccessToken() != null){
            presentFacebookPagesFragment();
            return;
        }

        // The loading indicator covers only the login itself. Success, cancel and error each stop
        // it, and only success goes on to the page chooser.
        mainActivity.startLoading(getLifecycle(), BaseActivity.LoadingCaller.FACEBOOK_EDIT_PROFILE);

        loginHandler.loginFacebook(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mainActivity.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FACEBOOK_EDIT_PROFILE);
                presentFacebookPagesFragment();
            }

            @Override
            public void onCancel() {
                mainActivity.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FACEBOOK_EDIT_PROFILE);
            }

            @Override
            public void onError(FacebookException error) {
                mainActivity.stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FACEBOOK_EDIT_PROFILE);
            }
        }, true);
    }

    private void presentFacebookPagesFragment() {
        // The page dialog is opened through LifecycleResumeStateObserver on this fragment's
        // lifecycle, on the child fragment manager. The chosen page id is written into the
        // Facebook field, where the store diff picks it up.
        new LifecycleResumeStateObserver(getLifecycle(), () -> {
            FragmentManager fragmentManager = getChildFragmentManager();
            FacebookPagesFragment fragment = FacebookPagesFragment.Instance.newInstance();
            fragment.setPageSelectListener(page -> mStoreFb.setText(page.getId()));
            fragment.show(fragmentManager, InfoFragment.class.getName());
        });
    }

    public VelvetorLoginThirdPartsHandler getLoginHandler(){
        // Gives other classes the same handler this fragment uses for Facebook login.
        return loginHandler;
    }


    /*
     *                          Errors
     */

    private final int STORE_NETWORK_STATUS_ERROR = 496;

}
