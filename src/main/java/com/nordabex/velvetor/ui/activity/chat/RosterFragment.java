package com.nordabex.velvetor.ui.activity.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.adapters.DialogListCustomAdapter;
import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.extensions.DeletedExtension;
import com.nordabex.velvetor.chat.extensions.VCardExtension;
import com.nordabex.velvetor.chat.handlers.CarbonCopyIncomingMessageChat;
import com.nordabex.velvetor.chat.handlers.ChatImageURLsHandler;
import com.nordabex.velvetor.chat.handlers.IncomingMessageChat;
import com.nordabex.velvetor.chat.handlers.XTChatArchiveHandler;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.chat.handlers.XTChatManager;
import com.nordabex.velvetor.chat.handlers.XTChatMarkerHandler;
import com.nordabex.velvetor.chat.handlers.XTChatPrivacyListHandler;
import com.nordabex.velvetor.chat.handlers.XTChatPrivateStorageHandler;
import com.nordabex.velvetor.chat.handlers.XTRosterManager;
import com.nordabex.velvetor.chat.model.XTChatVCard;
import com.nordabex.velvetor.chat.model.XTRosterItem;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.XTChatMessage;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ViewPagerInnerFragment;
import com.nordabex.velvetor.ui.activity.ActivityTabFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * The chat list, first page of the activity tab. It shows DialogListCustomAdapter: a header row
 * with the archived and blocked counts, then the chats newest first. The stored list is shown at
 * once and replaced when XTRosterManager has loaded the roster; live messages and carbons move
 * their chat to the top. Tapping opens the chat, a long press offers delete and archive.
 */
public class RosterFragment extends ViewPagerInnerFragment implements XTRosterManager.OnRosterItemsLoaded
        , XTRosterManager.OnVCardUpdated
        , IncomingMessageChat.OnMessageReceivedListener
        , CarbonCopyIncomingMessageChat.OnCarbonCopyMessageReceived {

    public static final String TAG = "com.nordabex.velvetor.ui.activity.chat.RosterFragment";

    private static final String DELETED_BODY = XTChatManager.VELVETOR_NAMESPACE + XTChatManager.VELVETOR_NAMESPACE_DELETED_CONC;

    private final XTChatMarkerHandler xtChatMarkerHandler = new XTChatMarkerHandler();
    /**
     * The adapter is process-wide, so its changes are posted to the main thread even while this
     * fragment is detached.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DialogsList list;

    public static RosterFragment newInstance() {
        RosterFragment fragment = new RosterFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * The private chat on top of the active tab of the last displayed MainActivity, or null.
     */
    public static PrivateChatFragment getPrivateChatDisplayed() {
        Activity activity = Client.getInstance().getLastActivityDisplayed();
        if (!(activity instanceof MainActivity)) {
            return null;
        }
        RootFragment active = ((MainActivity) activity).getActive();
        if (active == null) {
            return null;
        }
        try {
            List<Fragment> fragments = active.getChildFragmentManager().getFragments();
            if (fragments.size() > 0 && fragments.get(fragments.size() - 1) instanceof PrivateChatFragment) {
                return (PrivateChatFragment) fragments.get(fragments.size() - 1);
            }
        } catch (IllegalStateException e) {
            // The tab is not attached.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Every listener added here is removed in onDetach.
        XTRosterManager.getInstance().addRosterItemsLoadedListener(this);
        XTRosterManager.getInstance().addOnVCardUpdateListener(this);
        IncomingMessageChat.addOnMessageReceived(this);
        CarbonCopyIncomingMessageChat.addOnCarbonCopyMessageReceived(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        XTRosterManager.getInstance().removeRosterItemsLoadedListener(this);
        XTRosterManager.getInstance().removeOnVCardUpdateListener(this);
        IncomingMessageChat.removeOnMessageReceived(this);
        CarbonCopyIncomingMessageChat.removeOnCarbonCopyMessageReceived(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.roster_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.velvetor_list_chat_roster);

        DialogListCustomAdapter adapter = DialogListCustomAdapter.getInstance();
        adapter.setOnDialogClickListener(this::openPrivateChat);
        adapter.setOnDialogLongClickListener(this::presentLongClickDialog);
        list.setAdapter(adapter);

        // The tab's loading bar follows the connection and the roster load.
        XTRosterManager.getInstance().getState().observe(getViewLifecycleOwner(), state -> {
            if (!(getParentFragment() instanceof ActivityTabFragment)) {
                return;
            }
            ActivityTabFragment tabFragment = (ActivityTabFragment) getParentFragment();
            if (state == XTRosterManager.RosterLoadingState.CONNECTION || state == XTRosterManager.RosterLoadingState.LOADING) {
                tabFragment.showChatLoading();
            } else {
                tabFragment.hideChatLoading();
            }
        });

        // Until the roster is loaded, the list comes from the database.
        if (adapter.getItemCount() == 0) {
            loadFromDatabase();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the process-wide adapter from the dead view.
        list.setAdapter((DialogsListAdapter) null);
        list = null;
    }

    @Override
    public void onFragmentVisibilityChanged(boolean visible) {
        if (visible) {
            ActivityTabFragment.removeBadgeFromTab(0);
        }
    }

    /**
     * Reads the stored chats of the signed-in user, so it works offline too.
     */
    private void loadFromDatabase() {
        if (!ChatDatabase.hasContext() || Client.getInstance().getUserId() == null) {
            return;
        }
        AsyncTask.execute(() -> {
            try {
                List<XTRosterItem> stored = ChatDatabase.getInstance().getRosterWithoutDeletedAndArchived(Client.getInstance().getUserId());
                mainHandler.post(() -> {
                    // A roster load may have filled the list meanwhile.
                    if (DialogListCustomAdapter.getInstance().getItemCount() == 0) {
                        showItems(stored);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Replaces the list content. The given list is copied, because the adapter puts the header
     * placeholder into the list it gets.
     */
    private void showItems(List<XTRosterItem> items) {
        DialogListCustomAdapter adapter = DialogListCustomAdapter.getInstance();
        adapter.clear();
        if (items.isEmpty()) {
            adapter.addOnlyHeader();
        } else {
            adapter.addItems(new ArrayList<>(items));
        }
    }

    @Override
    public void rosterItemsLoaded(List<XTRosterItem> items) {
        int archivedCount = 0;
        try {
            archivedCount = XTChatArchiveHandler.getInstance().archivedCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int archived = archivedCount;
        final int blocked = XTChatPrivacyListHandler.getInstance().blockListCount();
        mainHandler.post(() -> {
            showItems(items);
            DialogListCustomAdapter.getInstance().setHeaderArchivedNumber(archived);
            DialogListCustomAdapter.getInstance().setHeaderBlockedNumber(blocked);
        });
    }

    /**
     * A contact added after the load: shown unless its chat is archived or deleted.
     */
    @Override
    public void rosterItemLoaded(XTRosterItem item) {
        boolean hidden = isHidden(item);
        mainHandler.post(() -> showItem(item, hidden));
    }

    @Override
    public void rosterItemsLoadingFailed() {
    }

    /**
     * Refreshes name and avatar of the contact's row.
     */
    @Override
    public void vCardUpdate(FullJid from, XTChatVCard vCard) {
        mainHandler.post(() -> {
            IDialog dialog = DialogListCustomAdapter.getInstance().getItemById(from.asBareJid().toString());
            if (!(dialog instanceof XTRosterItem)) {
                return;
            }
            XTRosterItem item = (XTRosterItem) dialog;
            applyVCard(item, vCard);
            DialogListCustomAdapter.getInstance().updateItemById(item);
        });
    }

    /**
     * Puts an unblocked contact back into the list, or refreshes its row. Its vCard is reloaded,
     * since blocked contacts are not cached. A non-null messageDate, the date kept with the
     * blocked entry, becomes the last message date. Runs off the calling thread.
     */
    public void updateRosterItemUnblocked(IDialog dialog, BareJid jid, Date messageDate) {
        AsyncTask.execute(() -> {
            try {
                XTRosterItem item;
                try {
                    item = ChatDatabase.getInstance().getRosterItem(Client.getInstance().getUserId(), jid.getLocalpartOrThrow().toString());
                    item.setUnreadMessageCount(ChatDatabase.getInstance().getUnreadCount(item));
                } catch (ChatDatabase.EmptyDatabaseException e) {
                    if (!(dialog instanceof XTRosterItem)) {
                        return;
                    }
                    item = (XTRosterItem) dialog;
                }

                EntityBareJid entityBareJid = jid.asEntityBareJidIfPossible();
                if (entityBareJid != null) {
                    applyVCard(item, XTRosterManager.getInstance().updateVCardCachedElement(entityBareJid));
                }
                if (messageDate != null) {
                    item.setLastMessageDate(messageDate);
                    if (item.getLastMessage() != null) {
                        item.getLastMessage().setDate(messageDate);
                    }
                }
                ChatDatabase.getInstance().updateItemFromXTRosterItem(item);

                final XTRosterItem finalItem = item;
                final boolean hidden = isHidden(item);
                mainHandler.post(() -> showItem(finalItem, hidden));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sets the dialog's unread count to 0, in the database and in the list.
     */
    public void clearUnreadCount(IDialog dialog) {
        if (!(dialog instanceof XTRosterItem)) {
            return;
        }
        XTRosterItem item = (XTRosterItem) dialog;
        item.setUnreadMessageCount(0);
        AsyncTask.execute(() -> ChatDatabase.getInstance().updateItemUnreadCount(item, 0));
        DialogListCustomAdapter.getInstance().updateItemById(item);
    }

    @Override
    public void MessageReceived(EntityBareJid from, Message message) {
        if (!isChatMessage(message)) {
            return;
        }
        updateChat(from, message, true);
    }

    /**
     * A carbon sent by this account from another device updates the recipient's chat; a received
     * one counts as unread like a live message.
     */
    @Override
    public void CarbonCopyMessageReceived(Message carbonCopy) {
        if (!isChatMessage(carbonCopy) || carbonCopy.getFrom() == null || carbonCopy.getTo() == null) {
            return;
        }
        String myLocalpart = XTChatConnectionManager.getInstance().getConnection().getUser().getLocalpart().toString();
        boolean mine = myLocalpart.equals(String.valueOf(carbonCopy.getFrom().getLocalpartOrNull()));
        EntityBareJid contact = (mine ? carbonCopy.getTo() : carbonCopy.getFrom()).asEntityBareJidIfPossible();
        if (contact == null) {
            return;
        }
        updateChat(contact, carbonCopy, !mine);
    }

    /**
     * Markers, delayed (offline) stanzas, deletions and body-less stanzas are not chat messages.
     */
    private boolean isChatMessage(Message message) {
        return message.getBody() != null
                && !xtChatMarkerHandler.isReceived(message)
                && !xtChatMarkerHandler.isDisplayed(message)
                && !DelayInformationManager.isDelayedStanza(message)
                && !DeletedExtension.isMessageDeleted(message.toXML("").toString());
    }

    /**
     * Stores the message as the chat's last one and moves the chat to the top. The open private
     * chat with that contact does this itself. An archived chat is unarchived first; a contact
     * without a chat gets one, named from the vCard the first message carries.
     */
    private void updateChat(EntityBareJid contact, Message message, boolean incoming) {
        PrivateChatFragment displayed = getPrivateChatDisplayed();
        if (displayed != null && contact.equals(displayed.getJidReceiver())) {
            return;
        }
        AsyncTask.execute(() -> {
            try {
                boolean wasArchived = XTChatArchiveHandler.getInstance().isArchived(contact);
                if (wasArchived) {
                    XTChatArchiveHandler.getInstance().unarchiveContactSync(contact);
                }

                XTRosterItem item;
                int unread;
                try {
                    item = ChatDatabase.getInstance().getRosterItem(Client.getInstance().getUserId(), contact.getLocalpart().toString());
                    unread = ChatDatabase.getInstance().getUnreadCount(item);
                } catch (ChatDatabase.EmptyDatabaseException e) {
                    item = createItem(contact, message);
                    unread = 0;
                }

                XTChatUser author = incoming ? item.getUsers().get(0) : XTChatManager.getInstance().getMyChatUser();
                XTChatMessage lastMessage = new XTChatMessage(message.getStanzaId(), message.getBody(), author);
                item.setLastMessage(lastMessage);
                item.setLastMessageDate(lastMessage.getCreatedAt());
                if (incoming) {
                    unread++;
                }
                item.setUnreadMessageCount(unread);
                ChatDatabase.getInstance().updateItemFromXTRosterItem(item);
                ChatDatabase.getInstance().updateItemUnreadCount(item, unread);

                final XTRosterItem finalItem = item;
                final int archivedCount = wasArchived ? XTChatArchiveHandler.getInstance().archivedCount() : -1;
                mainHandler.post(() -> {
                    moveToTop(finalItem);
                    if (archivedCount != -1) {
                        DialogListCustomAdapter.getInstance().setHeaderArchivedNumber(archivedCount);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A chat for a contact not stored yet. Name and avatar come from the vCard in the message if
     * there is one, otherwise from the cached vCard.
     */
    private XTRosterItem createItem(EntityBareJid contact, Message message) {
        XTChatVCard vCard = null;
        if (VCardExtension.containsVCard(message.toXML("").toString())) {
            try {
                vCard = VCardExtension.getVCardFromMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (vCard == null) {
            vCard = XTRosterManager.getInstance().getCachedVCard(contact);
        }
        String name = vCard.getNickName() != null ? vCard.getNickName() : contact.getLocalpart().toString();
        XTChatUser user = new XTChatUser(contact.getLocalpart().toString(), name);
        List<XTChatUser> users = new ArrayList<>(1);
        users.add(user);
        XTRosterItem item = new XTRosterItem(users, name);
        applyVCard(item, vCard);
        return item;
    }

    /**
     * Copies nickname and avatar, when present, to the row and to its user.
     */
    private void applyVCard(XTRosterItem item, XTChatVCard vCard) {
        XTChatUser user = item.getUsers().get(0);
        if (vCard.getNickName() != null) {
            item.setDialogName(vCard.getNickName());
            user.setNickname(vCard.getNickName());
        }
        if (vCard.getVelvetorAvatar() != null && !vCard.getVelvetorAvatar().isEmpty()) {
            user.setVelvetorAvatar(vCard.getVelvetorAvatar());
            item.setPhotoByString(ChatImageURLsHandler.getInstance().getOtherImageURL(vCard.getVelvetorAvatar(), ChatImageURLsHandler.Size.THUMB));
        }
    }

    /**
     * Archived and deleted chats stay out of this list. Reads the database.
     */
    private boolean isHidden(XTRosterItem item) {
        if (item.getLastMessage() != null && DELETED_BODY.equals(item.getLastMessage().getText())) {
            return true;
        }
        try {
            return XTChatArchiveHandler.getInstance().isArchived(JidCreate.bareFrom(item.getId()));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Main thread. Refreshes the row, or inserts it by last message date.
     */
    private void showItem(XTRosterItem item, boolean hidden) {
        DialogListCustomAdapter adapter = DialogListCustomAdapter.getInstance();
        if (adapter.getItemById(item.getId()) != null) {
            adapter.updateItemById(item);
            return;
        }
        if (hidden) {
            return;
        }
        if (adapter.getItemCount() == 0) {
            adapter.addOnlyHeader();
        }
        List<IDialog> items = adapter.getItems();
        Date date = item.getLastMessageDate();
        int position = items.size();
        for (int i = 1; i < items.size(); i++) {
            IMessage other = items.get(i).getLastMessage();
            if (date != null && (other == null || other.getCreatedAt() == null || other.getCreatedAt().before(date))) {
                position = i;
                break;
            }
        }
        adapter.addItem(position, item);
    }

    /**
     * Main thread. The chat goes to position 1, right under the header.
     */
    private void moveToTop(XTRosterItem item) {
        DialogListCustomAdapter adapter = DialogListCustomAdapter.getInstance();
        if (adapter.getItemCount() == 0) {
            adapter.addOnlyHeader();
        }
        IDialog shown = adapter.getItemById(item.getId());
        if (shown == null) {
            adapter.addItem(1, item);
            return;
        }
        int position = adapter.getDialogPosition(shown);
        adapter.updateItemById(item);
        if (position > 1) {
            adapter.moveItem(position, 1);
        }
    }

    /**
     * Needs an authenticated chat connection; otherwise only an error toast is shown.
     */
    private void openPrivateChat(IDialog dialog) {
        if (dialog == null) {
            return;
        }
        if (!XTChatConnectionManager.getInstance().isAuthenticated()) {
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            return;
        }
        Activity activity = getActivity();
        if (!(activity instanceof MainActivity)) {
            return;
        }
        try {
            XTChatUser chatUser = (XTChatUser) dialog.getUsers().get(0);
            EntityBareJid jid = JidCreate.entityBareFrom(chatUser.jid);
            PrivateChatFragment fragment = PrivateChatFragment.newInstance(chatUser, VelveTorApplication.getAppContext(), dialog);
            ((MainActivity) activity).pushPrivateChatFragment(fragment, jid, null, false);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * The item order must match the switch: delete, archive.
     */
    private void presentLongClickDialog(IDialog dialog) {
        if (dialog == null || getContext() == null) {
            return;
        }
        XTChatUser xtChatUser = (XTChatUser) dialog.getUsers().get(0);
        EntityBareJid jid;
        try {
            jid = JidCreate.entityBareFrom(xtChatUser.jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(xtChatUser.getName())
                .setItems(new CharSequence[]{getString(R.string.chat_delete_option), getString(R.string.chat_archive)}, (dialogInterface, which) -> {
                    switch (which) {
                        case 0:
                            presentAreYouSureDeleteDialog(dialog, jid);
                            break;
                        case 1:
                            archive(dialog, jid);
                            break;
                    }
                });
        builder.create().show();
    }

    private void presentAreYouSureDeleteDialog(IDialog dialog, EntityBareJid jid) {
        XTChatUser xtChatUser = (XTChatUser) dialog.getUsers().get(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.are_you_sure))
                .setMessage(getString(R.string.chat_delete_confirm, xtChatUser.getName()))
                .setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> {
                    deleteChat(dialog, jid);
                    dialogInterface.dismiss();
                })
                .setNegativeButton(getString(R.string.no), null);
        builder.create().show();
    }

    /**
     * Sends the deleted marker; once it has an id, the marker is stored as the last message,
     * which keeps the chat out of the list, and the row is removed.
     */
    private void deleteChat(IDialog dialog, EntityBareJid jid) {
        AsyncTask.execute(() -> {
            try {
                XTChatManager.getInstance().sendDeletedMessage(jid, new XTChatManager.OnStanzaReplyListener() {
                    @Override
                    public void send(String stanzaId) {
                        XTChatMessage deleted = new XTChatMessage(stanzaId, DELETED_BODY, XTChatManager.getInstance().getMyChatUser());
                        try {
                            XTRosterItem item = ChatDatabase.getInstance().getRosterItem(Client.getInstance().getUserId(), jid.getLocalpart().toString());
                            item.setLastMessage(deleted);
                            item.setLastMessageDate(deleted.getCreatedAt());
                            ChatDatabase.getInstance().updateItemFromXTRosterItem(item);
                            ChatDatabase.getInstance().updateItemUnreadCount(item, 0);
                        } catch (ChatDatabase.EmptyDatabaseException e) {
                            e.printStackTrace();
                        }
                        mainHandler.post(() -> DialogListCustomAdapter.getInstance().deleteById(dialog.getId()));
                    }

                    @Override
                    public void failed(XTChatMessage lastXtChatMessage, Exception exception) {
                        showError();
                    }
                });
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                e.printStackTrace();
                showError();
            }
        });
    }

    /**
     * The row leaves this list once the archive storage is updated, and the archived count in the
     * header goes up.
     */
    private void archive(IDialog dialog, EntityBareJid jid) {
        XTChatArchiveHandler.getInstance().archiveContact(jid, new XTChatPrivateStorageHandler.OnPrivateStorageUpdate() {
            @Override
            public void onFinish() {
                int archivedCount = 0;
                try {
                    archivedCount = XTChatArchiveHandler.getInstance().archivedCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final int count = archivedCount;
                mainHandler.post(() -> {
                    DialogListCustomAdapter.getInstance().deleteById(dialog.getId());
                    DialogListCustomAdapter.getInstance().setHeaderArchivedNumber(count);
                });
            }

            @Override
            public void onError(Throwable e) {
                showError();
            }

            @Override
            public void onError() {
                showError();
            }
        });
    }

    private void showError() {
        mainHandler.post(() -> Toast.makeText(VelveTorApplication.getAppContext(), R.string.generic_error, Toast.LENGTH_SHORT).show());
    }
}
