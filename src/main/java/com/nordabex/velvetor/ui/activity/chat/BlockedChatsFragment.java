/*
 * Shows the logged-in user's blocked contacts and lets them unblock one. onViewCreated binds the
 * views and builds the adapter. onActivityCreated, which the fragment lifecycle calls after that,
 * fetches the block list on a background task. It turns each privacy item into a roster row from
 * the chat database, or from the blocked list in private storage when the database is empty, and
 * posts the sorted rows to the adapter on the UI thread. Tapping a row offers an unblock. On
 * success the row is removed, the blocked-count header and the roster fragment are updated, and
 * the fragment closes once no rows remain.
 */
package com.nordabex.velvetor.ui.activity.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.adapters.BlockedChatsAdapter;
import com.nordabex.velvetor.chat.adapters.DialogListCustomAdapter;
import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.chat.handlers.XTChatPrivacyListHandler;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.chat.model.XTListImageLoader;
import com.nordabex.velvetor.chat.model.XTRosterItem;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.ChatProgressBar;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.activity.ActivityFragment;
import com.nordabex.velvetor.utils.VelvetorNoResultLayout;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xml.sax.SAXException;

public class BlockedChatsFragment extends Fragment {

    public static final String TAG = "com.nordabex.velvetor.ui.activity.chat.BlockedChatsFragment";
    private VelvetorNoResultLayout noResult;

    /**
     * No state is passed; the argument bundle is always empty.
     */
    public static BlockedChatsFragment newInstance() {
        BlockedChatsFragment fragment = new BlockedChatsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enabling the options menu here makes onCreateOptionsMenu run for this fragment, which is
        // where the host's menu items are removed.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item the activity or a previous fragment added, so this screen shows no
        // menu actions.
        menu.clear();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blocked_chat_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.velvetor_list_chat_blocked);
        noResult = view.findViewById(R.id.velvetor_list_chat_blocked_noresult);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException.
        MainActivity activity = (MainActivity) requireActivity();
        activity.toolbarHandler.setTitle(getString(R.string.blocked_users));
        // The loader is looked up in the activity's view tree, not this fragment's, and is only
        // hidden here when the exit animation starts.
        loader = activity.findViewById(R.id.private_chat_loader);
        // Must follow the assignment of list, because createList sets the new adapter on it; the
        // block-list callback later relies on that adapter existing.
        createList();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
            // The block-list request runs off the main thread. Every view change in its callbacks
            // is posted back with runOnUiThread after checking getActivity(), because the fragment
            // may be detached by the time the result arrives.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        XTChatPrivacyListHandler.getInstance().getBlockList(new XTChatPrivacyListHandler.OnBlockListListener() {
                            @Override
                            public void onFinish(List<PrivacyItem> result) {
                                // A null result is treated as "nothing blocked": the empty-state
                                // layout is shown and no rows are built.
                                if (result == null) {
                                    if(noResult != null && getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                                                                 @Override
                                                                                 public void run() {
                                                                                     noResult.setVisibility(View.VISIBLE);
                                                                                 }
                                                                             }
                                        );
                                    }

                                    return;
                                }
                                // The local part of the connected user's JID is the owner key for
                                // the roster lookups below; getLocalpartOrThrow throws if the JID
                                // has no local part.
                                String jid = String.valueOf(XTChatConnectionManager.getInstance().getConnection().getUser().getLocalpartOrThrow());
                                // Rows from the database and XTRosterItem rows built in the
                                // fallback go into this one list, which is handed to addItems as a
                                // whole.
                                List rows = new ArrayList<>();

                                for (PrivacyItem privacyItem : result) {
                                    try {
                                        // Each blocked value is parsed as a JID, and its local
                                        // part plus the owner key select the roster row. A
                                        // stringprep failure only logs and skips that item.
                                        rows.add(ChatDatabase.getInstance().getRosterItem(jid, JidCreate.from(privacyItem.getValue()).getLocalpartOrThrow().toString()));
                                    } catch (XmppStringprepException | ChatDatabase.EmptyDatabaseException e) {
                                        // Database not ready: fall back to the blocked list kept in private storage
                                        if(e instanceof ChatDatabase.EmptyDatabaseException) {
                                            try {
                                                // This fallback runs only when the database is
                                                // empty. It re-reads and re-parses the stored
                                                // blocked list for each such item. Every stored
                                                // entry whose value equals the item's value adds one
                                                // row, named by the stored nickname, so duplicate
                                                // stored entries give duplicate rows.
                                                List<PrivacyItemWithLastMessage> blockList = ChatDatabase.getInstance().getPrivacyListFromString(ChatDatabase.getInstance().getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.blocked.getType()));
                                                for(PrivacyItemWithLastMessage blocked : blockList) {
                                                    if(blocked.getValue().equals(privacyItem.getValue())) {
                                                        List<XTChatUser> users = new ArrayList<>(1);
                                                        users.add(new XTChatUser(JidCreate.bareFrom(privacyItem.getValue()).getLocalpartOrThrow().toString(), blocked.getNickname()));
                                                        rows.add(new XTRosterItem(users, blocked.getNickname()));
                                                    }
                                                }
                                            } catch (ParserConfigurationException | IOException | SAXException | ParseException ex) {
                                                // A parse failure leaves this privacy item without a
                                                // row.
                                                ex.printStackTrace();
                                            }
                                        }
                                        e.printStackTrace();
                                    }
                                }
                                // A non-empty result replaces the adapter's contents; an empty
                                // result shows the no-result layout instead.
                                if (getActivity()!=null && result.size()>0)
                                    getActivity().runOnUiThread(() -> {
                                                adapter.clear();
                                                adapter.addItems(rows);
                                                // Sorting compares lowercased names, so case is
                                                // ignored: "Bob" and "alice" compare as "bob" and
                                                // "alice", putting alice first.
                                                adapter.sort((item1, item2) -> StringUtils.nullSafeCharSequenceComparator(item1.getDialogName().toLowerCase(), item2.getDialogName().toLowerCase()));
                                                // The header count is the number of rows actually
                                                // built, which can be lower than result.size() when
                                                // lookups fail.
                                                DialogListCustomAdapter.getInstance().setHeaderBlockedNumber(rows.size());
                                        }
                                    );
                                else {
                                    if(getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            if(noResult != null) {
                                                noResult.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }

                            }

                            @Override
                            public void onFailed(Throwable e) {
                                // Any failure of the block-list request shows the empty-state
                                // layout.
                                if(getActivity() != null)
                                    getActivity().runOnUiThread(() -> {
                                        if(noResult != null) {
                                            noResult.setVisibility(View.VISIBLE);
                                        }
                                    });
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions raised while starting the request are only logged; the list
                        // stays as it was.
                        e.printStackTrace();
                    }
                }
            });

    }

    private ChatProgressBar loader;

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // Entering uses the slide-in animation and leaving uses the slide-out one.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_x_in_privatechat : R.anim.slide_x_out_privatechat);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The activity-owned loader is hidden as soon as the exit slide starts.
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

    /**
     * Set in onViewCreated and receives the adapter made in createList.
     */
    private DialogsList list;
    /**
     * Created in createList and read by the block-list and unblock callbacks on the UI thread.
     */
    private BlockedChatsAdapter adapter;

    private void createList() {
        XTListImageLoader imageLoader = new XTListImageLoader();
        adapter = new BlockedChatsAdapter(imageLoader);
        // Every row tap opens the unblock dialog for that row.
        adapter.setOnDialogClickListener(dialog -> presentClickMenu(dialog));
        list.setAdapter(adapter);
    }

    private void presentClickMenu(IDialog tapped) {
        try {
            // The dialog's first user is taken as the contact, and the cast expects adapter rows
            // to hold XTChatUser users. If user.jid is not a valid bare JID, the exception is
            // logged and no dialog is shown.
            XTChatUser user = (XTChatUser) tapped.getUsers().get(0);
            EntityBareJid tappedUserJid = JidCreate.entityBareFrom(user.jid);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(user.getName())
                    .setItems(new CharSequence[] { VelveTorApplication.getAppContext().getString(R.string.chat_unblock) }, (dialog, which) -> {
                        // Snapshot of the blocked list before unblocking, used to recover the last message date
                        final String[] blockList = {null};
                        // A one-element array lets the anonymous thread hand back its result.
                        // join() blocks the click handler until the read finishes, so the snapshot
                        // is taken before unblockContact starts; an interrupt leaves it null.
                        Thread thread = new Thread() {
                            public void run() {
                                blockList[0] = ChatDatabase.getInstance().getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.blocked.getType());
                            }
                        };
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        XTChatPrivacyListHandler.getInstance().unblockContact(tappedUserJid, new XTChatPrivacyListHandler.OnBlockListener() {
                            @Override
                            public void onFinish() {

                                // The new header count is read from the privacy handler once the
                                // unblock has finished.
                                int newHeaderBlockedCount = XTChatPrivacyListHandler.getInstance().blockListCount();
                                Date messageDate = null;
                                try {
                                    // The pre-unblock snapshot is searched for the entry whose
                                    // value equals the tapped JID. The first match gives the last
                                    // message date; no match or a parse failure leaves it null.
                                    List<PrivacyItemWithLastMessage> privacyItemList = ChatDatabase.getInstance().getPrivacyListFromString(blockList[0]);
                                    if(privacyItemList.size() != 0) {
                                        for(PrivacyItemWithLastMessage privacyItem : privacyItemList) {
                                            if(privacyItem.getValue().equals(tappedUserJid.toString())) {
                                                messageDate = privacyItem.getMessageDate();
                                                break;
                                            }
                                        }
                                    }

                                } catch (ParserConfigurationException | IOException | SAXException | ParseException e) {
                                    e.printStackTrace();
                                }
                                Date finalMessageDate = messageDate;
                                // The UI work is posted through the activity Client reports as
                                // last displayed, not through getActivity().
                                Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                                    DialogListCustomAdapter.getInstance().setHeaderBlockedNumber(newHeaderBlockedCount);
                                    adapter.deleteById(tapped.getId());
                                    // The roster fragment is told about the unblocked user, with
                                    // the recovered date, after the row is deleted here.
                                    updateItem(tapped, finalMessageDate);
                                    // Removing the last row shows the empty state and, while the
                                    // fragment is attached, pops this screen.
                                    if(adapter.getItemCount() == 0) {
                                        if(noResult != null)
                                            noResult.setVisibility(View.VISIBLE);
                                        if(getActivity() != null)
                                            closeFragment();
                                    }
                                });

                            }

                            @Override
                            public void onFailed(Throwable e) {
                                // On failure only a generic toast is shown, and the row stays in
                                // the list.
                                Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                                    Toast.makeText(VelveTorApplication.getAppContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                                });
                            }
                        });
                    });
            // The builder is created with getContext(), but the dialog is shown on the UI thread
            // of the last displayed activity.
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                AlertDialog dialog = builder.create();
                dialog.show();
            });
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only if a RosterFragment is found. The dialog id is parsed as a bare JID, then the
     * roster update runs on a new thread. join() blocks the calling UI thread until it completes;
     * a parse error or interrupt is only logged.
     */
    private void updateItem(IDialog unblockedUser, Date fixedMessageDate) {
        if(getRosterFragment() != null) {
            try {
                EntityBareJid entityBareJid = JidCreate.entityBareFrom(unblockedUser.getId());
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        getRosterFragment().updateRosterItemUnblocked(unblockedUser, entityBareJid, fixedMessageDate);
                    }
                };
                thread.start();
                thread.join();
            } catch (XmppStringprepException | InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Closes by triggering the activity's back press. The only caller checks getActivity() first,
     * and the cast requires MainActivity.
     */
    private void closeFragment() {
        ((MainActivity) getActivity()).onBackPressed();
    }

    /**
     * Uses the last displayed activity when this fragment is detached. It then walks from the
     * active root fragment, if it is an ActivityFragment, to its first child and then to that
     * child's first child. It returns null when any level is missing, and the cast throws if that
     * grandchild is not a RosterFragment.
     */
    private RosterFragment getRosterFragment() {
        Activity tmpActivity = getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity();


        if(!(tmpActivity instanceof MainActivity)) return null;
        MainActivity mainActivity = (MainActivity) tmpActivity;
        RootFragment activityFragment = mainActivity.getActive();

        if(activityFragment instanceof ActivityFragment) {
            if(activityFragment.getChildFragmentManager().getFragments().size() > 0) {
                Fragment fragment = activityFragment.getChildFragmentManager().getFragments().get(0);
                if(fragment.getChildFragmentManager().getFragments().size() > 0) {
                    return ((RosterFragment) fragment.getChildFragmentManager().getFragments().get(0));
                } else return null;
            } else return null;
        } else return null;
    }

    @Override
    public void onDestroy() {
        // Puts back the chat title when the fragment is destroyed; requireActivity() throws if it
        // is no longer attached.
        super.onDestroy();
        ((MainActivity) requireActivity()).toolbarHandler.setTitle(getString(R.string.vc_title_chat));
    }

}
