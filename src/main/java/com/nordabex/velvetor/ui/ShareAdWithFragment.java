/*
 * Shows the chat contacts an ad can be shared with. The host must call setAdToShare before the
 * view is created, because createList hands mAd to the adapter during onViewCreated.
 * onActivityCreated then loads the roster on a background thread and drops conversations whose
 * last message is the deleted marker. It fills the adapter on the UI thread, or shows the
 * no-result layout when nothing is left or loading fails. Tapping an item shows the chat loader on
 * MainActivity, and the exit animation hides that loader again.
 */
package com.nordabex.velvetor.ui;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.chat.adapters.ShareAdWithAdapter;
import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.model.XTRosterItem;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.utils.VelvetorNoResultLayout;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ShareAdWithFragment extends Fragment {
    public static final String TAG = ShareAdWithFragment.class.getCanonicalName();
    private XTAd mAd;
    private DialogsList list;
    private VelvetorNoResultLayout noResult;
    private ShareAdWithAdapter adapter;
    private ChatProgressBar loader;

    public static ShareAdWithFragment newInstance() {
        Bundle args = new Bundle();
        ShareAdWithFragment fragment = new ShareAdWithFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAdToShare(final XTAd ad) {
        this.mAd = ad;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_ad_with_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.list = view.findViewById(R.id.velvetor_list_share_ad_with);
        this.noResult = view.findViewById(R.id.velvetor_list_share_ad_with_noresult);
        // The loader belongs to the host MainActivity rather than this fragment's layout, and the
        // cast requires that host.
        this.loader = ((MainActivity) getActivity()).findViewById(R.id.private_chat_loader);
        // Runs here, before onActivityCreated, so the adapter already exists when the background
        // load posts its items.
        createList();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) requireActivity()).toolbarHandler.setTitle(getString(R.string.vc_contact_picker_title));
        // The roster is read off the main thread, and every view update below is posted back to a
        // UI thread.
        AsyncTask.execute(() -> {
            try {
                List<XTRosterItem> rosterItems = ChatDatabase.getInstance().getRosterWithoutDeletedAndArchived(null);
                // Empty roster: shows the empty state through Client's last displayed activity and
                // stops.
                if (rosterItems.size() == 0) {
                    Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                        if (noResult != null)
                            noResult.setVisibility(View.VISIBLE);
                    });
                    return;
                }
                // Removing through the iterator edits the list in place without the
                // ConcurrentModificationException that removal inside a for-each would raise.
                Iterator<XTRosterItem> iter = rosterItems.iterator();
                while (iter.hasNext()) {
                    XTRosterItem item = iter.next();
                    if (item.getLastMessage().getText().equals("xmpp:app:velvetor:deleted")) {
                        iter.remove();
                    }
                }
                // When the fragment has no activity, or filtering removed every item, the empty
                // state is shown through the last displayed activity instead.
                if (getActivity() != null && (rosterItems.size() > 0)) {
                    getActivity().runOnUiThread(() -> {
                        // Clearing first makes a repeated load replace the items rather than
                        // append to them.
                        adapter.clear();
                        adapter.addItems(rosterItems);
                    });
                } else {
                    Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                        if (noResult != null) {
                            noResult.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } catch (SAXException | ParserConfigurationException | IOException | ParseException e) {
                // Load failures are logged and the empty-state view is shown.
                e.printStackTrace();
                Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                    if (noResult != null) {
                        noResult.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // Slides in on enter and out on exit; the start of the exit hides the activity's chat
        // loader that an item tap showed.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_x_in_privatechat : R.anim.slide_x_out_privatechat);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (!enter) {
                    loader.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    private void createList() {
        // For a valid URL, first asks Client for the image with NetworkPolicy.OFFLINE, and on
        // error asks again with no policy and no callback; a null or invalid URL gets the
        // placeholder.
        ImageLoader imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, @Nullable String url, Object payload) {
                if (url != null && URLUtil.isValidUrl(url)) {
                    Uri uri = Uri.parse(url);
                    Client.getInstance().getImage(uri, imageView, NetworkPolicy.OFFLINE, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            Client.getInstance().getImage(uri, imageView, null, null);
                        }
                    });
                } else {
                    imageView.setImageResource(R.drawable.ic_chat_placeholder);
                }
            }
        };
        // This click listener only posts showChatLoading, and only when the last displayed
        // activity is a MainActivity; mAd is passed to the adapter below.
        adapter = new ShareAdWithAdapter(imageLoader, view -> {
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                if (Client.getInstance().getLastActivityDisplayed() instanceof MainActivity) {
                    ((MainActivity) Client.getInstance().getLastActivityDisplayed()).showChatLoading();
                }
            });
        });
        adapter.setAdToShare(this.mAd);
        list.setAdapter(adapter);
    }
}
