/*
 * Lets the user rate the other party of a deal as positive or negative, add a comment and send it.
 * newInstance puts the action into the arguments. onCreateView inflates the layout and sets up the
 * comment limits and counter. onViewCreated wires the two rating rows and the send button.
 * onActivityCreated reads the action back and watches the counterpart user to show their name and
 * avatar. leaveFeedback validates the input, shows the activity's loading state, posts through
 * Client, then asks the navigation callback to refresh and goes back.
 */
package com.nordabex.velvetor.ui.activity.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAction;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.model.viewmodel.UserViewModel;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.NavigationCallback;
import com.nordabex.velvetor.ui.sell.VelvetorEditText;
import com.nordabex.velvetor.ui.sell.VelvetorMaxCharactersInputFilter;
import com.nordabex.velvetor.ui.sell.VelvetorNoEmojiInputFilter;
import com.nordabex.velvetor.ui.sell.VelvetorSpaceInputFilter;
import com.nordabex.velvetor.ui.sell.VelvetorTextWatcher;
import com.nordabex.velvetor.utils.LifecycleResumeStateObserver;
import com.nordabex.velvetor.utils.XTAppCompatImageView;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class LeaveFeedbackFragment extends RootFragment implements NavigationCallback {

    private RelativeLayout mPositiveView;
    private RelativeLayout mNegativeView;

    private XTCircleImageView mSellerImage;
    private LoaderTextView mSellerName;
    private AppCompatButton mSendButton;
    private UserViewModel viewModelUser;

    private static final String TAG = "LeaveFeedbackFragment";

    /**
     * Holds the last rating picked. Unticking a row does not reset it, so feedbackSelected checks
     * tick visibility instead of this flag.
     */
    private boolean positive;

    private static Context context;
    /**
     * Bundle key written by newInstance and read in onActivityCreated.
     */
    private static final String ACTION_KEY = "__action";
    private XTAction mAction;

    /**
     * Optional. After a successful send it gets haveToRefresh; if it is null that step is skipped.
     */
    private NavigationCallback mNavigationCallback;

    private XTAppCompatImageView mPositiveCheck;
    private XTAppCompatImageView mNegativeCheck;
    private VelvetorEditText mComment;
    private AppCompatTextView commentMaxVal;
    private AppCompatTextView commentVal;

    /**
     * No-op: this fragment implements NavigationCallback but ignores close and refresh requests
     * made to it.
     */
    @Override
    public void close() {
    }

    @Override
    public void haveToRefresh() {
    }

    public void setNavigationCallback(NavigationCallback navigationCallback) {
        this.mNavigationCallback = navigationCallback;
    }

    /**
     * The action is stored as a Parcelable argument so it comes back when the fragment is
     * recreated. Call setNavigationCallback afterwards if the caller needs a refresh.
     */
    public static LeaveFeedbackFragment newInstance(XTAction action, Context context) {
        LeaveFeedbackFragment.context = context;
        LeaveFeedbackFragment leaveFeedbackFragment = new LeaveFeedbackFragment();
        Bundle args = new Bundle();
        args.putParcelable(LeaveFeedbackFragment.ACTION_KEY, action);
        leaveFeedbackFragment.setArguments(args);
        return leaveFeedbackFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAction = getArguments().getParcelable(LeaveFeedbackFragment.ACTION_KEY);

        // Load the other party of the deal: the buyer if the current user is the seller, otherwise the seller
        boolean isSellerOfTheAction = Long.parseLong(Client.getInstance().getUserId()) == mAction.deal.getSellerId();

        // Scoped to this fragment, so the same UserViewModel survives configuration changes while
        // the fragment lives.
        viewModelUser = ViewModelProviders.of(this).get(UserViewModel.class);
        // Long.parseLong throws NumberFormatException if the stored user id is not numeric.
        viewModelUser.init(isSellerOfTheAction ? mAction.deal.getBuyerId() : mAction.deal.getSellerId(), false);

        // Tied to the view lifecycle, so updates stop when the view is destroyed. onCreateView has
        // already run, so the views exist by this point.
        viewModelUser.getUser().observe(getViewLifecycleOwner(), new Observer<User>() {
            @Override
            public void onChanged(User user) {
                // A null emission leaves the name and image views as they are.
                if (user == null)
                    return;
                bindUser(user);
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leave_feedback_fragment, container, false);
        mPositiveView = view.findViewById(R.id.leave_feedback_positive);
        mNegativeView = view.findViewById(R.id.leave_feedback_negative);
        mSellerName = view.findViewById(R.id.leave_feedback_seller_name);
        mSellerImage = view.findViewById(R.id.leave_feedback_seller_image);
        mSendButton = view.findViewById(R.id.leave_feedback_send);
        mPositiveCheck = view.findViewById(R.id.leave_feedback_icon_check_positive);
        mNegativeCheck = view.findViewById(R.id.leave_feedback_icon_check_negative);
        mComment = view.findViewById(R.id.feedback_comment);

        // The 250-character cap here must match the progress maximum and the label set below;
        // change all three together.
        InputFilter[] filterArray = new InputFilter[]{
                new VelvetorMaxCharactersInputFilter(250),
                new VelvetorNoEmojiInputFilter(),
                new VelvetorSpaceInputFilter()
        };
        mComment.setFilters(filterArray);

        ContentLoadingProgressBar commentProgress = view.findViewById(R.id.feedback_comment_progress);
        commentProgress.setMax(250);
        commentVal = view.findViewById(R.id.feedback_comment_count);
        commentMaxVal = view.findViewById(R.id.feedback_comment_max_length);
        commentMaxVal.setText(Integer.toString(250));
        // Updates the progress bar and the count label as the comment text changes.
        mComment.addTextChangedListener(new VelvetorTextWatcher(getContext(), commentProgress, commentVal, VelvetorTextWatcher.viewType.feedbackComment));

        // Tapping the background dismisses the soft keyboard.
        view.findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveFeedback();
            }
        });

        mPositiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a ticked row unticks it. Tapping an unticked row ticks it and clears the
                // other row, so at most one tick is visible.
                if (mPositiveCheck.getVisibility() == View.VISIBLE) {
                    mPositiveCheck.setVisibility(View.GONE);
                } else {
                    mPositiveCheck.setVisibility(View.VISIBLE);
                    positive = true;
                    mNegativeCheck.setVisibility(View.GONE);
                }
            }
        });

        mNegativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNegativeCheck.getVisibility() == View.VISIBLE) {
                    mNegativeCheck.setVisibility(View.GONE);
                } else {
                    mNegativeCheck.setVisibility(View.VISIBLE);
                    positive = false;
                    mPositiveCheck.setVisibility(View.GONE);
                }
            }
        });

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so with nothing focused there is nothing
        // to hide.
        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Fills the views named "seller" with whichever counterpart onActivityCreated loaded, which is
     * the buyer when the current user is the seller.
     */
    private void bindUser(User user) {
        mSellerName.setText(user.username);
        Client.getInstance().getImage(user.avatar.getImageUrl(XTImageUrls.Size.THUMB), mSellerImage, 2);
    }


    /**
     * Checks run in order: first a rating, then the comment length. Each failure shows a toast and
     * returns before any loading state or network call.
     */
    private void leaveFeedback() {
        hideKeyboard();
        if (feedbackSelected() == false) {
            Toast.makeText(getContext(), getString(R.string.selectFeedback), Toast.LENGTH_SHORT).show();
            return;
        }

        if (canGo() == false) {
            Toast.makeText(getContext(), getString(R.string.leaveComment), Toast.LENGTH_SHORT).show();
            return;
        }

        // The last displayed activity has to be a MainActivity, as required by this cast and the
        // casts in both callbacks.
        MainActivity activity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
        activity.startLoading(getLifecycle(), BaseActivity.LoadingCaller.LEAVE_FEEDBACK);

        // Sends the comment text as typed, after the input filters have been applied.
        Client.getInstance().leaveFeedback(mAction, positive, mComment.getText().toString(), new NetworkCallback<Void>() {
            @Override
            public void onSuccess(Void object) {
                // Captured now so the deferred lambda below navigates back on this activity
                // instance.
                MainActivity activity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
                if (mNavigationCallback != null) {
                    mNavigationCallback.haveToRefresh();
                }
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.LEAVE_FEEDBACK);
                new LifecycleResumeStateObserver(getLifecycle(), () -> {
                    activity.onBackPressed();
                    Toast.makeText(getContext(), getText(R.string.feedback_released), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onFailure(NetworkError err) {
                ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.LEAVE_FEEDBACK);
                // The message shown comes from Client.matchError for this error; the loading state
                // was already stopped above.
                new LifecycleResumeStateObserver(getLifecycle(), () -> Toast.makeText(getContext(), Client.matchError(getContext(), err), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Needs at least 20 characters: a 19-character comment fails and a 20-character one passes.
     * Spaces count toward the length.
     */
    private boolean canGo() {
        return mComment.getText() != null && mComment.getText().toString().length() > 19;
    }

    private boolean feedbackSelected() {
        // True when either tick is visible, meaning one row is selected.
        return !(mPositiveCheck.getVisibility() == View.GONE && mNegativeCheck.getVisibility() == View.GONE);
    }

    @Override
    public String getRootFragmentToolbarName() {
        // Uses the application context, so the title can be read even when the fragment is not
        // attached.
        return VelveTorApplication.getAppContext().getResources().getString(R.string.vc_title_leave_feedback);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is turned on only so onCreateOptionsMenu can clear it.
        setHasOptionsMenu(true);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already inflated by the activity or parent, leaving this screen with
        // no menu entries.
        menu.clear();
    }
}
