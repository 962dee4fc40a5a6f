/*
 * Seller action menu shown as a full-width dialog with three actions: open the seller's ad list,
 * start a private chat, and follow or unfollow. newInstance puts the user into the arguments but
 * keeps the context, display name and calling fragment in static fields. onCreateView sets the
 * labels and wires the three click handlers, and each handler pushes a fragment onto MainActivity
 * or calls Client before dismissing. Follow results update user.followLink, notify
 * FollowTrackerHandler and refresh the calling list fragment. isShowing follows show and
 * onDismiss.
 */
package com.nordabex.velvetor.ui.picker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.model.XTFollowLink;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.activity.chat.PrivateChatFragment;
import com.nordabex.velvetor.ui.explore.FollowingFragment;
import com.nordabex.velvetor.ui.list.AdListFragment;
import com.nordabex.velvetor.ui.list.FollowersFragment;
import com.nordabex.velvetor.utils.FollowTrackerHandler;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

import org.apache.commons.io.FilenameUtils;

public class FollowMenuDialog extends DialogFragment {
    /**
     * Argument key under which the Parcelable User travels.
     */
    private static final String USER_KEY = "__id";
    /**
     * These static fields are written by newInstance and read by the click handlers and network
     * callbacks. Because they are static, the latest newInstance call sets them for every
     * instance.
     */
    private static Context mContext;
    private static String storeName;
    private static Fragment mfragment;
    private LinearLayout containerButton;
    private AppCompatTextView sendMessageButton;
    private AppCompatTextView followButton;
    private AppCompatTextView seeAllTextView;
    private XTAppCompatImageView seeAllIcon;
    /**
     * When true, the see-all row shows a label formatted with the store name; otherwise it shows
     * the shop icon. It must be set before onCreateView runs to take effect.
     */
    private boolean shouldShowComplexString = false;
    private boolean isShowing = false;
    private AdListFragment adListFragment;

    @Override
    public void show(final FragmentManager manager, final String tag) {
        // Set before super.show and cleared in onDismiss, so isShowing reports true between this
        // show call and the dismissal.
        isShowing = true;
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        isShowing = false;
        super.onDismiss(dialog);
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * The user is the only value saved in the arguments. The display name, context and fragment go
     * into the static fields.
     */
    public static FollowMenuDialog newInstance(User user, String displayName, Context context, Fragment fragment) {
        FollowMenuDialog fragmentAux = new FollowMenuDialog();
        mfragment = fragment;
        Bundle args = new Bundle();
        mContext = context;
        storeName = displayName;
        args.putParcelable(USER_KEY, user);
        fragmentAux.setArguments(args);
        return fragmentAux;
    }

    public void setShouldShowComplexString(final boolean shouldShowComplexString) {
        this.shouldShowComplexString = shouldShowComplexString;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        // Removes the title bar; this must happen on the new dialog before its content is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();
        // The window size is set in onStart, once the dialog window exists: the width fills the
        // parent and the height wraps the content.
        if (dialog != null) {
            final int width = ViewGroup.LayoutParams.MATCH_PARENT;
            final int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.store_menu_dialog, container, false);
        final User user = getArguments().getParcelable(USER_KEY);

        containerButton = (LinearLayout) rootView.findViewById(R.id.store_button_container);
        sendMessageButton = (AppCompatTextView) rootView.findViewById(R.id.store_button_sendmessage);
        followButton = (AppCompatTextView) rootView.findViewById(R.id.store_button_follow);
        seeAllTextView = (AppCompatTextView) rootView.findViewById(R.id.store_button_seeAll);
        seeAllIcon = (XTAppCompatImageView) rootView.findViewById(R.id.store_button_seeAll_icon);

        // Without a user no view is returned, so the dialog has no content. The views above are
        // looked up before this check.
        if (user == null) {
            return null;
        }

        if (shouldShowComplexString) {
            seeAllTextView.setText(rootView.getContext().getResources().getString(R.string.show_ads_seller, storeName));
        } else {
            seeAllIcon.setCustomImage(R.drawable.ic_shop_popover);
        }

        rootView.findViewById(R.id.store_button_seeAll_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens the seller's ad list using the user's numeric id and the ad type currently
                // selected in MainActivity. The host activity must be a MainActivity for these
                // casts.
                adListFragment = AdListFragment.newInstance(user.getIdLong(), user);
                adListFragment.setCurrentAdType(((MainActivity) getActivity()).getCurrentAdType());
                ((MainActivity) getActivity()).pushFragment(adListFragment);
                dismiss();
            }
        });

        rootView.findViewById(R.id.store_button_sendmessage_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                PrivateChatFragment pcf = null;
                try {
                    // The chat user id is the numeric id as a string, named with storeName. The
                    // avatar is only the file name of the thumbnail URL; for example, a path
                    // ending in a/b/pic.jpg gives pic.jpg.
                    final XTChatUser chatUser = new XTChatUser(String.valueOf(user.getIdLong()), storeName);
                    chatUser.setVelvetorAvatar(FilenameUtils.getName(user.avatar.getImageUrl(XTImageUrls.Size.THUMB)));
                    // When the chat connection is not authenticated, a toast is shown and the
                    // dialog stays open without opening the chat.
                    if (!XTChatConnectionManager.getInstance().isAuthenticated()) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        return;
                    }
                    pcf = PrivateChatFragment.newInstance(chatUser, v.getContext(), null);
                    // The dialog is dismissed before the chat fragment is pushed onto
                    // MainActivity.
                    dismiss();

                    ((MainActivity) getActivity()).pushFragment(pcf);

                } catch (final Exception e) {
                    // Any exception while building the chat user or opening the chat is
                    // printed and a generic error toast is shown.
                    e.printStackTrace();
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Starts a loading indicator on the last displayed activity, keyed by this dialog's
        // lifecycle and caller tag. Every success and failure callback below stops it with the
        // same key.
        rootView.findViewById(R.id.store_button_follow_container).setOnClickListener(v -> {
            ((MainActivity) Client.getInstance().getLastActivityDisplayed()).startLoading(getLifecycle(), BaseActivity.LoadingCaller.FOLLOW_MENU_DIALOG);

            // A non-null followLink means the user is already followed, so it is removed by its
            // ID. Otherwise a follow request is sent.
            if (user.followLink != null) {
                Client.getInstance().removeFollowUser(user.followLink.ID, new NetworkCallback<Void>() {
                    @Override
                    public void onSuccess(final Void result) {
                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FOLLOW_MENU_DIALOG);

                        Toast.makeText(mContext, mContext.getResources().getString(R.string.dont_follow_successfully, storeName), Toast.LENGTH_SHORT).show();
                        // Clearing the link makes the next menu show the follow label. The tracker
                        // is notified with the updated user.
                        user.followLink = null;
                        FollowTrackerHandler.getInstance().notifyFollow(null, user);
                        // With no calling fragment, there is no list to refresh.
                        if (mfragment == null)
                            return;
                        // Unfollowing refreshes a following list or a followers list, whichever
                        // fragment was passed in.
                        if (mfragment instanceof FollowingFragment) {
                            ((FollowingFragment) mfragment).refresh();
                        }
                        if (mfragment instanceof FollowersFragment) {
                            ((FollowersFragment) mfragment).refresh();
                        }
                    }

                    @Override
                    public void onFailure(final NetworkError error) {
                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FOLLOW_MENU_DIALOG);

                        // Client.matchError turns the network error into the message shown.
                        Toast.makeText(mContext, Client.matchError(mContext, error), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Client.getInstance().followUser(user, new NetworkCallback<XTFollowLink>() {
                    @Override
                    public void onSuccess(final XTFollowLink result) {
                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FOLLOW_MENU_DIALOG);
                        Toast.makeText(mContext, VelveTorApplication.getAppContext().getResources().getString(R.string.follow_successfully, storeName), Toast.LENGTH_SHORT).show();
                        // Keeps the returned link so a later tap can remove the follow by its ID.
                        user.followLink = result;
                        FollowTrackerHandler.getInstance().notifyFollow(null, user);
                        if (mfragment == null)
                            return;
                        if (mfragment instanceof FollowingFragment) {
                            ((FollowingFragment) mfragment).refresh();
                        }
                        if (mfragment instanceof FollowersFragment) {
                            ((FollowersFragment) mfragment).refresh();
                        }
                    }

                    @Override
                    public void onFailure(final NetworkError error) {
                        ((MainActivity) Client.getInstance().getLastActivityDisplayed()).stopLoading(getLifecycle(), BaseActivity.LoadingCaller.FOLLOW_MENU_DIALOG);

                        Toast.makeText(mContext, Client.matchError(mContext, error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Dismisses as soon as the request is issued, without waiting for the result. The
            // callbacks then use the static mContext and getLastActivityDisplayed rather than this
            // dialog's views.
            dismiss();

        });
        // The label reflects the follow state when the view is created: follow when there is no
        // link, unfollow when there is one.
        if (user.followLink == null) {
            followButton.setText(getString(R.string.follow_seller, storeName));
        } else
            followButton.setText(getString(R.string.dont_follow_seller, storeName));
        return rootView;
    }

}
