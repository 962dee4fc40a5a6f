/*
 * Builds a dialog that shows a title, an icon and either one text body or a mixed list of texts
 * and images, with one button or a positive and negative pair. The static factories write every
 * setting into static fields, so the last factory call configures whichever instance next runs
 * onCreateView, and all instances share that state. onCreateView reads those fields to size the
 * container, fill the views and wire the buttons. When no listener is given, a button either
 * dismisses or runs the version-control handling. For soft version dialogs, dismissing or the
 * default negative button records in XTVersionControl whether the info or the warning dialog was
 * shown, based on the stored mode preference.
 */
package com.nordabex.velvetor.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.utils.XTAppCompatImageView;
import com.nordabex.velvetor.version_control.XTVersionControl;

import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends DialogFragment {
    /**
     * These are static, so every instance shares them; each factory overwrites them, and the
     * values stay until the next factory call.
     */
    private static String mTitle;
    private static Integer mTitleIcon;
    private static CharSequence mBody;
    private static View.OnClickListener mNegativeClickListener;
    private static String mPositiveButtonText;
    private static String mNegativeButtonText;
    private static View.OnClickListener mClickListener;
    /**
     * Body texts and images for the list-style dialog; while mBodyList is non-empty, setBody
     * builds views from these lists and ignores mBody.
     */
    private static List<CharSequence> mBodyList = new ArrayList<>();
    private static List<Integer> mBodyImages = new ArrayList<>();
    private static boolean shouldHaveTwoButtons;
    /**
     * Only the nine-argument factory sets this to true, and no other code resets it; it gates the
     * mode recording in onDismiss.
     */
    private static boolean isSoftFragment;
    private static String versionMode;
    public AppCompatTextView mBodyTextView;
    /**
     * Set by setPartialBodyClickable; onCreateView then shows clickableText instead of calling
     * setBody.
     */
    private boolean makeTextClickable = false;
    private SpannableStringBuilder clickableText;
    private LinearLayoutCompat mainContainer;

    /**
     * One-button text dialog; it does not touch mBodyList, mNegativeClickListener, isSoftFragment
     * or versionMode, so those keep whatever earlier calls left.
     */
    public static InfoFragment newInstance(final String title, final CharSequence body, final Integer image, final View.OnClickListener clickListener) {
        mTitle = title;
        mBody = body;
        mTitleIcon = image;
        mClickListener = clickListener;
        mPositiveButtonText = "";
        mNegativeButtonText = "";
        shouldHaveTwoButtons = false;
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null button texts become empty strings, so the isEmpty checks in the text setters cannot hit
     * null; an empty string keeps the layout's own label.
     */
    public static InfoFragment newInstance(final String title, final CharSequence body, final Integer image, final View.OnClickListener listener, final View.OnClickListener negativeButtonClickListener, String positiveButtonText, String negativeButtonText, boolean shouldHave2Buttons, String mode) {
        mTitle = title;
        mBody = body;
        mTitleIcon = image;
        mClickListener = listener;
        mNegativeClickListener = negativeButtonClickListener;
        mPositiveButtonText = positiveButtonText == null ? "" : positiveButtonText;
        mNegativeButtonText = negativeButtonText == null ? "" : negativeButtonText;
        shouldHaveTwoButtons = shouldHave2Buttons;
        isSoftFragment = true;
        versionMode = mode;
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The lists are stored by reference, so the clear in onDismiss also empties the caller's
     * lists; mBody is left as the previous call set it.
     */
    public static InfoFragment newInstance(final String title, final Integer image, final List<Integer> bodyImageList, final List<CharSequence> bodyList, final View.OnClickListener clickListener) {
        mTitle = title;
        mBodyList = bodyList;
        mTitleIcon = image;
        mBodyImages = bodyImageList;
        mClickListener = clickListener;
        mPositiveButtonText = "";
        mNegativeButtonText = "";
        shouldHaveTwoButtons = false;
        Bundle args = new Bundle();
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.info_fragment, container, false);

        AppCompatTextView twTitle = fragmentView.findViewById(R.id.info_fragment_title);
        mBodyTextView = fragmentView.findViewById(R.id.info_fragment_body);
        XTAppCompatImageView icTitle = fragmentView.findViewById(R.id.info_fragment_image);
        AppCompatButton mSendButton = fragmentView.findViewById(R.id.info_fragment_send_button);
        AppCompatButton mNegativeButton = fragmentView.findViewById(R.id.info_fragment_negative_button);
        AppCompatButton mPositiveButton = fragmentView.findViewById(R.id.info_fragment_positive_button);
        LinearLayout twoButtonsContainer = fragmentView.findViewById(R.id.info_two_buttons_container);
        mainContainer = fragmentView.findViewById(R.id.info_fragment_main_container);

        // Sizes the dialog from the screen in integer arithmetic: on a 1080x2400 display the width
        // is 1080*5/6 = 900 and the height is 2400*40/100 = 960.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        width = Math.round(width * 5 / 6);
        height = Math.round(height * 40 / 100);
        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(width, height);
        View infoContainer = fragmentView.findViewById(R.id.info_container);
        infoContainer.setLayoutParams(params);

        setTitle(twTitle);
        setTitleIcon(icTitle);
        setNegativeButtonText(mNegativeButton);
        setPositiveButtonText(mPositiveButton);
        // setPartialBodyClickable must run before this view is created for the link text to
        // appear; LinkMovementMethod lets the span receive taps.
        if (makeTextClickable) {
            mBodyTextView.setText(clickableText);
            mBodyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            setBody(fragmentView);
        }

        if (shouldHaveTwoButtons) {
            twoButtonsContainer.setVisibility(View.VISIBLE);
            mSendButton.setVisibility(View.GONE);
            // Without a positive listener, the positive button only dismisses.
            mPositiveButton.setOnClickListener(mClickListener == null ? new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dismiss();
                }
            } : mClickListener);

            // Default negative action: the stored mode reads as empty when the key is absent, so
            // equals never runs on null. WARNING and INFO each flag which soft dialog was shown,
            // and then XTVersionControl closes the dialog in every case.
            mNegativeButton.setOnClickListener(mNegativeClickListener == null ? v -> {
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        String versionControlMode = defaultSharedPreferences.contains("__VELVETOR_VERSION_CONTROL_MODE__") ? defaultSharedPreferences.getString("__VELVETOR_VERSION_CONTROL_MODE__", null) : "";
                        if (versionControlMode.equals("WARNING")) {
                            XTVersionControl.getInstance().setAlreadyShownSoftVersionDialogInfo(false);
                            XTVersionControl.getInstance().setAlreadyShownSoftVersionDialogWarning(true);
                        }
                        if (versionControlMode.equals("INFO")) {
                            XTVersionControl.getInstance().setAlreadyShownSoftVersionDialogInfo(true);
                            XTVersionControl.getInstance().setAlreadyShownSoftVersionDialogWarning(false);
                        }
                        XTVersionControl.getInstance().dismissVersionDialog();
                    }
                    : mNegativeClickListener);
        } else {
            // Single-button layout: the send button keeps its layout label unless positive text
            // was given, and a null listener means dismiss.
            twoButtonsContainer.setVisibility(View.GONE);
            if (mPositiveButtonText != null && mPositiveButtonText.length() > 0) {
                mSendButton.setText(mPositiveButtonText);
            }
            mSendButton.setVisibility(View.VISIBLE);
            mSendButton.setOnClickListener(mClickListener == null ? v -> dismiss() : mClickListener);
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Repeats the mode recording for cancelable soft dialogs, skipping it when the fragment has no
     * context, then clears the list body so the next list-style dialog starts empty.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isCancelable() && isSoftFragment && getContext() != null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String versionControlMode = defaultSharedPreferences.contains("__VELVETOR_VERSION_CONTROL_MODE__") ? defaultSharedPreferences.getString("__VELVETOR_VERSION_CONTROL_MODE__", null) : "";
            if (versionControlMode.equals("WARNING")) {
                XTVersionControl.getInstance().setAlreadyShownSoftVersionDialogInfo(false);
                XTVersionControl.getInstance().setAlreadyShownSoftVersionDialogWarning(true);
            }
            if (versionControlMode.equals("INFO")) {
                XTVersionControl.getInstance().setAlreadyShownSoftVersionDialogInfo(true);
                XTVersionControl.getInstance().setAlreadyShownSoftVersionDialogWarning(false);
            }
        }
        if (mBodyList.size() > 0) {
            mainContainer.removeAllViews();
            mBodyList.clear();
            mBodyImages.clear();
        }
    }

    /**
     * Makes the first occurrence of cta in mBody open urlClickable. mBody must be non-null and
     * must contain cta, because a missing cta gives indexOf -1 and an invalid span range. Only
     * onCreateView reads the result.
     */
    public void setPartialBodyClickable(String cta, String urlClickable) {
        SpannableStringBuilder span = new SpannableStringBuilder(mBody);
        ClickableSpan clickableSpanMobile = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                launchUrl(urlClickable);
            }
        };
        span.setSpan(clickableSpanMobile, mBody.toString().indexOf(cta), mBody.toString().indexOf(cta) + cta.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        makeTextClickable = true;
        clickableText = span;
    }

    private void launchUrl(String url) {
        if (!url.contains("https://") && !url.contains("http://")) { // Add scheme but only if missing
            url = "https://" + url;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException a) {
            try {
                Client.getInstance().getLastActivityDisplayed().startActivity(browserIntent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Returns NONE when no mode was passed to the nine-argument factory.
     */
    public String getMode() {
        return versionMode == null ? "NONE" : versionMode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void setTitle(AppCompatTextView twTitle) {
        twTitle.setText(mTitle);
    }

    /**
     * The gray tint is applied even when no icon was given, so it also colors the layout's default
     * image.
     */
    private void setTitleIcon(XTAppCompatImageView icTitle) {
        if (mTitleIcon != null) {
            icTitle.setCustomImage(mTitleIcon);
        }
        icTitle.setColorFilter(getContext().getResources().getColor(R.color.VelvetorAdDetailDarkGray), PorterDuff.Mode.SRC_IN);
    }

    /**
     * An empty text keeps the label defined in the layout; the same holds for the positive button
     * below.
     */
    private void setNegativeButtonText(AppCompatButton mNegativeButton) {
        if (!mNegativeButtonText.isEmpty()) {
            mNegativeButton.setText(mNegativeButtonText);
        }
    }

    private void setPositiveButtonText(AppCompatButton mPositiveButton) {
        if (!mPositiveButtonText.isEmpty()) {
            mPositiveButton.setText(mPositiveButtonText);
        }
    }

    /**
     * List-style body: hides the single text view and queues text i followed by image i. With 2
     * texts and 1 image the order is text0, image0, text1; the last pass, where i equals the
     * larger size, adds nothing because both size checks fail.
     */
    private void setBody(@NonNull final View view) {
        if (mBodyList.size() > 0) {
            mBodyTextView.setVisibility(View.GONE);
            List<View> views = new ArrayList<>();
            for (int i = 0; i <= Math.max(mBodyImages.size(), mBodyList.size()); i++) {
                if (mBodyList.size() > i) {
                    AppCompatTextView textView = new AppCompatTextView(view.getContext());
                    textView.setText(mBodyList.get(i));
                    textView.setTextColor(ContextCompat.getColor(VelveTorApplication.getAppContext(), R.color.VelvetorGrayDark));
                    views.add(textView);
                }
                if (mBodyImages.size() > i) {
                    AppCompatImageView bodyImage = new AppCompatImageView(view.getContext());
                    bodyImage.setImageResource(mBodyImages.get(i));
                    views.add(bodyImage);
                }
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Views are added in a posted runnable; each view gets its own copy of params, so the
            // 16dp bottom margin lands only on the last view.
            view.post(() -> {
                for (View v : views) {
                    v.setPadding(VelveTorApplication.dpToPx(16), 0, VelveTorApplication.dpToPx(16), 0);
                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(params);
                    if (views.get(views.size() - 1) == v) {
                        viewParams.setMargins(viewParams.leftMargin, viewParams.topMargin, viewParams.rightMargin, VelveTorApplication.dpToPx(16));
                    }
                    v.setLayoutParams(viewParams);
                    mainContainer.addView(v);
                }
            });
        } else {
            // No list body, so mBody is shown as plain text.
            mBodyTextView.setText(mBody);
        }
    }

    @Override
    public int getTheme() {
        return R.style.Theme_AppCompat_Dialog;
    }
}
