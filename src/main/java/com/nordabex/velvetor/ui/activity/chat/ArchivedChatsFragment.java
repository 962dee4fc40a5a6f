/*
 * Shows the user's archived one-to-one chats as a list, and removes a chat from that list when it
 * is unarchived, deleted, or receives a new live message. When the activity is created, the
 * archived entries are read from the local chat database on a worker thread. Each entry is
 * resolved to a roster item with its unread count, entries whose last message is the deleted
 * marker are dropped, and the adapter is filled on the UI thread. Listeners registered in onAttach
 * and removed in onDetach feed incoming messages, carbon copies, vCard changes and roster reloads
 * back into the list. Every removal goes through deleteDialog, which closes the fragment once the
 * list is empty.
 */
package com.nordabex.velvetor.ui.activity.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.adapters.ArchivedChatsAdapter;
import com.nordabex.velvetor.chat.adapters.DialogListCustomAdapter;
import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;
import com.nordabex.velvetor.chat.extensions.DeletedExtension;
import com.nordabex.velvetor.chat.handlers.CarbonCopyIncomingMessageChat;
import com.nordabex.velvetor.chat.handlers.IncomingMessageChat;
import com.nordabex.velvetor.chat.handlers.XTChatArchiveHandler;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.chat.handlers.XTChatManager;
import com.nordabex.velvetor.chat.handlers.XTChatMarkerHandler;
import com.nordabex.velvetor.chat.handlers.XTChatPrivateStorageHandler;
import com.nordabex.velvetor.chat.handlers.XTRosterManager;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.chat.model.XTChatFragment;
import com.nordabex.velvetor.chat.model.XTChatVCard;
import com.nordabex.velvetor.chat.model.XTListImageLoader;
import com.nordabex.velvetor.chat.model.XTRosterItem;
import com.nordabex.velvetor.chat.utils.DateFormatUtils;
import com.nordabex.velvetor.model.XTChatMessage;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.ChatProgressBar;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.utils.VelvetorNoResultLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xml.sax.SAXException;

/**
 * The fragment is also the adapter's date formatter through format(Date). It is registered with
 * the message, carbon, vCard and roster sources only while it is attached.
 */
public class ArchivedChatsFragment extends XTChatFragment implements IncomingMessageChat.OnMessageReceivedListener, DateFormatter.Formatter, XTRosterManager.OnVCardUpdated, XTRosterManager.OnRosterItemsLoaded, CarbonCopyIncomingMessageChat.OnCarbonCopyMessageReceived {

    public final static String TAG = ArchivedChatsFragment.class.getCanonicalName();

    private DialogsList list;
    private ArchivedChatsAdapter adapter;
    private ChatProgressBar loader;
    /**
     * Used only by the two message callbacks, to tell received and displayed chat-marker stanzas
     * apart from real chat messages.
     */
    private XTChatMarkerHandler xtChatMarkerHandler = new XTChatMarkerHandler();
    /**
     * Empty-state view, made visible whenever the archive list turns out empty. It is null-checked
     * before every use.
     */
    private VelvetorNoResultLayout noResult;

    /**
     * The argument bundle is left empty, and no argument is read back by this class.
     */
    public static ArchivedChatsFragment newInstance() {
        ArchivedChatsFragment fragment = new ArchivedChatsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enabling the options menu here makes the framework call onCreateOptionsMenu, which then
        // empties the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after super removes every item already placed in the toolbar menu, so no
        // actions show while the archive is on screen.
        menu.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each registration here has a matching removal in onDetach. The static listener lists
        // would otherwise keep calling a fragment that has left its activity.
        IncomingMessageChat.addOnMessageReceived(this);
        XTRosterManager.getInstance().addOnVCardUpdateListener(this);
        XTRosterManager.getInstance().addRosterItemsLoadedListener(this);
        CarbonCopyIncomingMessageChat.addOnCarbonCopyMessageReceived(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        IncomingMessageChat.removeOnMessageReceived(this);
        XTRosterManager.getInstance().removeOnVCardUpdateListener(this);
        XTRosterManager.getInstance().removeRosterItemsLoadedListener(this);
        CarbonCopyIncomingMessageChat.removeOnCarbonCopyMessageReceived(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.archived_chat_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is assumed to be MainActivity. The loader belongs to the activity's layout
        // rather than this fragment's view, so it is looked up through the activity.
        MainActivity activity = (MainActivity) getActivity();
        loader = activity.findViewById(R.id.private_chat_loader);
        activity.toolbarHandler.setTitle(getString(R.string.vc_title_archived_chats));
        list = view.findViewById(R.id.velvetor_list_chat_archived);
        noResult = view.findViewById(R.id.velvetor_list_chat_archived_noresult);

        // The adapter must exist before onActivityCreated fills it. onViewCreated runs earlier in
        // the fragment lifecycle, so creating it here keeps that order.
        createList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Single-element arrays let the anonymous thread hand its results back to this method,
        // which reads them after join. Captured locals must be effectively final, so the arrays
        // stand in for assignable variables.
        final String[] privateStorageListValue = {null};
        final List[] privateStorageArchiveList = {new ArrayList(0)};

        Thread archivedListThread = new Thread() {
            public void run() {
                try {
                    // The stored value for the archived type is fetched as a string and then
                    // parsed into PrivacyItemWithLastMessage entries. If any step throws, the list
                    // keeps its empty initial value, so the no-result path below is taken.
                    privateStorageListValue[0] = ChatDatabase.getInstance().getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.archived.getType());
                    privateStorageArchiveList[0] = ChatDatabase.getInstance().getPrivacyListFromString(privateStorageListValue[0]);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            archivedListThread.start();
            // join blocks this thread until the read finishes, so both arrays are filled before
            // they are read below.
            archivedListThread.join();
            archivedListThread.interrupt();
            // With no archived entries, the empty state is shown and the adapter is left
            // untouched.
            if (privateStorageArchiveList[0].size() == 0) {
                if (noResult != null) {
                    noResult.setVisibility(View.VISIBLE);
                }
                return;
            }
            final List<XTRosterItem> archivedList = new ArrayList<>();
            // Entries are resolved one at a time. Each helper thread is started and joined before
            // the next one starts, so archivedList is never written by two threads at once.
            for (Iterator iterator = privateStorageArchiveList[0].iterator(); iterator.hasNext(); ) {
                PrivacyItemWithLastMessage item = (PrivacyItemWithLastMessage) iterator.next();

                Thread helpThread = new Thread() {
                    public void run() {
                        try {
                            // The entry value is parsed as a JID, and its local part, together
                            // with the current user id, is the roster key. For example,
                            // "peer@host" is looked up as "peer". A bad JID or a missing row skips
                            // that entry and shows a generic alert.
                            XTRosterItem xtRosterItem = ChatDatabase.getInstance().getRosterItem(Client.getInstance().getUserId(), JidCreate.from(item.getValue()).getLocalpartOrThrow().toString());
                            xtRosterItem.setUnreadMessageCount(ChatDatabase.getInstance().getUnreadCount(xtRosterItem));
                            archivedList.add(xtRosterItem);
                            this.interrupt();
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                            showAlertMessage(R.string.generic_error);
                            this.interrupt();
                        } catch (ChatDatabase.EmptyDatabaseException e) {
                            e.printStackTrace();
                            showAlertMessage(R.string.generic_error);
                            this.interrupt();
                        }
                    }
                };
                helpThread.start();
                helpThread.join();
            }

            // Every lookup may have failed, leaving nothing to show.
            if (showNoResultFromList(archivedList)) return;

            // This drops contacts whose last message text is the deleted marker, the same text
            // deleteRosterUser stores as the last message. The second empty check is needed
            // because this filter alone can empty the list.
            for (Iterator iterator1 = archivedList.iterator(); iterator1.hasNext(); ) {
                if (((XTRosterItem) iterator1.next()).getLastMessage().getText().equals("xmpp:app:velvetor:deleted")) {
                    iterator1.remove();
                }
            }
            if (showNoResultFromList(archivedList)) return;

            // Adapter changes must happen on the UI thread. The main list's header is set to the
            // number of rows actually shown, for example 3 after one of 4 entries was filtered
            // out.
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                adapter.clear();
                adapter.addItems(archivedList);
                adapter.sortByLastMessageDate();

                DialogListCustomAdapter.getInstance().setHeaderArchivedNumber(archivedList.size());
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the list is empty, after showing the empty state. Callers stop filling the
     * adapter on true.
     */
    private boolean showNoResultFromList(List<XTRosterItem> archivedList) {
        if (archivedList.size() == 0) {
            if (noResult != null) {
                noResult.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return false;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // Slides in on enter and out on exit. On exit, the activity's shared loader is hidden as
        // soon as the animation starts.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_x_in_privatechat : R.anim.slide_x_out_privatechat);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (!enter)
                    loader.setVisibility(View.GONE);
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
     * Wires the adapter so that a tap opens the chat through presentClickMenu and a long press
     * offers delete or unarchive.
     */
    private void createList() {
        XTListImageLoader listImageLoader = new XTListImageLoader();

        adapter = new ArchivedChatsAdapter(listImageLoader, R.layout.custom_dialog_chat);
        adapter.setDatesFormatter(this);
        adapter.setOnDialogLongClickListener(this::presentLongClickDialog);
        adapter.setOnDialogClickListener(this::presentClickMenu);

        list.setAdapter(adapter);
    }

    /**
     * The first user of a dialog is taken as the chat partner. If the dialog photo is not a valid
     * URL, the partner's avatar is set to null instead.
     */
    private void presentClickMenu(IDialog dialog) {
        try {
            XTChatUser chatUser = (XTChatUser) dialog.getUsers().get(0);
            try {
                chatUser.setVelvetorAvatar(new URL(dialog.getDialogPhoto()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                chatUser.setVelvetorAvatar((URL) null);
            }

            Context context = VelveTorApplication.getAppContext();

            // Without an authenticated connection, a toast is shown and no chat screen is opened.
            if (!XTChatConnectionManager.getInstance().isAuthenticated()) {
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                return;
            }

            // push fragment
            PrivateChatFragment fragment = PrivateChatFragment.newInstance(chatUser, context, dialog);
            Activity activity = Client.getInstance().getLastActivityDisplayed();
            if (!XTChatConnectionManager.getInstance().isAuthenticated() && !(activity instanceof MainActivity)) {
                ((MainActivity) activity).showSnackBar("connection down");
                return;
            }
            // A chat JID that fails stringprep throws here, so the exception is printed and no
            // fragment is pushed.
            EntityBareJid jid = (EntityBareJid) JidCreate.bareFrom(chatUser.jid);
            // The pop-to-roster flag is cleared before the private chat is pushed onto the last
            // displayed MainActivity.
            setPopToRoster(false);
            ((MainActivity) activity).pushPrivateChatFragment(fragment, jid, null, true);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built on a worker thread and shown through the last displayed activity's UI
     * thread. A JID that cannot be parsed shows a generic alert instead.
     */
    private void presentLongClickDialog(IDialog dialog) {
        new Thread() {
            public void run() {
                try {
                    XTChatUser xtChatUser = (XTChatUser) dialog.getUsers().get(0);
                    EntityBareJid entityBareJid = JidCreate.entityBareFrom(xtChatUser.jid);
                    // ui dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(xtChatUser.getName())
                            .setItems(new CharSequence[]
                                            {getString(R.string.chat_delete_option), getString(R.string.chat_unarchive)},
                                    (dialogInterface, which) -> {
                                        // Index 0 asks for confirmation before deleting. Index 1
                                        // removes the contact from the archive storage at once.
                                        switch (which) {
                                            // 0 = delete chat
                                            case 0:
                                                presentAreYouSureDeleteDialog(dialog, entityBareJid);
                                                break;
                                            // 1 = unarchive
                                            case 1:
                                                XTChatArchiveHandler.getInstance().unarchiveContact(entityBareJid, new XTChatPrivateStorageHandler.OnPrivateStorageUpdate() {
                                                    @Override
                                                    public void onFinish() {
                                                        try {
                                                            // Only after the storage update finishes is the main
                                                            // roster reloaded and the row removed. Either error
                                                            // callback leaves the list as it is.
                                                            unarchive(dialog, true);
                                                        } catch (ParserConfigurationException | SAXException | IOException | ParseException e) {
                                                            e.printStackTrace();
                                                            showAlertMessage(R.string.generic_error);
                                                        }
                                                    }

                                                    @Override
                                                    public void onError() {
                                                        showAlertMessage(R.string.generic_error);
                                                    }

                                                    @Override
                                                    public void onError(Throwable error) {
                                                        showAlertMessage(R.string.generic_error);
                                                    }
                                                }, true);
                                                break;
                                        }
                                    }
                            );
                    Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> builder.create().show());
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                    showAlertMessage(R.string.generic_error);
                } finally {
                    this.interrupt();
                }
            }
        }.start();

    }

    /**
     * The roster minus deleted and archived contacts is loaded on a helper thread and joined. When
     * updateMainRoster is true, the main list is replaced with that roster. The row is then
     * removed whether or not the load succeeded.
     */
    private void unarchive(IDialog dialog, boolean updateMainRoster) throws ParserConfigurationException, SAXException, ParseException, IOException {
        try {
            final List[] roster = {null};
            Thread helpThread = new Thread() {
                public void run() {
                    try {
                        roster[0] = ChatDatabase.getInstance().getRosterWithoutDeletedAndArchived(Client.getInstance().getUserId());
                    } catch (IOException e) {
                        e.printStackTrace();
                        showAlertMessage(R.string.message);
                    } catch (SAXException e) {
                        e.printStackTrace();
                        showAlertMessage(R.string.message);
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                        showAlertMessage(R.string.message);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        showAlertMessage(R.string.message);
                    }
                    this.interrupt();
                }
            };
            helpThread.start();
            helpThread.join();
            // roster[0] stays null when loading threw, and the main list is then left unchanged.
            if (roster[0] != null && updateMainRoster) {
                updateMainRoster(roster[0]);
            }
            deleteDialog(dialog);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves this screen through the host's back handling, the same as a user back press.
     */
    private void closeFragment() {
        requireActivity().onBackPressed();
    }

    /**
     * Runs on the UI thread. When the removed row was the last one, this shows the empty state,
     * recomputes the archived count on a helper thread and waits for it, writes it to the main
     * list's header, and then closes the fragment.
     */
    private void deleteDialog(IDialog dialog) {
        Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
            adapter.deleteById(dialog.getId());
            if (adapter.getItemCount() == 0) {
                if (noResult != null) {
                    noResult.setVisibility(View.VISIBLE);
                }
                Thread helpThread = new Thread(() -> {
                    try {
                        DialogListCustomAdapter.getInstance().setHeaderArchivedNumber(XTChatArchiveHandler.getInstance().archivedCount());
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                });
                helpThread.start();
                try {
                    helpThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                closeFragment();
            }
        });
    }

    /**
     * The archived count is read on a helper thread and joined. If reading throws, the count stays
     * 0.
     */
    private void updateMainRoster(List<XTRosterItem> roster) {
        final int[] archivedCount = {0};
        try {
            Thread helpThread = new Thread() {
                public void run() {
                    try {
                        archivedCount[0] = XTChatArchiveHandler.getInstance().archivedCount();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            };
            helpThread.start();
            helpThread.join();
            int count = archivedCount[0];

            // All items of the main list are replaced by the given roster. The archived header is
            // reset to 0 when no archived contacts remain or this list has no rows. A count of 2
            // with rows still present leaves the header as it was.
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                DialogListCustomAdapter.getInstance().clear();
                DialogListCustomAdapter.getInstance().addItems(roster);
                if (count == 0 || adapter.getItemCount() == 0)
                    DialogListCustomAdapter.getInstance().setHeaderArchivedNumber(0);
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String format(Date date) {
        if (DateFormatter.isToday(date)) {
            return DateFormatter.format(date, DateFormatter.Template.TIME);
        } else if (DateFormatter.isYesterday(date)) {
            return getContext().getResources().getString(R.string.yesterday);
        } else {
            DateFormatUtils dateFormatUtils = new DateFormatUtils();
            if (dateFormatUtils.dateIsAfterPrevWeek(date)) {
                return dateFormatUtils.getDayNameOfDate(date);
            } else {
                return android.text.format.DateFormat.format("dd/MM/yy", date).toString();
            }

        }
    }

    /**
     * The confirmation names the contact. OK starts the deletion and dismisses the dialog, while
     * No has no listener and only closes it.
     */
    private void presentAreYouSureDeleteDialog(IDialog dialog, EntityBareJid jid) {
        XTChatUser xtChatUser = (XTChatUser) dialog.getUsers().get(0);
        // ui dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.are_you_sure))
                .setMessage(getString(R.string.chat_delete_confirm, xtChatUser.getName()))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        deleteRosterUser(dialog, jid);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.no), null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs on an AsyncTask background thread. A deleted message is sent to the contact. Once its
     * stanza id comes back, the marker is stored locally as the contact's last message with its
     * date and an unread count of 0. The contact is then unarchived and its row removed.
     */
    private void deleteRosterUser(IDialog dialog, EntityBareJid jid) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    XTChatUser user = (XTChatUser) dialog.getUsers().get(0);
                    final XTChatMessage xtChatMessage = new XTChatMessage(XTChatMessage.EMPTY_ID, "xmpp:app:velvetor:deleted", XTChatManager.getInstance().getMyChatUser());
                    XTChatManager.getInstance().sendDeletedMessage(jid, new XTChatManager.OnStanzaReplyListener() {
                        @Override
                        public void send(String id) {
                            // The id from the server reply is assigned so that the stored marker
                            // matches the stanza that was sent.
                            xtChatMessage.setId(id);
                            List<XTChatUser> userList = new ArrayList<>(1);
                            userList.add(user);

                            try {
                                XTRosterItem item = ChatDatabase.getInstance().getRosterItem(Client.getInstance().getUserId(), JidCreate.from(user.jid).getLocalpartOrThrow().toString());
                                item.setLastMessage(xtChatMessage);
                                item.setLastMessageDate(xtChatMessage.getCreatedAt());
                                ChatDatabase.getInstance().updateItemFromXTRosterItem(item);
                                ChatDatabase.getInstance().updateItemUnreadCount(item, 0);

                                // Unarchiving after the database update lets the reloaded main
                                // roster see the marker already stored for this contact.
                                XTChatArchiveHandler.getInstance().unarchiveContact(jid, new XTChatPrivateStorageHandler.OnPrivateStorageUpdate() {
                                    @Override
                                    public void onFinish() {
                                        try {
                                            unarchive(dialog, true);
                                        } catch (ParserConfigurationException | SAXException | IOException | ParseException e) {
                                            e.printStackTrace();
                                            showAlertMessage(R.string.generic_error);
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        showAlertMessage(R.string.generic_error);
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        showAlertMessage(R.string.generic_error);
                                    }
                                }, true);

                            } catch (ChatDatabase.EmptyDatabaseException e) {
                                e.printStackTrace();
                                showAlertMessage(R.string.generic_error);
                            } catch (IOException e) {
                                e.printStackTrace();
                                showAlertMessage(R.string.generic_error);
                            }
                        }

                        @Override
                        public void failed(XTChatMessage failedMessage, Exception e) {
                            showAlertMessage(R.string.generic_error);
                        }
                    });
                } catch (SmackException.NotConnectedException | InterruptedException e) {
                    e.printStackTrace();
                    showAlertMessage(R.string.generic_error);
                }
            }
        });
    }

    /**
     * Uses the host activity, falling back to the last displayed activity when detached. Returns
     * true when the last child fragment of the active fragment is a PrivateChatFragment.
     */
    private boolean isPrivateChatOnTopOfStack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            Activity lastActivity = Client.getInstance().getLastActivityDisplayed();
            if (lastActivity instanceof MainActivity) {
                activity = (MainActivity) lastActivity;
            }
        }
        if (activity != null) {
            List<Fragment> fragments = activity.getActive().getChildFragmentManager().getFragments();
            if (fragments.size() > 0 && fragments.get(fragments.size() - 1) instanceof PrivateChatFragment) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity activity = (MainActivity) getActivity();
        // Restores the title that onViewCreated replaced with the archived-chats title.
        activity.toolbarHandler.setTitle(getString(R.string.vc_title_chat));
    }

    /**
     * Safe to call from any thread. A snackbar is posted on the UI thread when the last displayed
     * activity is MainActivity; otherwise a short toast is shown with the application context.
     */
    private void showAlertMessage(int resource) {
        if (!(Client.getInstance().getLastActivityDisplayed() instanceof MainActivity)) {
            Toast.makeText(VelveTorApplication.getAppContext(), resource, Toast.LENGTH_SHORT).show();
            return;
        }
        MainActivity activity = (MainActivity) Client.getInstance().getLastActivityDisplayed();
        activity.runOnUiThread(() -> activity.showSnackBar(VelveTorApplication.getAppContext().getResources().getString(resource)));
    }

    @Override
    public void MessageReceived(EntityBareJid from, Message message) {
        // Chat markers, delayed stanzas and deleted-marked messages are ignored. Only a live new
        // message triggers automatic unarchiving.
        if (!xtChatMarkerHandler.isReceived(message) && !xtChatMarkerHandler.isDisplayed(message) && !DelayInformationManager.isDelayedStanza(message) && !DeletedExtension.isMessageDeleted(message.toXML("").toString())) {
            // Rows are keyed by bare JID, so messages from contacts not listed here are ignored.
            IDialog dialog = adapter.getItemById(from.asBareJid().toString());
            if (dialog == null) {
                return;
            }

            boolean privateChatOnTopOfStack = isPrivateChatOnTopOfStack();
            // While a private chat is on screen, the contact stays archived.
            if (privateChatOnTopOfStack) return;
            try {
                // Passing false removes only this row and leaves the main roster unreloaded.
                unarchive(dialog, false);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                showAlertMessage(R.string.generic_error);
            } catch (SAXException e) {
                e.printStackTrace();
                showAlertMessage(R.string.generic_error);
            } catch (IOException e) {
                e.printStackTrace();
                showAlertMessage(R.string.generic_error);
            } catch (ParseException e) {
                e.printStackTrace();
                showAlertMessage(R.string.generic_error);
            }
        }
    }

    /**
     * For carbon copies, the partner depends on direction. When the sender's local part matches
     * the logged-in user's, the copy is of a message sent from another device, so the recipient is
     * the partner. For example, own@host sending to peer@host is looked up as "peer@host".
     */
    private void receivedMessageProcess(Message message) {
        // get localparts
        EntityBareJid from = message.getFrom().asEntityBareJidOrThrow();
        EntityBareJid to = message.getTo().asEntityBareJidOrThrow();
        boolean carbon = from.getLocalpartOrThrow().equals(XTChatConnectionManager.getInstance().getConnection().getUser().getLocalpartOrThrow().toString());

        IDialog dialog = adapter.getItemById((carbon ? to.asBareJid() : from.asBareJid()).toString());
        if (dialog == null) {
            return;
        }

        boolean privateChatOnTopOfStack = isPrivateChatOnTopOfStack();
        if (privateChatOnTopOfStack) return;
        try {
            unarchive(dialog, false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            showAlertMessage(R.string.generic_error);
        } catch (SAXException e) {
            e.printStackTrace();
            showAlertMessage(R.string.generic_error);
        } catch (IOException e) {
            e.printStackTrace();
            showAlertMessage(R.string.generic_error);
        } catch (ParseException e) {
            e.printStackTrace();
            showAlertMessage(R.string.generic_error);
        }
    }

    @Override
    public void CarbonCopyMessageReceived(Message message) {
        // Applies the same filters as MessageReceived before the carbon is matched to a row.
        if (!xtChatMarkerHandler.isReceived(message) && !xtChatMarkerHandler.isDisplayed(message) && !DelayInformationManager.isDelayedStanza(message) && !DeletedExtension.isMessageDeleted(message.toXML("").toString()))
            receivedMessageProcess(message);
    }

    @Override
    public void vCardUpdate(FullJid from, XTChatVCard vCard) {
        // The adapter may not exist yet, because the listener is registered in onAttach before the
        // view is created.
        if (adapter == null) return;

        XTRosterItem currentDialog = adapter.getItemById(from.asBareJid().toString());
        if (currentDialog == null) return;
        XTRosterItem databaseDialog;
        try {
            // The name and photo are refreshed from the database copy, and only that row is
            // redrawn, on the UI thread. A missing database row leaves the row unchanged.
            databaseDialog = ChatDatabase.getInstance().getRosterItem(Client.getInstance().getUserId(), from.getLocalpartOrThrow().toString());
            currentDialog.setPhotoByString(databaseDialog.getDialogPhoto());
            currentDialog.setDialogName(databaseDialog.getDialogName());
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> adapter.updateItemById(currentDialog));
        } catch (ChatDatabase.EmptyDatabaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void rosterItemsLoaded(List<XTRosterItem> items) {
        // Each freshly loaded roster item that still has a row here is removed. The fragment
        // closes once nothing is left.
        for (XTRosterItem item : items) {
            IDialog dialog = adapter.getItemById(item.getId());
            if (dialog != null) {
                deleteDialog(dialog);
            }
        }
    }

    @Override
    public void rosterItemLoaded(XTRosterItem item) {

    }

    @Override
    public void rosterItemsLoadingFailed() {

    }
}
