/*
 * Lets the user type a coupon code and send it to the server, with a note below the field whose
 * last phrase opens a web page. onCreateView binds the three views and onViewCreated builds the
 * note and wires the send button. activateCoupon rejects empty input locally, otherwise shows the
 * main activity's loading indicator and calls Client.sendCoupon. Both network callbacks stop the
 * indicator with the same lifecycle and COUPON_ACTIVATION key and then pass their toast, plus back
 * navigation on success, to a LifecycleResumeStateObserver on this fragment's lifecycle.
 */
package com.nordabex.velvetor.ui.promotion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.utils.LifecycleResumeStateObserver;

public class PromotionFragment extends RootFragment {

    private AppCompatEditText mCoupon;
    private AppCompatButton mSendButton;
    private AppCompatTextView mNoteText;

    @Override
    public String getRootFragmentToolbarName() {
        // The title is read through the application context, so it does not depend on this
        // fragment being attached to an activity.
        return VelveTorApplication.getAppContext().getResources().getString(R.string.redeem_code_title);
    }

    public PromotionFragment() {
        // Required empty public constructor
    }

    public static PromotionFragment newInstance() {
        PromotionFragment fragment = new PromotionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Without this flag onCreateOptionsMenu would not be called for this fragment, and the
       // host's menu items would stay visible.
       this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clearing removes items already inflated by the activity or other fragments, so the
        // toolbar shows no actions on this screen.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View theView = inflater.inflate(R.layout.promotion_fragment, container, false);
        mCoupon = theView.findViewById(R.id.coupon_code);
        mSendButton = theView.findViewById(R.id.coupon_send);
        mNoteText = theView.findViewById(R.id.coupon_note);

        return theView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The clickable phrase is appended after a space, so it sits at the end, but the span
        // below uses indexOf, which finds the first occurrence; if redeem_code_text_2 also
        // contained the phrase, that earlier copy would become the link. For example "Read more
        // here" with phrase "here" gives a span from 10 to 14.
        String noteText = getContext().getResources().getString(R.string.redeem_code_text_2) + " " + getContext().getResources().getString(R.string.redeem_code_clickable_part);
        String partToClick = getContext().getResources().getString(R.string.redeem_code_clickable_part);
        String urlAssociated = getContext().getResources().getString(R.string.redeem_code_text_website);

        SpannableStringBuilder spannableString = new SpannableStringBuilder(noteText);

        final FragmentManager fm = this.getChildFragmentManager();

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link range.
        spannableString.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        launchUrl(fm, urlAssociated);
                    }
                },
                noteText.indexOf(partToClick),
                noteText.indexOf(partToClick) + partToClick.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        mNoteText.setText(spannableString);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        mNoteText.setMovementMethod(LinkMovementMethod.getInstance());

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               activateCoupon();
            }
        });
    }

    private void launchUrl(FragmentManager fragmentManager, String url) {
        if (!url.contains("https://")) {
            url = "https://" + url;
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // ACTION_VIEW lets the system choose an app to open the URL.
        startActivity(i);
    }

    /**
     * Uses the window token of whichever view in the activity has focus, and does nothing when no
     * view is focused.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if(inputManager != null) {
            if (this.getActivity().getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void activateCoupon() {
        // The keyboard is hidden before validation, so it closes even when the code is rejected.
        this.hideKeyboard();

        // Empty input is rejected here with the same invalid_coupon toast used for server
        // failures, and no request is sent.
        if (!checkCoupon()) {
            Toast.makeText(this.getContext(), getString(R.string.invalid_coupon), Toast.LENGTH_SHORT).show();
            return;
        }


        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(this.getLifecycle(), BaseActivity.LoadingCaller.COUPON_ACTIVATION);

        // The text is sent as typed, untrimmed, so a code of only spaces passes checkCoupon and
        // reaches the server.
        Client.getInstance().sendCoupon(mCoupon.getText().toString(), new NetworkCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                // The activity is captured once so the deferred callback below calls onBackPressed
                // on the same instance whose loading was stopped.
                MainActivity lastActivityDisplayed = (MainActivity) Client.getInstance().getLastActivityDisplayed();
                lastActivityDisplayed.stopLoading(PromotionFragment.this.getLifecycle(), BaseActivity.LoadingCaller.COUPON_ACTIVATION);

                // Back navigation and the success toast are passed as a callback to
                // LifecycleResumeStateObserver on this fragment's lifecycle instead of running
                // directly inside the network callback.
                new LifecycleResumeStateObserver(PromotionFragment.this.getLifecycle(), () -> {
                    lastActivityDisplayed.onBackPressed();

                    Toast.makeText(PromotionFragment.this.getContext(), PromotionFragment.this.getString(R.string.valid_coupon), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onFailure(NetworkError cause) {
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(PromotionFragment.this.getLifecycle(), BaseActivity.LoadingCaller.COUPON_ACTIVATION);

                // Every NetworkError shows the generic invalid_coupon message; the cause is not
                // inspected.
                new LifecycleResumeStateObserver(PromotionFragment.this.getLifecycle(), () -> Toast.makeText(PromotionFragment.this.getContext(), PromotionFragment.this.getString(R.string.invalid_coupon), Toast.LENGTH_SHORT).show());
            }
        });


    }

    /**
     * True only when the text is non-null and at least one character long: "" gives false, " "
     * gives true.
     */
    private boolean checkCoupon() {
        return !(mCoupon.getText() == null || !(mCoupon.getText().toString().length() > 0));
    }
}
