/*
 * Runs the second sign-up step: birth date, gender and country picked from dialogs, plus two
 * consent checkboxes, sent together with the username, email and password passed in. onViewCreated
 * restores the credentials from the arguments into static fields and turns one word of each
 * consent label into a link. It also opens a picker when a field's container is tapped, and
 * registers each input so any toggle or text change re-runs isValid to set the submit button's
 * state. Picker choices land in dateBirth, mGender and mCountry, which sendSignUp turns into
 * server values. On success a non-cancelable dialog appears whose confirm button notifies the
 * static SignUpSuccessListener and goes back.
 */
package com.nordabex.velvetor.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTCountryLocale;
import com.nordabex.velvetor.model.XTGender;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.ad.DatePickerCallback;
import com.nordabex.velvetor.ui.ad.DatePickerFragment;
import com.nordabex.velvetor.ui.picker.CountryDialog;
import com.nordabex.velvetor.ui.picker.GenderDialog;
import com.nordabex.velvetor.ui.picker.PickerDialogInterface;
import com.nordabex.velvetor.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProfilingFragment extends RootFragment {

    private static final String TAG = "ProfilingFragment";
    private static final String ARG_USERNAME = "username";
    private static final String ARG_EMAIL = "email";
    private static final String ARG_PASSWORD = "password";

    /**
     * Base address for both consent links; launchUrl receives it joined with endPrivacy or
     * endTerms, so each suffix has to start with its own slash.
     */
    private String mUrl = "https://www.sample-app.example";
    private String endPrivacy = "/privacy.html";
    private String endTerms = "/termini-condizioni.html";

    /**
     * Set only by the date picker callback and null until a date is chosen; sendSignUp formats it
     * for the server.
     */
    private Date dateBirth;
    /**
     * Set by the country picker; only its getId() is sent.
     */
    private XTCountryLocale mCountry;
    /**
     * Set by the gender picker; its getValueForServer() is sent, while the label shows getValue().
     */
    private XTGender mGender;

    /**
     * Static, so these hold the values from whichever instance last ran onViewCreated and outlive
     * the view; the submit click reads them from here, not from the arguments.
     */
    private static String mUsername;
    private static String mEmail;
    private static String mPassword;
    private XTDeactivableButton mSubmit;
    private CheckBox checkBoxPolicy;
    private CheckBox checkBoxTerms;
    private AppCompatTextView mPrivacyTextView;
    private AppCompatTextView mTermsTextView;
    private VelvetorProfilingTextView mDateBirthView;
    private VelvetorProfilingTextView mCountryView;
    private VelvetorProfilingTextView mGenderView;
    /**
     * Shared by every instance and set through setSignupSuccessListener; the success dialog's
     * confirm button calls it directly, so it has to be set before sign-up can complete.
     */
    static SignUpSuccessListener signUpSuccessListener;
    /**
     * Kept in a field so the confirm listener built in sendSignUp can dismiss the very dialog it
     * is attached to; it is assigned only after that listener is created.
     */
    InfoFragment infoFragment;

    /**
     * The credentials go into the arguments Bundle, from which the view restores them into the
     * static fields.
     */
    public static ProfilingFragment newInstance(String username, String email, String password) {
        ProfilingFragment p = new ProfilingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_PASSWORD, password);
        p.setArguments(args);
        return p;
    }

    @Override
    public String getRootFragmentToolbarName() {
        return null;
    }

    /**
     * Replaces the single listener shared by all instances, so the last call wins.
     */
    public static void setSignupSuccessListener(SignUpSuccessListener listener) {
        signUpSuccessListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profiling_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every view creation, so a recreated view reloads the same credentials; this
        // expects the arguments Bundle set by newInstance.
        mUsername = getArguments().getString(ARG_USERNAME);
        mEmail = getArguments().getString(ARG_EMAIL);
        mPassword = getArguments().getString(ARG_PASSWORD);

        // Runs on each view creation, before any tap can open the country picker that lists
        // getAllCountries.
        XTCountryLocale.init();

        // The consent checkboxes and their labels are all enrolled; enrollFieldForValidation
        // chooses the listener by runtime type, a check listener for AppCompatCheckBox and a text
        // watcher for AppCompatTextView.
        checkBoxPolicy = view.findViewById(R.id.profiling_fragment_policy);
        enrollFieldForValidation(checkBoxPolicy);

        mPrivacyTextView = view.findViewById(R.id.profiling_fragment_policy_text);
        enrollFieldForValidation(mPrivacyTextView);

        checkBoxTerms = view.findViewById(R.id.profiling_fragment_terms);
        enrollFieldForValidation(checkBoxTerms);

        mTermsTextView = view.findViewById(R.id.profiling_fragment_terms_text);
        enrollFieldForValidation(mTermsTextView);

        String privacyFormatWithPrivacy = getContext().getString(R.string.privacy_policy_format, getContext().getString(R.string.privacy_policy_arg_privacy));
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(privacyFormatWithPrivacy);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                launchUrl(mUrl + endPrivacy);
            }
        };
        String privacy = getContext().getString(R.string.privacy_policy_arg_privacy);
        spannableStringBuilder.setSpan(clickableSpan, privacyFormatWithPrivacy.indexOf(privacy),
                privacyFormatWithPrivacy.indexOf(privacy) + privacy.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Setting the text already fires the watcher enrolled above, while mSubmit is still unset
        // at first creation.
        mPrivacyTextView.setText(spannableStringBuilder);
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the link
        // would be drawn but would not react.
        mPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Same construction for the terms label, whose span opens the terms suffix instead.
        String privacyFormatWithTerms = getContext().getString(R.string.privacy_policy_format, getContext().getString(R.string.privacy_policy_arg_terms));
        SpannableStringBuilder spannableStringBuilderTerms = new SpannableStringBuilder(privacyFormatWithTerms);
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                launchUrl(mUrl + endTerms);
            }
        };
        String terms = getContext().getString(R.string.privacy_policy_arg_terms);
        spannableStringBuilderTerms.setSpan(clickableSpanTerms, privacyFormatWithTerms.indexOf(terms),
                privacyFormatWithTerms.indexOf(terms) + terms.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTermsTextView.setText(spannableStringBuilderTerms);
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mDateBirthView = view.findViewById(R.id.profiling_fragment_date_birth);
        mDateBirthView.setDisappearingTextView(view.findViewById(R.id.profiling_fragment_date_birth_title));
        // The whole container is the tap target, not only the value view.
        view.findViewById(R.id.profiling_fragment_date_birth_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDateBirth(mDateBirthView);
            }
        });
        enrollFieldForValidation(mDateBirthView);

        mGenderView = view.findViewById(R.id.profiling_fragment_gender);
        mGenderView.setDisappearingTextView(view.findViewById(R.id.profiling_fragment_gender_title));
        view.findViewById(R.id.profiling_fragment_gender_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerGender(mGenderView);
            }
        });
        enrollFieldForValidation(mGenderView);

        mCountryView = view.findViewById(R.id.profiling_fragment_country);
        mCountryView.setDisappearingTextView(view.findViewById(R.id.profiling_fragment_country_title));
        view.findViewById(R.id.profiling_fragment_country_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerCountry(mCountryView);
            }
        });
        enrollFieldForValidation(mCountryView);

        // The submit click first shows the loading state on the last displayed activity, cast to
        // LoginActivity, then sends the stored credentials and picked values; both sendSignUp
        // callbacks hide that state again.
        mSubmit = view.findViewById(R.id.profiling_fragment_signup_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).enableLoading(getLifecycle());
                sendSignUp(mUsername, mEmail,
                        mPassword,
                        dateBirth,
                        mCountry,
                        mGender);
            }
        });
    }

    /**
     * Hooks a field so that any change re-evaluates the whole form through isValid. The mSubmit
     * null check is needed because fields are enrolled before mSubmit is looked up, and the
     * consent labels get their text, firing their watchers, in the meantime.
     */
    private void enrollFieldForValidation(View field) {
        if (field instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) field).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mSubmit != null)
                        mSubmit.setButtonActive(isValid());
                }
            });
        }

        if (field instanceof AppCompatTextView) {
            ((AppCompatTextView) field).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mSubmit != null)
                        mSubmit.setButtonActive(isValid());
                }
            });
        }
    }

    /**
     * Opens the date picker with getMinimumBirthdayInMillis as one bound, under the parent
     * fragment manager.
     */
    private void pickerDateBirth(final VelvetorProfilingTextView textView) {
        DatePickerFragment dateRangePickerFragment = DatePickerFragment.newInstance(
                false,
                0L,
                getMinimumBirthdayInMillis(),
                new DatePickerCallback() {
                    @Override
                    public void setDate(int day, int month, int year, int hour, int minute) {
                        // Starts from the current moment and overwrites year, month and day only,
                        // so the time of day at picking stays in dateBirth. month goes straight
                        // into Calendar.MONTH, which counts from 0, so the picker must pass 0 for
                        // January.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        // If the view is enrolled, setting the text fires its watcher and re-runs
                        // isValid before dateBirth is assigned below; isValid reads only the text,
                        // so this order does not change the result.
                        textView.setText(FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(calendar.getTime()));

                        dateBirth = calendar.getTime();
                    }
                });
        dateRangePickerFragment.show(getParentFragmentManager(), "datePicker");
    }

    // Latest selectable birth date: 16 years before today
    private long getMinimumBirthdayInMillis() {
        // Calendar.add shifts only the year and keeps month, day and the current time of day, so
        // the bound moves forward as time passes.
        Calendar minimumBirthday = Calendar.getInstance();
        minimumBirthday.add(Calendar.YEAR, -16);
        return minimumBirthday.getTimeInMillis();
    }

    /**
     * The choice updates the label, which through its watcher can refresh the submit state, and
     * then records mGender. The list is handed over right after show(), which only schedules the
     * dialog's transaction.
     */
    private void pickerGender(final VelvetorProfilingTextView textView) {
        GenderDialog genderDialog = GenderDialog.newInstance("NOT INIT");
        genderDialog.setCallback(new PickerDialogInterface<XTGender>() {
            @Override
            public void onPositiveButton(XTGender itemClicked) {
                textView.setText(itemClicked.getValue());
                mGender = itemClicked;
            }
        });
        List<XTGender> genders = XTGender.getAllGenders(getContext());
        genderDialog.show(getChildFragmentManager(), TAG);
        genderDialog.setData(genders);
    }

    /**
     * Works like pickerGender but uses getAllCountries and records mCountry.
     */
    private void pickerCountry(final VelvetorProfilingTextView textView) {
        CountryDialog countryDialog = CountryDialog.newInstance("NOT INIT");
        countryDialog.setCallback(new PickerDialogInterface<XTCountryLocale>() {
            @Override
            public void onPositiveButton(XTCountryLocale itemClicked) {
                textView.setText(itemClicked.getValue());
                mCountry = itemClicked;
            }
        });
        List<XTCountryLocale> countries = XTCountryLocale.getAllCountries();
        countryDialog.show(getChildFragmentManager(), TAG);
        countryDialog.setData(countries);
    }

    /**
     * Judges the form by the displayed text of the three fields, not by dateBirth, mCountry or
     * mGender. Views are null until onViewCreated reaches them, and the form then counts as
     * invalid. All five conditions must hold: three non-empty fields and both boxes checked.
     */
    private boolean isValid() {
        if (mDateBirthView == null || mCountryView == null || mGenderView == null)
            return false;

        String date_birth = mDateBirthView.getText().toString();
        String country = mCountryView.getText().toString();
        String gender = mGenderView.getText().toString();

        if (date_birth.isEmpty()) {
            return false;
        }

        if (country.isEmpty()) {
            return false;
        }

        if (gender.isEmpty()) {
            return false;
        }

        if (!checkBoxTerms.isChecked()) {
            return false;
        }

        if (!checkBoxPolicy.isChecked()) {
            return false;
        }

        return true;
    }

    /**
     * Converts the picked values to server form: country id, birth date through
     * birthFormatForServer, gender through getValueForServer. birthDate, the country and the
     * gender are all dereferenced here, so each must have been picked before submit.
     */
    private void sendSignUp(String username, String
            email, String password, Date birthDate, XTCountryLocale
                                    xtCountryLocale, XTGender xtGender) {

        FormatUtils formatUtils = FormatUtils.getInstance();
        String countryId = xtCountryLocale.getId();
        String date_birth = formatUtils.birthFormatForServer(birthDate);
        String gender = xtGender.getValueForServer();

        Client.getInstance().signup(username,
                email,
                password,
                date_birth,
                countryId,
                gender,
                new NetworkCallback<User>() {
                    @Override
                    public void onSuccess(User result) {

                        // Both callbacks hide the loading state only when the last displayed
                        // activity is still a LoginActivity.
                        if (Client.getInstance().getLastActivityDisplayed() instanceof LoginActivity)
                            ((LoginActivity) Client.getInstance().getLastActivityDisplayed()).disableLoading(getLifecycle());

                        View.OnClickListener confirmListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(infoFragment == null && getActivity() != null && !(getActivity() instanceof LoginActivity))
                                    return;

                                // Closes the dialog, notifies the static listener, then leaves
                                // through the activity's back handling.
                                infoFragment.dismiss();

                                signUpSuccessListener.onSignupSuccess();
                                getActivity().onBackPressed();
                            }
                        };

                        // A detached fragment has no context for the dialog's strings, so no
                        // dialog is shown, but the loading state has already been cleared.
                        if (getContext() == null)
                            return;

                        infoFragment = InfoFragment.newInstance(getContext().getResources().getString(R.string.popup_confirm_email_after_registration_title),
                                getContext().getResources().getText(R.string.popup_confirm_email_after_registration_message),
                                null,
                                confirmListener);

                        // Non-cancelable, so the confirm button's listener is the only way out of
                        // the dialog.
                        infoFragment.setCancelable(false);

                        new Utils().showInfo(infoFragment, ProfilingFragment.this);
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        if (Client.getInstance().getLastActivityDisplayed() instanceof LoginActivity) {
                            ((LoginActivity) Client.getInstance()
                                    .getLastActivityDisplayed())
                                    .disableLoading(getLifecycle());
                        }

                        if (getContext() == null)
                            return;

                        // Shown as a short toast only while the fragment still has a context.
                        Toast.makeText(getActivity(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Hands the URL to an app that handles ACTION_VIEW, such as a browser.
     */
    private void launchUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
