/*
 * Runs a one-to-one XMPP chat screen on Smack, with ChatKit views for the list and the input bar.
 * Creation blocks twice on worker threads: once in newInstance to learn whether the receiver is
 * archived, and once in onCreate to find the receiver's chat list entry. The end of the slide-in
 * animation starts the history load on a worker thread. That load releases a semaphore, so queued
 * incoming messages on the single-thread executor are handled only after the history is fetched.
 * Each outgoing message goes into the list with a temporary id before it is sent. When the server
 * replies, the stanza id replaces it and the chat list entry, database row and list order are
 * refreshed through updateRoster and setRosterDialog.
 */
package com.nordabex.velvetor.ui.activity.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.theartofdev.edmodo.cropper.CropImage;
import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.adapters.DialogListCustomAdapter;
import com.nordabex.velvetor.chat.adapters.MessageListCustomAdapter;
import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;
import com.nordabex.velvetor.chat.extensions.DeletedExtension;
import com.nordabex.velvetor.chat.handlers.CarbonCopyIncomingMessageChat;
import com.nordabex.velvetor.chat.handlers.ChatImageURLsHandler;
import com.nordabex.velvetor.chat.handlers.IncomingMessageChat;
import com.nordabex.velvetor.chat.handlers.XTChatArchiveHandler;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.chat.handlers.XTChatManager;
import com.nordabex.velvetor.chat.handlers.XTChatMarkerHandler;
import com.nordabex.velvetor.chat.handlers.XTChatPrivacyListHandler;
import com.nordabex.velvetor.chat.handlers.XTChatPrivateStorageHandler;
import com.nordabex.velvetor.chat.handlers.XTImageLoader;
import com.nordabex.velvetor.chat.handlers.XTLocalStorageChatImage;
import com.nordabex.velvetor.chat.handlers.XTRosterManager;
import com.nordabex.velvetor.chat.holders.XTMessageHolder;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.chat.model.XTChatFragment;
import com.nordabex.velvetor.chat.model.XTChatVCard;
import com.nordabex.velvetor.chat.model.XTMessageInput;
import com.nordabex.velvetor.chat.model.XTRosterItem;
import com.nordabex.velvetor.chat.utils.CustomTimerConnectionDownMessage;
import com.nordabex.velvetor.chat.utils.DateFormatUtils;
import com.nordabex.velvetor.chat.utils.TimerConnectionDownCallback;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.lib.XTPicassoEngine;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.XTChatMessage;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.ChatProgressBar;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.OnBackPressed;
import com.nordabex.velvetor.ui.activity.ActivityFragment;
import com.nordabex.velvetor.ui.activity.ActivityTabFragment;
import com.nordabex.velvetor.ui.ad.UserDetailFragment;
import com.nordabex.velvetor.utils.FragmentsUtils;
import com.nordabex.velvetor.utils.XTCircleImageView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xml.sax.SAXException;

/**
 * Chat screen for one receiver. It shows the history with paging and sends text, image, location
 * and quoted-ad messages. It also tracks delivery markers, typing state and connection loss, and
 * keeps the receiver's entry in the chat list up to date. newInstance sets each instance's
 * receiver, context and dialog; prevChatFragment is static and shared by every instance.
 */
public class PrivateChatFragment extends Fragment implements MessageInput.InputListener
        , MessageInput.AttachmentsListener
        , MessagesListAdapter.OnLoadMoreListener
        , IncomingMessageChat.OnMessageReceivedListener
        , CarbonCopyIncomingMessageChat.OnCarbonCopyMessageReceived
        , ChatStateListener
        , RosterListener
        , XTChatConnectionManager.VelvetorXmppAuthenticateListener
        , DateFormatter.Formatter
        , XTRosterManager.OnHistoryNextLastDbMessage
        , OnBackPressed, XTRosterManager.OnVCardUpdated
{
    /**
     * Log tag, used by the quote-ad flow when it fetches the two users.
     */
    private final static String TAG = PrivateChatFragment.class.getSimpleName();
    /**
     * newInstance writes it and onDestroy sets it to null.
     */
    private Context context;
    /**
     * Priority sent with the available presence aimed at the receiver while the view is set up;
     * onDestroyView later sends another available presence to the receiver with priority 0.
     */
    private final int PRESENCE_PRIORITY_LEVEL = 13;
    /**
     * Decides whether a stanza is a received, displayed or markable chat marker, and pulls out the
     * stanza id a marker refers to; shared by live, carbon and archived message handling.
     */
    private final XTChatMarkerHandler xtChatMarkerHandler = new XTChatMarkerHandler();
    private MessagesList messagesList;
    private XTMessageInput messageInput;
    private ChatProgressBar loader;
    /**
     * Built inside the runnable posted in onViewCreated, so it is null until that runs, and it
     * stays null when setup returns early because there is no chat manager and no authenticated
     * connection.
     */
    private MessageListCustomAdapter adapter;
    /**
     * Request codes for the gallery picker and the camera capture; onActivityResult tells them
     * apart, while the crop step comes back under the crop library's own code.
     */
    private static final int PHOTO_REQUEST_CODE = 470;
    private static final int CAMERA_REQUEST_CODE = 471;
    /**
     * Set by newInstance; a fragment re-created by the system rebuilds it in onCreate from the
     * jid and name kept in its arguments, without the avatar.
     */
    private XTChatUser mReceiver;
    /**
     * Argument keys written by newInstance and read back in onCreate when mReceiver is null, which
     * is what happens after the system re-creates the fragment.
     */
    private static final String KEY_RECEIVER_JID = "__receiver_jid";
    private static final String KEY_RECEIVER_NAME = "__receiver_name";
    private static final String KEY_RECEIVER_ARCHIVED = "__receiver_archived";
    /**
     * Entity bare jid parsed from mReceiver.jid; it stays null if parsing fails, and the view
     * setup tries to parse it again before using it.
     */
    private EntityBareJid jidReceiver;
    /**
     * Banner that startTimerConnectionDown slides down when the connection stays lost, and
     * onAuthenticated slides back up by the same distance.
     */
    private RelativeLayout alert;
    /**
     * True while the no-connection banner is shown; it keeps onAuthenticated from sliding a hidden
     * banner and keeps onDisconnected from starting a second timer while the banner is already
     * down.
     */
    private boolean hasNoConnectionAlert = false;
    private AppCompatTextView receiverText;
    private AppCompatTextView typingText;
    private Chat chat;
    /**
     * Resource part of the receiver's current presence, or null; written in onViewCreated, in
     * presenceChanged and after each text message is sent.
     */
    private Resourcepart resource;
    /**
     * May be null. Every use checks it first.
     */
    private IDialog rosterDialog;
    /**
     * This receiver's entry in the chat list. createItemById looks it up first in the in-memory
     * dialog list and then in the database. It may stay null for a contact with no entry yet;
     * addNewUserToAdapterAndDB fills it when it creates one, and updateRoster reloads the whole
     * roster instead while it is null.
     */
    private XTRosterItem itemById;
    /**
     * It is filled in by a background thread started in newInstance, which waits for it. If that
     * lookup fails, it stays false.
     */
    private boolean isArchivedReceiver = false;
    private AlertDialog alertDialog;
    /**
     * The last scheduled connection-down task; stopTimerConnectionDown cancels it when
     * authentication comes back.
     */
    private CustomTimerConnectionDownMessage customTimerConnectionDownMessage;
    private XTCircleImageView toolbarImage;
    /**
     * Set by each text submit. onReceived skips exactly one history batch while it is true and
     * then resets it, so the batch that follows a first message to a new contact does not reload
     * the list.
     */
    private boolean isNewUser = false;
    /**
     * Set from outside when this chat was opened from the archived chats list;
     * shouldPrivateChatPopTwice needs it, and onDestroy resets it.
     */
    private boolean isPrivateChatFromArchivedFragment = false;
    /**
     * Static, so the most recent chat list fragment found by newInstance is shared by every
     * instance. When an archived receiver gets a message, or is unarchived after a send, that
     * fragment is told to pop back to the roster.
     */
    private static XTChatFragment prevChatFragment;
    /**
     * Becomes true when the first history load is empty or the history callback reports deleted
     * messages. The next text submit then re-adds or refreshes the chat list entry before sending.
     */
    private boolean shouldAddItemFromDeleted = false;
    /**
     * A quote-ad message queued by setShouldSendQuoteMessageFromHistory; printLastHistory sends it
     * right after the history is shown, and a successful send clears both fields.
     */
    private boolean shouldSendQuoteAdMessageAfterHistory = false;
    private XTAd adToSendAfterHistory = null;
    /**
     * Last deleted message reported by a history fetch; its date bounds the next older page in
     * getHistoryBeforeMessage, and null means no bound.
     */
    private XTChatMessage lastDeletedMessage = null;
    private Handler printLastHistoryHandler;
    private Runnable printLastHistoryRunnable;
    /**
     * Paging threshold for onLoadMore. Each history fetch sets it to the number of messages it
     * returned, and each accepted load-more first adds 100 to it.
     */
    int countIncrementElement = 100;
    /**
     * Starts with zero permits, so the first incoming-message task blocks in acquire until
     * printLastHistory releases a permit after the first history fetch. That task then sets the
     * field to null, so later tasks and later releases skip it.
     */
    Semaphore semaphore = new Semaphore(0);
    /**
     * Result of the last first-page history fetch. Element 0 is taken as the newest message, both
     * for the chat list entry and for the new-user check.
     */
    List<XTChatMessage> initialHistory;
    /**
     * One worker thread, so incoming messages are handled one at a time in arrival order;
     * onDestroy shuts it down, which stops new tasks while queued ones still run.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Kept so onCreateOptionsMenu can put the same listener back on the shared toolbar image when
     * this chat is on top again; onDestroy drops it.
     */
    private View.OnClickListener toolbarImageClickListener;
    /**
     * Lets backPressed return false once while a chat tops the stack; every later call returns
     * true.
     */
    private boolean shouldGoBack = true;

    /**
     * Gives the new fragment its receiver, context and dialog. The last displayed activity must be
     * a MainActivity whose active tab has at least one child fragment; otherwise
     * IllegalArgumentException is thrown.
     */
    public static PrivateChatFragment newInstance(XTChatUser xtChatUser, Context ctx, IDialog dialog)
    {
        // The receiver, context and dialog are written straight into fields. A fragment re-created
        // by the system therefore gets none of them; only the receiver is rebuilt from the
        // arguments in onCreate.
        PrivateChatFragment privateChatFragment = new PrivateChatFragment();

        privateChatFragment.context = ctx;
        privateChatFragment.mReceiver = xtChatUser;
        privateChatFragment.rosterDialog = dialog;

        // The check reads the last displayed activity from the shared client, not this fragment's
        // own activity, since the fragment is not attached yet.
        if(!(Client.getInstance().getLastActivityDisplayed() instanceof MainActivity))
        {
            throw new IllegalArgumentException("Activity not is MainActivity");
        }
        List<Fragment> fragments = ((MainActivity)Client.getInstance().getLastActivityDisplayed()).getActive().getChildFragmentManager().getFragments();
        if(fragments.size() == 0)
        {
            throw new IllegalArgumentException("Child Fragments empty");
        }
        // Only a chat list fragment on top of the active tab's stack replaces the static
        // reference; otherwise the value left by an earlier instance stays.
        if(fragments.get(fragments.size() - 1) instanceof XTChatFragment)
        {
            prevChatFragment = (XTChatFragment) fragments.get(fragments.size() - 1);
        }
        // The archive lookup runs off the calling thread and is joined before returning. Parse and IO errors
        // leave isArchivedReceiver false.
        Thread thread = new Thread(){
            @Override
            public void run()
            {
                try {
                    privateChatFragment.isArchivedReceiver = XTChatArchiveHandler.getInstance().isArchived(JidCreate.from(xtChatUser.jid));
                    interrupt();
                } catch (ParserConfigurationException | SAXException | IOException | ParseException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        try {
            // The calling thread blocks until the archive lookup ends; an interrupt leaves
            // isArchivedReceiver false and continues.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Jid, name and archived flag go into the arguments so a re-created fragment can rebuild
        // its receiver; the avatar is not stored.
        Bundle args = new Bundle();
        args.putString(KEY_RECEIVER_JID, xtChatUser.jid);
        args.putString(KEY_RECEIVER_NAME, xtChatUser.getName());
        args.putBoolean(KEY_RECEIVER_ARCHIVED, privateChatFragment.isArchivedReceiver);
        privateChatFragment.setArguments(args);
        // Parsed after the receiver is set; a parse error leaves jidReceiver null until the view
        // setup retries.
        privateChatFragment.createJidReceiver();
        return privateChatFragment;
    }

    /**
     * Null is ignored. A non-null value overwrites the static reference, so every open chat sees
     * the change.
     */
    public void setPrevChatFragment(XTChatFragment xtChatFragment) {
        if(xtChatFragment == null)
        {
            return;
        }
        this.prevChatFragment = xtChatFragment;
    }

    /**
     * Fills jidReceiver from the receiver's jid string; on a stringprep error it logs and leaves
     * the field as it was.
     */
    private void createJidReceiver()
    {
        try {
            jidReceiver = JidCreate.entityBareFrom(mReceiver.jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an ad to be quoted once the first page of history has been added; printLastHistory
     * checks both fields.
     */
    public void setShouldSendQuoteMessageFromHistory(XTAd ad)
    {
        this.shouldSendQuoteAdMessageAfterHistory = true;
        this.adToSendAfterHistory = ad;
    }

    /**
     * Rebuilds the receiver from the arguments when needed, loads the chat list entry, and
     * registers for history batches, back presses, roster and vCard changes; onDestroy undoes the
     * history, roster and vCard registrations.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null only when the system re-created the fragment without newInstance. The rebuilt
        // receiver has a null first constructor argument and no avatar, so the toolbar falls back
        // to the placeholder.
        if (mReceiver == null) {
            mReceiver = new XTChatUser(null, getArguments().getString(KEY_RECEIVER_NAME));
            mReceiver.jid = getArguments().getString(KEY_RECEIVER_JID);
            isArchivedReceiver = getArguments().getBoolean(KEY_RECEIVER_ARCHIVED);
        }
        // Blocks the main thread until the worker-thread lookup returns, so itemById is settled
        // before the view exists.
        createItemById();
        // A setter, not an add: this fragment replaces any earlier history listener, and onDestroy
        // clears it with null.
        XTRosterManager.getInstance().setOnHistoryNextLastDbMessage(this);
        if(getActivity() != null && getActivity() instanceof MainActivity)
        {
            ((MainActivity)getActivity()).setOnBackPressed(this);
        }
        // onStart adds the same listener again, and only onDestroy removes it.
        XTRosterManager.getInstance().getRoster().addRosterListener(this);
        XTRosterManager.getInstance().addOnVCardUpdateListener(this);
    }

    /**
     * Switches the window to resize mode so the input bar stays above the keyboard; onDestroy
     * restores pan mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(getActivity() != null && getActivity().getWindow() != null)
        {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return inflater.inflate(R.layout.chat_room, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list and input come from this fragment's layout; the typing text, title, toolbar
        // image and loader below come from the activity's toolbar, so the activity must be a
        // MainActivity.
        messageInput = (XTMessageInput) view.findViewById(R.id.chat_room_input);
        messagesList = (MessagesList) view.findViewById(R.id.chat_room_messagesList);
        alert = (RelativeLayout) view.findViewById(R.id.private_chat_alert);
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.findViewById(R.id.main_toolbar_private_chat_part).setVisibility(View.VISIBLE);
        typingText = (AppCompatTextView)mainActivity.findViewById(R.id.private_chat_typing_text);
        receiverText = (AppCompatTextView)mainActivity.findViewById(R.id.private_chat_title);
        toolbarImage = mainActivity.findViewById(R.id.main_toolbar_image);
        toolbarImageClickListener = v -> presentMenuFromImage();
        toolbarImage.setOnClickListener(toolbarImageClickListener);
        loader = (ChatProgressBar)mainActivity.findViewById(R.id.private_chat_loader);

        // The rest of setup is posted so it runs on the UI thread after the input view has been
        // attached.
        messageInput.post(new Runnable() {
            public void run() {

                receiverText.setText(mReceiver.getName());
                showLoading();

                try {
                    // A receiver whose localpart is exactly "1" gets no input bar, so nothing can
                    // be typed to it.
                    if(JidCreate.entityBareFrom(mReceiver.jid).getLocalpartOrThrow().toString().equals("1"))
                    {
                        messageInput.setVisibility(View.GONE);
                    }
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }

                // With no chat manager and no authenticated connection, setup ends here: no chat,
                // listeners or message adapter are created.
                if (XTChatManager.getInstance().getChatManager() == null)
                {
                    if(!XTChatConnectionManager.getInstance().isAuthenticated())
                    {
                        return;
                    }
                }

                try
                {
                    if (jidReceiver == null)
                    {
                        createJidReceiver();
                    }

                    // Carbon copies are subscribed here and released in onDestroy, unlike direct
                    // messages, which follow onStart and onStop.
                    CarbonCopyIncomingMessageChat.addOnCarbonCopyMessageReceived(PrivateChatFragment.this);

                    // Smack's roster returns one presence for the bare jid. Its resource is null
                    // when no resource is available, and messageInput is set up for the bare jid
                    // either way.
                    Presence presence = XTRosterManager.getInstance().getRoster().getPresence(jidReceiver);
                    resource = presence.getFrom().getResourceOrNull();
                    messageInput.init(jidReceiver);

                    chat = XTChatManager.getInstance()
                            .getChatManager()
                            .chatWith(JidCreate.entityBareFrom(mReceiver.jid));

                    // The active chat state and the directed presence go only to a receiver
                    // already in the roster.
                    if(XTRosterManager.getInstance().getRoster().getEntry(JidCreate.bareFrom(mReceiver.jid)) != null)
                    {
                        XTChatManager.getInstance().sendChatState(JidCreate.entityBareFrom(mReceiver.jid), ChatState.active);
                        XTChatManager.getInstance().sendPresence(Presence.Type.available, PRESENCE_PRIORITY_LEVEL, JidCreate.entityBareFrom(mReceiver.jid));
                    }
                } catch (XmppStringprepException | InterruptedException | SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
                messageInput.setInputListener(PrivateChatFragment.this);
                messageInput.setAttachmentsListener(PrivateChatFragment.this);

                XTImageLoader imageLoader = new XTImageLoader((MainActivity)getActivity(), getContext());
                XTMessageHolder holders = XTMessageHolder.builder()
                        .setOutcomingImage(R.layout.item_outgoing_image_message_custom)
                        .setIncomingImage(R.layout.item_incoming_image_message_custom)
                        .setIncomingText(R.layout.item_incoming_text_message_custom)
                        .setOutcomingText(R.layout.item_outgoing_text_message_custom)
                        .setOutcomingLocation(R.layout.item_outgoing_location_message_custom)
                        .setIncomingLocation(R.layout.item_incoming_location_message_custom)
                        .setOutcomingQuotedAd(R.layout.item_outgoing_quoted_ad_message_custom)
                        .setIncomingQuotedAd(R.layout.item_incoming_quoted_ad_message_custom)
                        .build();

                // ChatKit places a message on the outgoing side when its author id equals the id
                // given here, so this account's chat user id decides bubble direction.
                adapter = new MessageListCustomAdapter(XTChatManager.getInstance().getMyChatUser().getId(), holders, imageLoader);
                adapter.setDateHeadersFormatter(PrivateChatFragment.this);

                // The adapter is attached through the main looper. The field is already assigned,
                // so the date formatter and load-more listener apply to the same adapter whether
                // they are set before or after it is attached.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        messagesList.setAdapter(adapter);
                    }
                });

                adapter.setLoadMoreListener(PrivateChatFragment.this);
            }
        });
    }

    /**
     * Starts a worker thread and joins it, so the caller waits for the result. The in-memory
     * dialog list is searched by jid first. Only when that finds nothing is the database searched
     * by the current user id and the receiver's localpart. An empty database leaves null, and a
     * stringprep error keeps whatever the first search set.
     */
    private void createItemById()
    {
        Thread thread = new Thread(){
            @Override
            public void run()
            {
                itemById = (XTRosterItem) DialogListCustomAdapter.getInstance().getItemById(mReceiver.jid);
                if(itemById == null)
                {
                    try {
                        itemById = ChatDatabase.getInstance().getRosterItem(Client.getInstance().getUserId(), JidCreate.from(mReceiver.getId()).getLocalpartOrThrow().toString());
                    } catch (ChatDatabase.EmptyDatabaseException e) {
                        itemById = null;
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without an authenticated connection this starts a connect on the calling thread and returns,
     * so the toolbar avatar callback below is not registered for this instance.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(!XTChatConnectionManager.getInstance().isAuthenticated())
        {
            try {
                XTChatConnectionManager.getInstance().getConnection().connect();
            } catch (SmackException | IOException | XMPPException | InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        // Each time this fragment becomes the last one, the toolbar avatar is shown again: a valid
        // URL is loaded through the client, and anything else, including null, shows the
        // placeholder.
        FragmentsUtils.Companion.registerOnFragmentIsLast(this, 0, isLast -> {
            if(isLast)
            {
                toolbarImage.post(() -> {
                    toolbarImage.setVisibility(View.VISIBLE);
                    if (!URLUtil.isValidUrl(mReceiver.getAvatar())) {
                        toolbarImage.setImageResource(R.drawable.ic_chat_placeholder);
                    } else {
                        Client.getInstance().getImageForToolbar(mReceiver.getAvatar(), toolbarImage);
                    }
                });
            }

            return null;
        });
    }

    /**
     * Registers the listeners that onStop removes: direct messages, authentication events and chat
     * states; the roster listener is added again as well.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        setHasOptionsMenu(true);
        IncomingMessageChat.addOnMessageReceived(this);
        XTChatConnectionManager.getInstance().addVelvetorXmppAuthenticateListener(this);
        ChatStateManager.getInstance(XTChatConnectionManager.getInstance().getConnection()).addChatStateListener(this);
        XTRosterManager.getInstance().getRoster().addRosterListener(this);
    }

    /**
     * Clears the menu and then decides toolbar ownership. When a chat is the top child of the
     * active tab, the chat toolbar part is shown and, if an avatar string exists, the click
     * listener and image are put back. Otherwise the click listener is removed, so the shared
     * image does not open this chat's menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        setupTitle();
        menu.clear();
        List<Fragment> fragments = ((MainActivity)getActivity()).getActive().getChildFragmentManager().getFragments();

        if(fragments.get(fragments.size() -1) instanceof PrivateChatFragment)
        {
            ((MainActivity)getActivity()).toolbarHandler.setPrivateChatPartVisible(true);
            if(mReceiver != null && mReceiver.getAvatar() != null && !mReceiver.getAvatar().isEmpty())
            {
                if(toolbarImage != null)
                {
                    toolbarImage.post(new Runnable() {
                        @Override
                        public void run() {
                            toolbarImage.setOnClickListener(toolbarImageClickListener);
                            if (!URLUtil.isValidUrl(mReceiver.getAvatar())) {
                                toolbarImage.setImageResource(R.drawable.ic_chat_placeholder);
                            } else {
                                Client.getInstance().getImageForToolbar(mReceiver.getAvatar(), toolbarImage);
                            }
                        }
                    });
                }
            }
        } else {
            toolbarImage.setOnClickListener(null);
        }
    }

    /**
     * Removes the toolbar title only while a chat tops the parent manager's list. requireActivity
     * and getParentFragmentManager throw IllegalStateException when detached, which is only
     * logged.
     */
    private void setupTitle()
    {
        try {
            List<Fragment> fragments = getParentFragmentManager().getFragments();
            if (fragments.isEmpty() || !(fragments.get(fragments.size() - 1) instanceof PrivateChatFragment)) {
                return;
            }
            ((MainActivity) requireActivity()).toolbarHandler.removeTitle();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyOptionsMenu()
    {
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the matching slide animation and hooks it. Leaving hides the loader as the animation
     * starts. Entering starts the history load only when the slide ends, so the list fills after
     * the fragment is in place.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation anim = enter
                ? AnimationUtils.loadAnimation(getActivity(), R.anim.slide_x_in_privatechat)
                : AnimationUtils.loadAnimation(getActivity(), R.anim.slide_x_out_privatechat);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(!enter)
                {
                    hideLoading();
                }
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if(enter)
                {
                    printLastHistory();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return anim;
    }

    /**
     * Undoes the registrations from onCreate and onViewCreated, restores pan mode, and fixes the
     * activity's toolbar and chat list for whatever is shown next.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        FragmentsUtils.Companion.deregisterOnFragmentIsLast(this);
        if(getActivity() != null && getActivity().getWindow() != null)
        {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        toolbarImageClickListener = null;
        hideLoading();
        XTRosterManager.getInstance().setOnHistoryNextLastDbMessage(null);
        XTRosterManager.getInstance().getRoster().removeRosterListener(this);
        XTRosterManager.getInstance().removeOnVCardUpdateListener(this);
        CarbonCopyIncomingMessageChat.removeOnCarbonCopyMessageReceived(this);
        executor.shutdown();
        // Clears this instance's context.
        context = null;

        // A fragment with no parent stops here, so the toolbar, navigation bar and chat list are
        // left alone.
        if(getParentFragment() == null)
        {
            return;
        }

        MainActivity mainActivity = (MainActivity)getActivity();
        List<Fragment> fragments = ((MainActivity)getActivity()).getActive().getChildFragmentManager().getFragments();

        // Exactly two children with a chat at index 1 keeps the chat toolbar part. Any other
        // layout brings back the bottom navigation, hides the chat part and right image, and
        // clears the back handler.
        if(fragments.size() == 2 && fragments.get(1) instanceof PrivateChatFragment)
        {
            mainActivity.toolbarHandler.setPrivateChatPartVisible(true);
        } else {
            ((MainActivity) requireActivity()).findViewById(R.id.main_navigation).setVisibility(View.VISIBLE);
            mainActivity.toolbarHandler.setPrivateChatPartVisible(false);
            mainActivity.toolbarHandler.removeRightImage();
            ((MainActivity)getActivity()).clearOnBackPressed();
        }

        // The title follows the new top child: the chat tab title under the tab fragment, or the
        // archived title under the archived list; any other top keeps the current title.
        if(fragments.size() > 0)
        {
            if(fragments.get(fragments.size() - 1) instanceof ActivityTabFragment)
            {
                mainActivity.toolbarHandler.setTitle(getString(R.string.vc_title_chat));
            } else if(fragments.get(fragments.size() - 1) instanceof ArchivedChatsFragment) {
                mainActivity.toolbarHandler.setTitle(getString(R.string.vc_title_archived_chats));
            }
        }

        // The roster fragment is the first child of the first child of the active
        // ActivityFragment. This chat's newest message becomes the dialog's last message, and its
        // unread count is cleared.
        if(mainActivity.getActive() != null && mainActivity.getActive() instanceof ActivityFragment)
        {
            ActivityFragment activityFragment = (ActivityFragment) mainActivity.getActive();
            if(activityFragment.getChildFragmentManager().getFragments().size() > 0 && activityFragment.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().size() > 0) {

                RosterFragment rosterFragment = (RosterFragment)activityFragment.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
                if(rosterDialog != null && adapter != null && adapter.getMessage(0) != null)
                {
                    rosterDialog.setLastMessage(adapter.getMessage(0));
                }

                if(rosterFragment != null && rosterDialog != null)
                {
                    rosterFragment.clearUnreadCount(rosterDialog);
                }
            }
        }
        isPrivateChatFromArchivedFragment = false;
    }

    /**
     * Sends a presence of priority 0 to the receiver in place of the one sent when the view was
     * set up; send failures are only logged.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        try {
            XTChatManager.getInstance().sendPresence(Presence.Type.available, 0, JidCreate.entityBareFrom(mReceiver.jid));
        } catch (SmackException.NotConnectedException | InterruptedException | XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the first page of history on a new thread and hands the result to the UI thread. The
     * semaphore is released after the fetch, or in the catch if anything fails before that. This
     * keeps the first incoming-message task from waiting forever; it never releases when the
     * semaphore is already null.
     */
    private void printLastHistory()
    {
        Thread thread = new Thread(){
            @Override
            public void run()
            {
                try
                {
                    // A missing entry is looked up again; createItemById joins its own thread, so
                    // this thread waits for it.
                    if(itemById == null)
                    {
                        createItemById();
                    }

                    // Uses the context field, which onDestroy sets to null.
                    initialHistory = getInitialHistory(context);

                    // An empty first page marks the entry for re-adding on the next send,
                    // overriding whatever the history callback set.
                    if(initialHistory.size() == 0)
                    {
                        shouldAddItemFromDeleted = true;
                    }

                    // The newest message, element 0, becomes the entry's last message and date,
                    // and the database row is written on the AsyncTask pool without waiting.
                    if(initialHistory.size() > 0 && itemById != null)
                    {
                        itemById.setLastMessage(initialHistory.get(0));
                        itemById.setLastMessageDate(initialHistory.get(0).getCreatedAt());
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                ChatDatabase.getInstance().updateItemFromXTRosterItem(itemById);
                            }
                        });
                    }

                    if(semaphore != null) {
                        semaphore.release();
                    }

                    clearUnreadCount();

                    // On the UI thread, the entry is refreshed in the chat list and the page is
                    // added to the end of the list. A queued quote ad is then sent so it lands
                    // after the history. The loader is hidden in both the normal and the exception
                    // path.
                    printLastHistoryRunnable = new Runnable() {
                        @Override
                        public void run()
                        {
                            try {
                                DialogListCustomAdapter.getInstance().updateItemById(itemById);
                                adapter.addToEnd(initialHistory, false);
                                if(shouldSendQuoteAdMessageAfterHistory && adToSendAfterHistory != null)
                                {
                                    sendQuoteAdMessage(adToSendAfterHistory);
                                }

                                hideLoading();
                            } catch (Exception e) {
                                hideLoading();
                                e.printStackTrace();
                            }
                        }
                    };
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(printLastHistoryRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(semaphore != null) {
                        semaphore.release();
                    }
                }
                interrupt();
            }
        };
        thread.start();
    }

    /**
     * Fetches and shows the next older page. The fetch runs inside the posted runnable, so it
     * executes on the main thread and the list waits for it.
     */
    private void printLastHistoryBeforeMessage()
    {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                try {
                    List<XTChatMessage> messages = getHistoryBeforeMessage(context);
                    adapter.addToEnd(messages, false);
                    hideLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }
        });
    }

    /**
     * Works out a history cutoff, sends it with the receiver to the shared chat manager, and
     * fetches the first page. The callback can set shouldAddItemFromDeleted and lastDeletedMessage
     * while the fetch runs.
     */
    private List<XTChatMessage> getInitialHistory(Context context) throws Exception
    {
        // The default cutoff is the current time.
        Date lastDeleteDate = Calendar.getInstance().getTime();

        // For a blocked receiver, the cutoff becomes the date stored with its entry in the blocked
        // list kept in private storage.
        if(XTChatPrivacyListHandler.getInstance().isBlocked(jidReceiver))
        {
            List<PrivacyItemWithLastMessage> blockedList = ChatDatabase.getInstance().getPrivacyListFromString(ChatDatabase.getInstance().getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.blocked.getType()));

            // Every entry whose value equals the receiver's jid string overwrites the date, so
            // with two matches the later one in the list wins.
            for(PrivacyItemWithLastMessage blockedItem : blockedList)
            {
                if(blockedItem.getValue().equals(jidReceiver.toString()))
                {
                    lastDeleteDate = blockedItem.getMessageDate();
                }
            }
        }

        XTChatManager.getInstance().setHistoryArgs(lastDeleteDate, mReceiver);
        List<XTChatMessage> messages = XTChatManager.getInstance().getHistoryMessages(context, mReceiver, new XTChatManager.MessageDeletedCallback() {
            @Override
            public void onMessageDeletedFound(boolean result) {
                shouldAddItemFromDeleted = result;
            }

            @Override
            public void lastMessageDeletedFound(XTChatMessage message) {
                lastDeletedMessage = message;
            }
        });

        if(messages != null)
        {
            // A null result leaves the paging threshold as it was; for example, a first page of 37
            // messages sets it to 37.
            countIncrementElement = messages.size();
        }

        return messages;
    }

    /**
     * Same fetch for the page before the oldest shown message, with the last deleted message's
     * date as the bound, or null when none was reported. Deleted-message flags from this fetch are
     * ignored, and only the last deleted message is carried forward.
     */
    private List<XTChatMessage> getHistoryBeforeMessage(Context context) throws Exception
    {
        Date lastDeletedDate = lastDeletedMessage != null ? lastDeletedMessage.getDate() : null;
        XTChatManager.getInstance().setHistoryArgsBeforeLastMessage(lastDeletedDate, mReceiver);

        List<XTChatMessage> messages = XTChatManager.getInstance().getHistoryMessages(context, mReceiver, new XTChatManager.MessageDeletedCallback() {
            @Override
            public void onMessageDeletedFound(boolean result) {

            }

            @Override
            public void lastMessageDeletedFound(XTChatMessage message) {
                lastDeletedMessage = message;
            }
        });

        if(messages != null)
        {
            countIncrementElement = messages.size();
        }

        return messages;
    }

    /**
     * Image flow in three steps: gallery pick or camera capture, then crop, then upload and send.
     * Any result code other than RESULT_OK ends here, so the inner RESULT_OK checks always hold.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {

            // Matisse returns the chosen Uris; maxSelectable(1) in chooseImageFromGallery means
            // the first is the only one, and it goes straight to the crop screen.
            case PHOTO_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    Uri input = Matisse.obtainResult(data).get(0);
                    CropImage.activity(input)
                            .start(getContext(), this);
                }

                break;

            // The capture was written to the FileProvider Uri passed as EXTRA_OUTPUT.
            // tmpCameraFile is called again here and must yield that same file for the crop to
            // read the photo.
            case CAMERA_REQUEST_CODE:

                if (resultCode == Activity.RESULT_OK) {
                    File image = null;
                    try
                    {
                        image = FormatUtils.getInstance().tmpCameraFile(getContext());
                        String authority = VelveTorApplication.getApplicationMetadata().getString("FILE_PROVIDER_AUTHORITY");
                        Uri fileUri = FileProvider.getUriForFile(getContext(), authority, image);
                        CropImage.activity(fileUri)
                                .start(getContext(), this);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                break;

            // The crop result carries the Uri of the cropped image, which is what gets uploaded.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:

                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    // A one-element array so the upload callback, an anonymous class, can read a
                    // value set after it was declared.
                    final boolean[] isNewUser = {false};
                    // Without a connection nothing is uploaded and only a snackbar is shown.
                    if(!XTChatConnectionManager.getInstance().isConnected())
                    {
                        Snackbar.make(getView(), "connection down", Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        // A new contact is sent a subscription request before the upload; the flag
                        // also tells the upload callback to create the chat list entry.
                        isNewUser[0] = isNewUser();

                        if (isNewUser[0]) {
                            XTRosterManager.getInstance().sendSubscription(jidReceiver, mReceiver.getName());
                        }

                    } catch (SmackException.NotLoggedInException | SmackException.NoResponseException | InterruptedException | SmackException.NotConnectedException | XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    }

                    // A random int serves as a temporary id until the server reply supplies the
                    // stanza id; the text is the localized photo label.
                    XTChatMessage xtChatMessage = new XTChatMessage(String.valueOf((new Random()).nextInt()), getContext().getResources().getString(R.string.photo), XTChatManager.getInstance().getMyChatUser());
                    final Uri resultUri = result.getUri();

                    Client.getInstance().uploadImageForChat(resultUri, new NetworkCallback<ChatImageURLsHandler.XTChatImage>() {
                        @Override
                        public void onSuccess(ChatImageURLsHandler.XTChatImage result) {
                            try
                            {
                                if(isNewUser[0])
                                {
                                    addNewUserToAdapterAndDB();
                                }

                                XTLocalStorageChatImage.getInstance(VelveTorApplication.getAppContext()).saveFileFromInternalStore(resultUri, result.getFileName());
                                String url = ChatImageURLsHandler.getInstance().getChatImageURL(result.getFileName(), ChatImageURLsHandler.Size.DEFAULT);
                                XTChatManager.getInstance().setImageMessage(VelveTorApplication.getAppContext(), url, xtChatMessage);

                                // The previous message is read before addToStart, because
                                // afterwards index 0 is the new image itself.
                                XTChatMessage previousMessage = adapter.getMessagesCount() > 0 ? adapter.getMessage(0) : null;
                                adapter.addToStart(xtChatMessage, true);
                                // On a reply, the stanza id replaces the temporary id and the
                                // entry is updated on the UI thread. On failure, the bubble gets
                                // an alert mark, and the message returned by the failure callback,
                                // if any, becomes the entry's last message.
                                XTChatManager.getInstance().sendImageMessage(jidReceiver, result.getFileName(), previousMessage, isNewUser[0], new XTChatManager.OnStanzaReplyListener() {
                                    @Override
                                    public void send(String idStanza) {
                                        xtChatMessage.setId(idStanza);
                                        Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateRoster(xtChatMessage);
                                            }
                                        });
                                    }

                                    @Override
                                    public void failed(XTChatMessage lastXtChatMessage, Exception ex) {
                                        Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                xtChatMessage.setAlert(true);
                                                adapter.updateAndSetAlert(xtChatMessage);
                                                if(lastXtChatMessage != null)
                                                {
                                                    updateRoster(lastXtChatMessage);
                                                }
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(NetworkError err) {
                            // An upload failure shows a toast. The cropped file is not cached and
                            // no bubble is added.
                            Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                break;

            default:
                break;
        }
    }

    /**
     * ChatKit calls this while the user scrolls back through history.
     */
    @Override
    public void onLoadMore(int page, int totalItemsCount)
    {
        // Very first page with at most two items: nothing to load.
        if(page <= 1 && totalItemsCount <= 2)
        {
            return;
        }
        // Pages below the threshold are ignored. For example, after a first page of 100 the
        // threshold is 100: page 60 returns here, page 100 goes on and raises it to 200. The older
        // fetch then resets it to that page's size, say 40.
        if(page < countIncrementElement)
        {
            return;
        }
        countIncrementElement += 100;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
        // When the manager reports that the first message of the conversation has been reached,
        // the loader is hidden and no fetch is made.
        if(XTChatManager.getInstance().isFirstMessage())
        {
            hideLoading();
            return;
        }
        try
        {
            printLastHistoryBeforeMessage();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Smack calls this for each direct message; the work is queued on the single-thread executor
     * so that messages keep their order and wait for the first history load.
     */
    @Override
    public void MessageReceived(EntityBareJid from, final Message message) {
        executor.execute(() -> {
            if(semaphore != null) {
                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // After the first wait the semaphore is dropped, so later messages are handled without
            // waiting and later history loads no longer release it.
            semaphore = null;

            // Only localparts are compared, so any sender with the receiver's localpart matches
            // whatever its domain.
            if (!jidReceiver.getLocalpart().toString().equals(from.getLocalpart().toString())) {
                return;
            }

            final XTChatMessage messageReceived = new XTChatMessage(message.getStanzaId(), message.getBody(), mReceiver);
            // Delayed stanzas, such as offline or archive copies, and messages marked deleted are
            // not shown live.
            if(!DelayInformationManager.isDelayedStanza(message) && !DeletedExtension.isMessageDeleted(message.toXML("").toString()))
            {
                // A received marker ticks the message it names and the earlier unmarked ones. If
                // that list cannot be built, the adapter's own -1 lookup is used, and the marker
                // adds no bubble.
                if(xtChatMarkerHandler.isReceived(message))
                {
                    ExtensionElement chatMarkerExtension = message.getExtension("urn:xmpp:chat-markers:0");
                    List<XTChatMessage> messages = getPrevItemWithoutMarker(chatMarkerExtension, "received");
                    displayReceivedCheck(messages == null ? adapter.getPreviousItemWithoutMarkerReceiver(-1) : messages);
                    return;
                }

                // A displayed marker implies delivery, so the same messages get both the received
                // and the displayed tick.
                if(xtChatMarkerHandler.isDisplayed(message))
                {
                    ExtensionElement chatMarkerExtension = message.getExtension("urn:xmpp:chat-markers:0");
                    List<XTChatMessage> displayedMessages = getPrevItemWithoutMarker(chatMarkerExtension, "displayed");

                    displayReceivedCheck(displayedMessages != null ? displayedMessages : adapter.getPreviousItemWithoutMarkerReceiver(-1));
                    displayDisplayedCheck(displayedMessages == null ? adapter.getPreviousItemWithoutMarkerDisplayed(-1) : displayedMessages);
                    return;
                }

                // On the UI thread, the message's extensions fill in image, location or quoted ad
                // data before it is added at the bottom. A notification sound is then played.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(ExtensionElement extensionElement : message.getExtensions())
                        {
                            XTChatManager.getInstance().setXTChatMessageFromExtensionElement(getContext(), extensionElement, messageReceived);
                        }
                        adapter.addToStart(messageReceived, true);
                        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
                        r.play();
                        // For an archived receiver, the chat list fragment is told to pop to the
                        // roster and the unread count is reset instead of moving the entry. For
                        // others, updateRoster records the message as the newest one.
                        if(isArchivedReceiver)
                        {
                            if(prevChatFragment != null)
                            {
                                prevChatFragment.setPopToRoster(true);
                            }

                            if(itemById != null)
                            {
                                clearUnreadCount();
                            }
                        } else {
                            updateRoster(messageReceived);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns false in every path, so ChatKit does not clear the input itself; the text is cleared
     * by hand once the message is in the list.
     */
    @Override
    public boolean onSubmit(CharSequence input)
    {
        try
        {
            // Offline sends and sends to a blocked receiver are refused before anything is added
            // to the list.
            if(!XTChatConnectionManager.getInstance().isConnected())
            {
                Snackbar.make(getView(), "connection down", Snackbar.LENGTH_SHORT).show();
                return false;
            }

            if(XTChatPrivacyListHandler.getInstance().isBlocked(jidReceiver))
            {
                showBlockedDialog();
                return false;
            }

            // The result is kept in the field so onReceived can skip the batch that follows this
            // first message.
            isNewUser = isNewUser();

            if(isNewUser)
            {
                XTRosterManager.getInstance().sendSubscription(jidReceiver, mReceiver.getName());
            }

            // EMPTY_ID marks the bubble until the send callback sets the real stanza id.
            XTChatMessage xtChatMessage = new XTChatMessage(XTChatMessage.EMPTY_ID, input.toString(), XTChatManager.getInstance().getMyChatUser());
            // Read before addToStart, because afterwards index 0 is the message being sent.
            XTChatMessage previousMessage = adapter.getMessagesCount() > 0 ? adapter.getMessage(0) : null;
            adapter.addToStart(xtChatMessage, true);
            messageInput.getInputEditText().setText("");
            // The chat list entry is re-added or refreshed before sending, and this thread waits
            // for the lookup; chat list changes are posted to the UI thread.
            if(shouldAddItemFromDeleted)
            {
                // No chat list entry means one is created from the vCard; an existing one is
                // refreshed. The entry is then updated with this message on the UI thread.
                Thread thread = new Thread() {
                    @Override
                    public void run()
                    {
                        if(itemById == null)
                        {
                            addNewUserToAdapterAndDB();
                        } else {
                            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> DialogListCustomAdapter.getInstance().updateItemById(itemById));
                        }
                        Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> updateRoster(xtChatMessage));
                    }
                };
                thread.start();
                thread.join();
            }

            // The previous message and the new-user flag travel with the text to the chat manager.
            XTChatManager.getInstance().sendMessage(jidReceiver, xtChatMessage.getText(), previousMessage, isNewUser, new XTChatManager.OnStanzaReplyListener() {
                @Override
                public void send(String idStanza)
                {
                    xtChatMessage.setId(idStanza);
                    // A send to an archived receiver first unarchives it and then updates the
                    // entry; otherwise the receiver's resource is read again and the entry is
                    // updated.
                    if(isArchivedReceiver)
                    {
                        unarchiveReceiver(xtChatMessage);
                    } else {
                        resource = XTRosterManager.getInstance().getRoster().getPresence(jidReceiver).getFrom().getResourceOrNull();
                        Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> updateRoster(xtChatMessage));
                    }
                }

                // A failed text send only updates the chat list entry with the returned message,
                // and only when one is returned.
                @Override
                public void failed(XTChatMessage messageWithIdChange, Exception ex) {
                    Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if(messageWithIdChange != null)
                            {
                                updateRoster(messageWithIdChange);
                            }
                        }
                    });
                }
            });
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
        } catch (SmackException.NotLoggedInException |
                XMPPException.XMPPErrorException |
                SmackException.NotConnectedException |
                SmackException.NoResponseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes the receiver from the archive through private storage. When that finishes, the entry
     * gets the sent message and the chat list fragment is told to pop to the roster. Both error
     * callbacks do nothing.
     */
    private void unarchiveReceiver(XTChatMessage xtChatMessage)
    {
        XTChatArchiveHandler.getInstance().unarchiveContact(jidReceiver, new XTChatPrivateStorageHandler.OnPrivateStorageUpdate() {
            @Override
            public void onFinish() {
                if(xtChatMessage != null)
                {
                    Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> updateRoster(xtChatMessage));
                }
                if(prevChatFragment != null)
                {
                    prevChatFragment.setPopToRoster(true);
                }
            }

            @Override
            public void onError() {

            }

            @Override
            public void onError(Throwable throwable) {

            }
        }, true);
    }

    /**
     * Offers to unblock the receiver before a message can be sent or an attachment added.
     */
    private void showBlockedDialog()
    {
        // A dialog already on screen is reused, so repeated taps open only one.
        if(alertDialog != null && alertDialog.isShowing())
        {
            return;
        }
        hideKeyboard();
        AlertDialog.Builder builder = new AlertDialog.Builder(Client.getInstance().getLastActivityDisplayed());
        builder.setTitle(R.string.chat_unblock)
                .setMessage(R.string.chat_unblock_contact_to_send_a_message_message)
                .setPositiveButton(R.string.chat_unblock, (di, i) -> {
                   unblockContact();
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog = builder.create();
        // Not cancelable, so only the unblock or cancel button closes it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Handles carbon copies, which also carry messages this account sent from another client. They
     * are handled on the calling thread without waiting for the semaphore.
     */
    @Override
    public void CarbonCopyMessageReceived(final Message message)
    {
        // Both localparts are read before any check, so a copy with no localpart on either side
        // throws here.
        final Localpart fromReceiver = message.getFrom().getLocalpartOrThrow();
        final Localpart toReceiver = message.getTo().getLocalpartOrThrow();

        // Chat-state-only stanzas, with a chatstates payload and an empty or missing body, are not
        // messages and are dropped.
        if(message.toXML("").toString().contains("http://jabber.org/protocol/chatstates")
                && (message.getBody() == null || message.getBody().isEmpty()))
        {
            return;
        }

        // A copy belongs here when either its sender or its recipient has the receiver's
        // localpart, which covers both directions.
        if (getActivity() != null && (fromReceiver.toString().equals(jidReceiver.getLocalpartOrThrow().toString()) || toReceiver.toString().equals(jidReceiver.getLocalpartOrThrow().toString())))
        {
            // A copy from this account's own localpart is shown as outgoing, with this account as
            // author.
            final boolean isMine = fromReceiver.toString().equals(XTChatConnectionManager.getInstance().getConnection().getUser().getLocalpartOrThrow().toString());
            final XTChatMessage xtChatMessage = new XTChatMessage(message.getStanzaId(), message.getBody(), isMine ? XTChatManager.getInstance().getMyChatUser() : mReceiver);

            if(!DelayInformationManager.isDelayedStanza(message) && !DeletedExtension.isMessageDeleted(message.toXML("").toString()))
            {
                if(xtChatMarkerHandler.isReceived(message))
                {
                    ExtensionElement chatMarkerExtension = message.getExtension("urn:xmpp:chat-markers:0");
                    List<XTChatMessage> messages = getPrevItemWithoutMarker(chatMarkerExtension, "received");
                    displayReceivedCheck(messages == null ? adapter.getPreviousItemWithoutMarkerReceiver(-1) : messages);
                    return;
                }

                if(xtChatMarkerHandler.isDisplayed(message))
                {
                    ExtensionElement chatMarkerExtension = message.getExtension("urn:xmpp:chat-markers:0");
                    List<XTChatMessage> displayedMessages = getPrevItemWithoutMarker(chatMarkerExtension, "displayed");

                    displayReceivedCheck(displayedMessages != null ? displayedMessages : adapter.getPreviousItemWithoutMarkerReceiver(-1));
                    displayDisplayedCheck(displayedMessages == null ? adapter.getPreviousItemWithoutMarkerDisplayed(-1) : displayedMessages);
                    return;
                }

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        // Extensions are applied only to incoming copies; the outgoing copy is
                        // added with its body only.
                        if(!isMine)
                        {
                            for(ExtensionElement extensionElement : message.getExtensions())
                            {
                                XTChatManager.getInstance().setXTChatMessageFromExtensionElement(getContext(), extensionElement, xtChatMessage);
                            }

                        }
                        adapter.addToStart(xtChatMessage, true);
                        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
                        r.play();
                        if(isArchivedReceiver)
                        {
                            if(prevChatFragment != null)
                            {
                                prevChatFragment.setPopToRoster(true);
                            }
                            if (itemById != null)
                            {
                                clearUnreadCount();
                            }
                        }
                        else
                        {
                            updateRoster(xtChatMessage);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the list of messages a chat marker should tick: the unmarked ones the adapter finds
     * before the named message, plus that message. Returns null when the message is an image or
     * when any exception occurs during the lookup, so callers fall back to the adapter's -1
     * lookup.
     */
    private List<XTChatMessage> getPrevItemWithoutMarker(ExtensionElement chatMarkerExtension, String type)
    {
        List<XTChatMessage> prevItems;

        try {
            String stanzaId = xtChatMarkerHandler.getIdFromChatMarkerExtension(chatMarkerExtension);
            int position = adapter.getMessagePositionById(stanzaId);

            XTChatMessage messageToUpdate = adapter.getMessage(position);
            // Image bubbles are not ticked from a marker.
            if(messageToUpdate.getImageUrl() != null)
            {
                return null;
            }

            // Any type other than "received" is handled as "displayed".
            if(type.equals("received"))
            {
                prevItems = adapter.getPreviousItemWithoutMarkerReceiver(position);
            } else {
                prevItems = adapter.getPreviousItemWithoutMarkerDisplayed(position);
            }
            // The named message is added last, so it is ticked along with the earlier ones.
            prevItems.add(messageToUpdate);
            return prevItems;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null list or a detached fragment does nothing; the adapter change runs on the UI thread.
     */
    private void displayReceivedCheck(List<XTChatMessage> itemWithoutMarker)
    {
        if(itemWithoutMarker == null || getActivity() == null)
        {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateAndSetMarkerReceived(itemWithoutMarker);
            }
        });
    }

    private void displayDisplayedCheck(List<XTChatMessage> itemWithoutMarker)
    {
        if(itemWithoutMarker == null || getActivity() == null)
        {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateAndSetMarkerDisplayed(itemWithoutMarker);
            }
        });
    }

    /**
     * Makes the given message the entry's latest one and keeps the database and chat list in step
     * with it.
     */
    private void updateRoster(XTChatMessage xtChatMessage)
    {
        // With no entry, the whole roster is reloaded and errors are logged.
        if(itemById == null) {
            try {
                XTRosterManager.getInstance().reloadRoster();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            itemById.setLastMessage(xtChatMessage);
            itemById.setLastMessageDate(xtChatMessage.getCreatedAt());

            try {
                // The database write runs on another thread but is joined, so the caller, often
                // the UI thread, waits for it before the list is reordered.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        ChatDatabase.getInstance().updateItemFromXTRosterItem(itemById);
                    }
                };
                t.start();
                t.join();
                setRosterDialog();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the toolbar name and photo when the updated vCard belongs to this receiver,
     * reading both from the stored roster item.
     */
    @Override
    public void vCardUpdate(FullJid from, XTChatVCard vCard)
    {
        boolean shouldVCardUpdate;
        try {
            // Only the bare jid is compared, so an update from any resource of the receiver
            // counts.
            shouldVCardUpdate = JidCreate.bareFrom(mReceiver.getId()).equals(from.asBareJid());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return;
        }

        if(!shouldVCardUpdate)
        {
            return;
        }

        try {
            // An empty database leaves the toolbar as it is.
            XTRosterItem item = ChatDatabase.getInstance().getRosterItem(Client.getInstance().getUserId(), from.getLocalpartOrThrow().toString());
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                Client.getInstance().getImageForToolbar(item.getDialogPhoto(), toolbarImage);
                receiverText.setText(item.getDialogName());
            });
        } catch (ChatDatabase.EmptyDatabaseException e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * Makes sure the receiver appears near the top of the chat list after a new message.
     */
    private void setRosterDialog()
    {
        // Looked up before updateItemById, so it shows whether the entry existed beforehand.
        IDialog dialogGetByIdRoster = DialogListCustomAdapter.getInstance().getItemById(mReceiver.getId());
        DialogListCustomAdapter.getInstance().updateItemById(itemById);

        // A missing non-archived entry is created from the vCard. For an archived receiver the
        // whole list is rebuilt from the database without deleted and archived items, and the
        // archived header count is updated.
        if(dialogGetByIdRoster == null) {
            try {
                if (!isArchivedReceiver) {
                    addNewUserToAdapterAndDB();
                } else {
                    // The worker thread is joined before its results are read, so the values set
                    // in its run method are visible here.
                    GetterRosterElements getterThread = new GetterRosterElements();
                    getterThread.start();
                    getterThread.join();
                    final int archivedNumber = getterThread.getArchivedCount();
                    final List<XTRosterItem> rosterWithoutDeletedAndArchived = getterThread.getRosterWithoutDeletedAndArchived();
                    Client.getInstance().getLastActivityDisplayed().runOnUiThread(() ->
                    {
                        DialogListCustomAdapter.getInstance().setHeaderArchivedNumber(archivedNumber);
                        DialogListCustomAdapter.getInstance().clear();
                        DialogListCustomAdapter.getInstance().addItems(rosterWithoutDeletedAndArchived);
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // An entry the adapter cannot place, position -1, is left where it is.
            int oldPosition = DialogListCustomAdapter.getInstance().getDialogPosition(dialogGetByIdRoster);

            if(oldPosition == -1)
            {
                return;
            }

            // With more than one item, the entry moves to position 1, the same index
            // addNewUserToAdapterAndDB inserts new entries at.
            if(DialogListCustomAdapter.getInstance().getItemCount() > 1 && DialogListCustomAdapter.getInstance().getItemCount() > 0)
            {
                DialogListCustomAdapter.getInstance().moveItem(oldPosition, 1);
            }
        }
    }

    /**
     * Attachments are refused for a blocked receiver, just as text is.
     */
    @Override
    public void onAddAttachments()
    {
        if(XTChatPrivacyListHandler.getInstance().isBlocked(jidReceiver))
        {
            showBlockedDialog();
            return;
        }

        presentSelectionMenu();
    }

    /**
     * Five choices whose indexes match the array order: camera, library, location, quote ad,
     * cancel.
     */
    private void presentSelectionMenu()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.choose);
        builder.setItems(new CharSequence[]{getString(R.string.photo_choose_camera), getString(R.string.photo_choose_library), getString(R.string.add_location), getString(R.string.chat_quote_ad), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    //Camera
                    case 0:
                        // Without storage permission, this only shows a dialog that leads to the
                        // app settings.
                        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions();
                        } else {
                            Intent pickPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // If there's a camera (front or back doesn't matter), launch the intent
                            boolean isCamera = pickPhoto.resolveActivity(requireActivity().getPackageManager()) != null;
                            // The activity flag is set even when no camera app handles the intent.
                            MainActivity.isComingFromCamera = true;
                            if (isCamera) {
                                File image = null;
                                try {
                                    // The photo is written to a temporary file exposed through the
                                    // FileProvider authority from the app metadata, and the result
                                    // comes back under CAMERA_REQUEST_CODE.
                                    image = FormatUtils.getInstance().tmpCameraFile(requireContext());
                                    Uri fileUri = FileProvider.getUriForFile(requireContext(), VelveTorApplication.getApplicationMetadata().getString("FILE_PROVIDER_AUTHORITY"), image);
                                    pickPhoto.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                    startActivityForResult(pickPhoto, CAMERA_REQUEST_CODE);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        break;
                    //Library
                    case 1:
                        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions();
                        } else {
                            chooseImageFromGallery();
                        }

                        break;
                   //Location
                    case 2:
                        // Registers a callback with the location manager; the chosen location is
                        // sent from inside that callback, not from this click.
                        VelvetorLocationManager.getInstance().setOnLocationFromChat((MainActivity) getActivity(), new VelvetorLocationManager.OnLocationFromChat() {
                            @Override
                            public void locationForChat(Location location, Float zoomFactor) {
                                if(!XTChatConnectionManager.getInstance().isConnected())
                                {
                                    Snackbar.make(getView(), "connection down", Snackbar.LENGTH_SHORT).show();
                                    return;
                                }

                                try
                                {
                                    boolean isNewUser = isNewUser();


                                    if(isNewUser)
                                    {
                                        XTRosterManager.getInstance().sendSubscription(jidReceiver, mReceiver.getName());
                                    }

                                    final XTChatMessage xtChatMessage = new XTChatMessage(String.valueOf((new Random()).nextInt()), getContext().getResources().getString(R.string.location), XTChatManager.getInstance().getMyChatUser());

                                    // The chat list entry is created before sending here, unlike
                                    // the image flow, which does it after the upload.
                                    if(isNewUser)
                                    {
                                        addNewUserToAdapterAndDB();
                                    }
                                    XTChatManager.getInstance().setLocationMessage(getContext(), location, xtChatMessage);

                                    XTChatMessage previousMessage = adapter.getMessagesCount() > 0 ? adapter.getMessage(0) : null;
                                    adapter.addToStart(xtChatMessage, true);
                                    XTChatManager.getInstance().sendLocationMessage(jidReceiver, location, previousMessage, isNewUser, new XTChatManager.OnStanzaReplyListener() {
                                        @Override
                                        public void send(String idStanza) {
                                            xtChatMessage.setId(idStanza);
                                            Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateRoster(xtChatMessage);
                                                }
                                            });
                                        }

                                        @Override
                                        public void failed(XTChatMessage lastXtChatMessage, Exception ex) {
                                            Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    xtChatMessage.setAlert(true);
                                                    adapter.updateAndSetAlert(xtChatMessage);
                                                    if(lastXtChatMessage != null)
                                                    {
                                                        updateRoster(lastXtChatMessage);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;

                    // Opens a screen to pick an ad to quote, which needs both users' profiles from
                    // the server.
                    case 3:
                        try
                        {
                            // Both ids are parsed as longs: the current user id and the receiver's
                            // localpart.
                            long myId = Long.parseLong(Client.getInstance().getUserId());
                            long userId = Long.parseLong(JidCreate.entityBareFrom(mReceiver.jid).getLocalpartOrThrow().toString());

                            QuoteAdTabFragment.QuoteChatCallback callback = new QuoteAdTabFragment.QuoteChatCallback() {
                                @Override
                                public void onAdSelected(XTAd ad) {
                                    sendQuoteAdMessage(ad);
                                }
                            };

                            // The two lookups are chained, the current user first, then the
                            // receiver. Only when both succeed is the quote screen pushed, with a
                            // callback that sends the chosen ad. Failures are logged.
                            Client.getInstance().getUserById(myId, false, new NetworkCallback<User>() {
                                @Override
                                public void onSuccess(User result) {
                                    Log.i(TAG, "recovered receiver my user:" + result.name);
                                    User myUser = result;
                                    Client.getInstance().getUserById(userId, false, new NetworkCallback<User>() {
                                        @Override
                                        public void onSuccess(User result) {
                                            Log.i(TAG, "recovered receiver user: " + result.name);
                                            QuoteAdTabFragment quoteAdTabFragment = QuoteAdTabFragment.newInstance(myUser, result);
                                            quoteAdTabFragment.setListener(callback);
                                            ((MainActivity)getActivity()).pushFragment(quoteAdTabFragment);
                                        }

                                        @Override
                                        public void onFailure(NetworkError err)
                                        {
                                            Log.i(TAG, "failed recovery of Receiver");
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(NetworkError err) {
                                    Log.i(TAG, "failed recovery of my user");
                                }
                            });
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        }
                        break;

                    //Cancel
                    case 4:
                        dialog.dismiss();
                        break;

                    default:
                        break;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens the gallery picker for a single JPEG; the result comes back under PHOTO_REQUEST_CODE.
     */
    private void chooseImageFromGallery()
    {
        final Matisse from = Matisse.from(this);
        from.choose(MimeType.of(MimeType.JPEG))
                .maxSelectable(1)
                .imageEngine(new XTPicassoEngine())
                .showSingleMediaType(true)
                .theme(R.style.XTMatisseTheme)
                .forResult(PHOTO_REQUEST_CODE);
    }

    /**
     * Skips the call when there is no loader or activity, or when the loader already has the
     * target state. The check reads the state at call time, while the change is posted to the UI
     * thread; showLoading does the same.
     */
    private void hideLoading()
    {
        if(loader != null && getActivity() != null && loader.getVisibility() != View.GONE)
        {
            getActivity().runOnUiThread(() -> loader.setVisibility(View.GONE));
        }
    }

    private void showLoading()
    {
        if(loader != null && getActivity() != null && loader.getVisibility() != View.VISIBLE)
        {
            getActivity().runOnUiThread(() -> loader.setVisibility(View.VISIBLE));
        }
    }

    /**
     * Permission is not requested at runtime here; the user is sent to the app settings instead.
     */
    private void requestPermissions() {
        showMustEnablePermission();
    }

    private void showWriteExternalStorageRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.core_permission_write_title)
                .setMessage(R.string.core_permission_write_message)
                .setPositiveButton(R.string.core_permission_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String[] permissions = new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        requestPermissions(permissions, 870);
                    }
                })
                .setNegativeButton(R.string.core_permission_deny, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The positive button opens this app's details page in the system settings, as a new task kept
     * out of history and recents.
     */
    private void showMustEnablePermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.permission_dialog_storage)
                .setPositiveButton(R.string.no_gps_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        getActivity().startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Mirrors onStart: removes the message, authentication and chat-state listeners, tells the
     * receiver the chat is inactive and hides the keyboard. The roster listener stays until
     * onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        IncomingMessageChat.removeOnMessageReceived(this);

        try {
            XTChatManager.getInstance().sendChatState(JidCreate.entityBareFrom(mReceiver.jid), ChatState.inactive);
        } catch (SmackException.NotConnectedException | InterruptedException | XmppStringprepException e) {
            e.printStackTrace();
        }

        XTChatConnectionManager.getInstance().removeVelvetorXmppAuthenticateListener(this);
        ChatStateManager.getInstance(XTChatConnectionManager.getInstance().getConnection()).removeChatStateListener(this);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm != null && getActivity().getCurrentFocus() != null)
        {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Cancels a pending connection-down timer. If the banner is already down, it slides back up on
     * the UI thread.
     */
    @Override
    public void onAuthenticated() {

        stopTimerConnectionDown();
        if(hasNoConnectionAlert)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The height plus one matches the distance used to slide the banner down, so
                    // the two moves cancel out.
                    float alertH = getContext().getResources().getDimension(R.dimen.chat_no_connection_height) + 1;
                    alert.animate().translationYBy(-alertH).start();
                    hasNoConnectionAlert = false;
                }
            });
        }

    }

    /**
     * Disables sending at once. The banner appears only if the connection is still down after the
     * timer, and no new timer starts while the banner is shown.
     */
    @Override
    public void onDisconnected()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!hasNoConnectionAlert)
                {
                    startTimerConnectionDown();
                }

                messageInput.disableMessageSendButton();
            }
        });
    }

    /**
     * Smack reports chat states for every chat; only those from this receiver that are not delayed
     * change the typing indicator.
     */
    @Override
    public void stateChanged(Chat chat, final ChatState state, Message message)
    {
        boolean isReceiverChat = false;

        // Localparts are compared, as in the other receiver checks.
        if(!DelayInformationManager.isDelayedStanza(message) && chat.getXmppAddressOfChatPartner().getLocalpart().toString().contentEquals(jidReceiver.getLocalpart()))
        {
            isReceiverChat = true;
        }

        if(isReceiverChat)
        {
            processChatState(state);
        }
    }

    /**
     * Shows or hides the typing line under the title on the UI thread; states other than composing
     * and paused change nothing.
     */
    private void processChatState(final ChatState state)
    {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                switch (state)
                {
                    // The visibility guards keep the title shifts paired. For example, composing,
                    // composing, paused moves the title up 10 pixels once and back down 10 once,
                    // ending where it started.
                    case paused:
                        if(typingText.getVisibility() == View.VISIBLE)
                        {
                            typingText.animate().alpha(0).start();
                            receiverText.animate().translationYBy(10);
                            typingText.setVisibility(View.GONE);
                        }
                        break;

                    case composing:
                        if(typingText.getVisibility() == View.GONE)
                        {
                            typingText.setVisibility(View.VISIBLE);
                            typingText.animate().alpha(1).start();
                            receiverText.animate().translationYBy(-10);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Roster entry changes need no action here; only presenceChanged is used from the roster
     * listener.
     */
    @Override
    public void entriesAdded(Collection<Jid> collection)
    {

    }

    @Override
    public void entriesUpdated(Collection<Jid> collection)
    {

    }

    @Override
    public void entriesDeleted(Collection<Jid> collection) {

    }

    /**
     * Handles a batch of forwarded messages from the roster manager's history fetch. The first
     * batch after a new contact's first message is skipped. Only entries for this receiver are
     * processed, and only those not older than the newest shown message and not that message
     * itself. Markers from the receiver set flags on the matching bubble; markers from this
     * account are skipped. Any new message updates the roster, and the whole history is reloaded
     * once per batch.
     */
    @Override
    public void onReceived(List<Forwarded> forwardedList)
    {
        if(isNewUser)
        {
            isNewUser = false;
            return;
        }

        // The newest shown message sets the cutoff: batch entries older than it, or with the same
        // id, are skipped.
        String lastDisplayedMessageId = adapter.getMessage(0).getId();
        Date lastDisplayedMessageDate = adapter.getMessage(0).getCreatedAt();

        try {
            boolean markerSend = false;
            boolean reloadPosted = false;
            for(int i = 0; i < forwardedList.size(); i++)
            {
                Message forwardedMessage = (Message) forwardedList.get(i).getForwardedStanza();
                boolean fromJid = forwardedMessage.getFrom().getLocalpartOrThrow().toString().equals(jidReceiver.getLocalpart().toString());
                boolean toJid = forwardedMessage.getTo().getLocalpartOrThrow().toString().equals(jidReceiver.getLocalpartOrThrow().toString());

                // An entry counts when the receiver is its sender or its recipient, when its delay
                // stamp is not before the newest shown message, and when it is not that message.
                if((fromJid || toJid) && !forwardedList.get(i).getDelayInformation().getStamp().before(lastDisplayedMessageDate) && !forwardedMessage.getStanzaId().equals(lastDisplayedMessageId)) {
                    // A received marker from the receiver sets the sent and received flags
                    // straight on the model; the list is refreshed by the reload later in the
                    // batch.
                    if(xtChatMarkerHandler.isReceived(forwardedMessage) && fromJid)
                    {
                        String stanzaId = xtChatMarkerHandler.getIdFromChatMarkerExtension(forwardedMessage.getExtension("urn:xmpp:chat-markers:0"));
                        int adapterPosition = adapter.getMessagePositionById(stanzaId);
                        if(adapterPosition != -1) {
                            adapter.getMessage(adapterPosition).setSendMarker(true);
                            adapter.getMessage(adapterPosition).setReceivedMarker(true);
                        }
                        continue;
                    }

                    // A displayed marker from the receiver also sets the displayed flag.
                    if(xtChatMarkerHandler.isDisplayed(forwardedMessage) && fromJid)
                    {
                        String stanzaId = xtChatMarkerHandler.getIdFromChatMarkerExtension(forwardedMessage.getExtension("urn:xmpp:chat-markers:0"));
                        int adapterPosition = adapter.getMessagePositionById(stanzaId);
                        if(adapterPosition != -1) {
                            adapter.getMessage(adapterPosition).setSendMarker(true);
                            adapter.getMessage(adapterPosition).setReceivedMarker(true);
                            adapter.getMessage(adapterPosition).setDisplayedMarker(true);
                        }
                        continue;
                    }

                    // Markers this account sent are not shown.
                    if(xtChatMarkerHandler.isDisplayed(forwardedMessage) || xtChatMarkerHandler.isReceived(forwardedMessage))
                    {
                        continue;
                    }
                    
                    if(fromJid)
                    {
                        // Send a displayed marker once, for the last markable message
                        if(!markerSend)
                        {
                            Message lastMessage = forwardedMessage;
                            // Scans from the current entry to the end of the batch, so the marker
                            // names the last markable message. For example, if entries 2, 4 and 5
                            // are markable, entry 5's stanza id is sent.
                            for (int c = i; c < forwardedList.size(); c++)
                            {
                                if (xtChatMarkerHandler.isMarkable((Message) forwardedList.get(c).getForwardedStanza()))
                                {
                                    lastMessage = (Message) forwardedList.get(c).getForwardedStanza();
                                }
                            }
                            XTChatManager.getInstance().sendDisplayedMarkerWithDebounce(JidCreate.from(mReceiver.jid), lastMessage.getStanzaId());
                            markerSend = true;
                        }
                    }

                    // The author is the receiver for incoming entries and this account for
                    // outgoing ones.
                    final XTChatMessage xtChatMessage;

                    if(fromJid)
                    {
                        xtChatMessage = new XTChatMessage(forwardedMessage.getStanzaId(), forwardedMessage.getBody(), mReceiver);
                    } else {
                        xtChatMessage = new XTChatMessage(forwardedMessage.getStanzaId(), forwardedMessage.getBody(), XTChatManager.getInstance().getMyChatUser());
                    }

                    // For an archived receiver the whole method ends at the first message found,
                    // so the rest of the batch is not processed and the list is not reloaded.
                    if(isArchivedReceiver)
                    {
                        return;
                    }

                    // Only the first message of the batch asks for a reload; every message still
                    // updates the chat list entry.
                    final boolean shouldReload = !reloadPosted;
                    reloadPosted = true;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            updateRoster(xtChatMessage);
                            // The whole list is cleared and reloaded once per batch rather than merged.
                            if(shouldReload)
                            {
                                adapter.clear(true);
                                printLastHistory();
                            }
                        }
                    });
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while reading the batch also clears and reloads the history.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.clear(true);
                    printLastHistory();
                }
            });
        }
    }


    /**
     * Date header text: "today", "yesterday", a day name for dates after the previous week, and
     * otherwise a date without hours.
     */
    @Override
    public String format(Date date)
    {
        if(DateFormatter.isToday(date))
        {
            return getContext().getResources().getString(R.string.today);
        }
        else if(DateFormatter.isYesterday(date))
        {
            return getContext().getResources().getString(R.string.yesterday);
        }

        DateFormatUtils dateFormatUtils = new DateFormatUtils();
        if(dateFormatUtils.dateIsAfterPrevWeek(date))
        {
            return dateFormatUtils.getDayNameOfDate(date);
        }

        return FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(date);
    }

    /**
     * Keeps the receiver's resource current. Smack's roster returns the best presence for a bare
     * jid, so the resource is read from that rather than from the presence that arrived.
     */
    @Override
    public void presenceChanged(Presence presence)
    {
        BareJid bareJidByPresence = presence.getFrom().asBareJid();

        if(bareJidByPresence.toString().equals(jidReceiver.toString()))
        {
            Roster roster = XTRosterManager.getInstance().getRoster();
            Presence p = roster.getPresence(jidReceiver);

            resource = p.getFrom().getResourceOrNull();
        }
    }

    /**
     * Resets the unread count of the receiver's entry in the database and in the chat list.
     * Nothing happens when the fragment is detached or the entry is not in the list.
     */
    public void clearUnreadCount()
    {
        // A local variable looked up by bare jid, not the itemById field.
        XTRosterItem itemById = (XTRosterItem) DialogListCustomAdapter.getInstance().getItemById(jidReceiver.asBareJid().toString());
        if(getActivity() != null && itemById != null)
        {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() // Database and UI UPDATE
                {
                    ChatDatabase.getInstance().updateItemUnreadCount(itemById, 0);
                    itemById.setUnreadMessageCount(0);
                    Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() { // UI THREAD
                        @Override
                        public void run() {
                            DialogListCustomAdapter.getInstance().updateItemById(itemById);
                        }
                    });
                }
            });
        }
    }

    /**
     * Schedules a check five seconds (5000 ms) later. If the connection is authenticated by then,
     * nothing happens. Otherwise the banner is marked shown, slides down by its height plus one,
     * and the loader is hidden.
     */
    private void startTimerConnectionDown()
    {
        Timer timer = new Timer();
        // The task is kept in the field so onAuthenticated can cancel it before it runs.
        timer.schedule(customTimerConnectionDownMessage = new CustomTimerConnectionDownMessage(new TimerConnectionDownCallback() {
            @Override
            public void onTimeEnds()
            {
                if(XTChatConnectionManager.getInstance().getConnection().isAuthenticated())
                {
                    return;
                }

                Activity activity = getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        hasNoConnectionAlert = true;

                        // The application context is used because the fragment may be detached
                        // when the timer fires.
                        float alertH = VelveTorApplication.getAppContext().getResources().getDimension(R.dimen.chat_no_connection_height) + 1;
                        if(!XTChatConnectionManager.getInstance().isAuthenticated())
                        {
                            alert.animate().translationYBy(alertH).start();
                        }
                        hideLoading();
                    }
                });
            }
        }), 1000 * 5);
    }

    /**
     * Cancels only the most recently scheduled task.
     */
    private void stopTimerConnectionDown()
    {
        if(customTimerConnectionDownMessage != null)
        {
            customTimerConnectionDownMessage.cancel();
        }
    }

    /**
     * Handles the back key in three cases. A chat opened from the archived list pops one extra
     * entry from the active tab's stack. The first press while a chat tops the stack returns false
     * and clears shouldGoBack. Every other press returns true.
     */
    @Override
    public boolean backPressed()
    {
        if (shouldPrivateChatPopTwice()) {
            ((MainActivity)getActivity()).getActive().getChildFragmentManager().popBackStack();
            return false;
        }
        if(printLastHistoryHandler != null)
        {
            printLastHistoryHandler.removeCallbacksAndMessages(null);
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        // Reads the top child of the active tab; its class decides whether shouldGoBack is used.
        if((mainActivity.getActive() != null && mainActivity.getActive().getChildFragmentManager().getFragments().get(mainActivity.getActive().getChildFragmentManager().getFragments().size()-1) instanceof PrivateChatFragment))
        {
            if(shouldGoBack)
            {
                shouldGoBack = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Menu behind the toolbar avatar: block or unblock, and open the receiver's profile.
     */
    private void presentMenuFromImage()
    {
        // The blocked state is read once, before the dialog, so the label and the action match
        // even if the state changes while the dialog is open.
        final boolean isBlocked = XTChatPrivacyListHandler.getInstance().isBlocked(jidReceiver);

        if(getContext() == null)
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(mReceiver.getName());
        // The profile label comes from the application context, so it does not depend on this
        // fragment being attached.
        builder.setItems(new CharSequence[]{isBlocked ? getString(R.string.chat_unblock) : getString(R.string.chat_block), VelveTorApplication.getAppContext().getResources().getString(R.string.user_profile)}, (dialog, which) -> {
            switch (which)
            {
                case 0: {
                    if (isBlocked) {
                        unblockContact();
                    } else  {
                        presentAreYouSureBlockDialog();
                    }
                    break;
                }

                case 1:
                    try {
                        MainActivity mainActivity = (MainActivity)Client.getInstance().getLastActivityDisplayed();
                        // The receiver's localpart is used as the numeric user id of the profile
                        // screen, and the chat toolbar part is hidden while that screen is shown.
                        mainActivity.pushFragment(UserDetailFragment.newInstance(Long.parseLong(jidReceiver.getLocalpart().toString())));
                        mainActivity.toolbarHandler.setPrivateChatPartVisible(false);
                    } catch (ClassCastException e) {
                        Toast.makeText(VelveTorApplication.getAppContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks for confirmation before blocking. On success, the blocked-count header in the chat list
     * is updated; a failure shows a toast.
     */
    private void presentAreYouSureBlockDialog()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.chat_block))
                .setMessage(getString(R.string.chat_block_confirm))
                .setPositiveButton(getString(R.string.chat_block), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The block is stored with the receiver's name as nickname.
                        XTChatPrivacyListHandler.getInstance().blockContactWithNickname(jidReceiver, mReceiver.getName(), new XTChatPrivacyListHandler.OnBlockListener() {
                            @Override
                            public void onFinish()
                            {
                                Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> DialogListCustomAdapter.getInstance().setHeaderBlockedNumber(XTChatPrivacyListHandler.getInstance().blockListCount()));
                            }

                            @Override
                            public void onFailed(Throwable e) {
                                Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> Toast.makeText(VelveTorApplication.getAppContext(), R.string.generic_error, Toast.LENGTH_SHORT).show());
                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * True only when all of these hold: the active tab is an ActivityFragment whose first child
     * has a roster fragment, the dialog is known, the tab holds more than two children, the
     * archived list sits just below a chat on top, and this chat was opened from that list.
     */
    private boolean shouldPrivateChatPopTwice()
    {
        Activity activity;
        if(getActivity() == null)
        {
            activity = Client.getInstance().getLastActivityDisplayed();
        } else {
            activity = getActivity();
        }

        if(!(activity instanceof MainActivity))
        {
            return false;
        }
        RootFragment activeFragmentParent = ((MainActivity)activity).getActive();

        return activeFragmentParent instanceof ActivityFragment &&
                activeFragmentParent.getChildFragmentManager().getFragments().size() > 0 &&
                activeFragmentParent.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().size() > 0 &&
                (RosterFragment)activeFragmentParent.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0) != null &&
                rosterDialog != null &&
                activeFragmentParent.getChildFragmentManager().getFragments().size() > 2 &&
                activeFragmentParent.getChildFragmentManager().getFragments().get(activeFragmentParent.getChildFragmentManager().getFragments().size() - 2) instanceof ArchivedChatsFragment &&
                activeFragmentParent.getChildFragmentManager().getFragments().get(activeFragmentParent.getChildFragmentManager().getFragments().size() - 1) instanceof PrivateChatFragment &&
                isPrivateChatFromArchivedFragment;

    }

    /**
     * Unblocks the receiver. When that finishes, its roster item and avatar are refreshed and the
     * history is reloaded on the UI thread; a failure shows a toast.
     */
    private void unblockContact()
    {
        XTChatPrivacyListHandler.getInstance().unblockContact(jidReceiver, new XTChatPrivacyListHandler.OnBlockListener() {
            @Override
            public void onFinish() {
                RosterFragment rosterFragment = getRosterFragment();
                if(rosterFragment != null)
                {
                    // itemById may be null; the bare jid is passed as well.
                    rosterFragment.updateRosterItemUnblocked(itemById, jidReceiver.asBareJid(), null);
                }
                String newAvatar = null;
                try {
                    // The cached vCard is refreshed first; when its avatar differs from the
                    // entry's photo, a thumbnail URL is built and stored on the entry.
                    XTChatVCard xtChatVCard = XTRosterManager.getInstance().updateVCardCachedElement(jidReceiver);
                    if(xtChatVCard != null)
                    {
                        if(xtChatVCard.getVelvetorAvatar() != null && !xtChatVCard.getVelvetorAvatar().equals(itemById.getDialogPhoto()))
                        {
                            newAvatar = ChatImageURLsHandler.getInstance().getOtherImageURL(xtChatVCard.getVelvetorAvatar(), ChatImageURLsHandler.Size.THUMB);
                            itemById.setPhotoByString(newAvatar);
                            FullJid fullJid = jidReceiver.asFullJidIfPossible();
                            if(fullJid != null)
                            {
                                getRosterFragment().vCardUpdate(fullJid, xtChatVCard);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int blockedNumber = XTChatPrivacyListHandler.getInstance().blockListCount();
                String finalNewAvatar = newAvatar;
                // The blocked count is read before switching threads, and the history is cleared
                // and reloaded so messages hidden by the block cutoff appear.
                Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                    DialogListCustomAdapter.getInstance().setHeaderBlockedNumber(blockedNumber);
                    adapter.clear(true);
                    printLastHistory();
                    if (finalNewAvatar != null && !finalNewAvatar.isEmpty()) {
                        ((MainActivity)getActivity()).toolbarHandler.setRightImage(finalNewAvatar);
                    }
                });
            }

            @Override
            public void onFailed(Throwable e) {
                Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> Toast.makeText(VelveTorApplication.getAppContext(), R.string.generic_error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Finds the roster fragment the same way onDestroy does, as the first child of the active
     * ActivityFragment's first child, or returns null when that chain is missing.
     */
    private RosterFragment getRosterFragment()
    {
        Activity activity;
        if(getActivity() == null)
        {
            activity = Client.getInstance().getLastActivityDisplayed();
        } else {
            activity = getActivity();
        }

        if(!(activity instanceof MainActivity))
        {
            return null;
        }

        RootFragment activeFragmentParent = ((MainActivity)activity).getActive();

        if((activeFragmentParent instanceof ActivityFragment && activeFragmentParent.getChildFragmentManager().getFragments().size() > 0 &&
                activeFragmentParent.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().size() > 0))
        {
            return (RosterFragment) activeFragmentParent.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        }

        return null;
    }

    public void setIsPrivateChatFromArchivedFragment(boolean value)
    {
        isPrivateChatFromArchivedFragment = value;
    }

    public EntityBareJid getJidReceiver()
    {
        return jidReceiver;
    }

    /**
     * Sends an ad as a quoted message. It is called when the user picks an ad and after the
     * history load when an ad was queued. Offline sends show a snackbar and stop.
     */
    public void sendQuoteAdMessage(XTAd xtAd)
    {
        if(!XTChatConnectionManager.getInstance().isConnected())
        {
            Snackbar.make(getView(), "connection down", Snackbar.LENGTH_SHORT).show();
            return;
        }

        try
        {
            // Same new-contact steps as the location flow: subscription, then a chat list entry,
            // before the message is added.
            boolean isNewUser = isNewUser();
            if(isNewUser)
            {
                XTRosterManager.getInstance().sendSubscription(jidReceiver, mReceiver.getName());
            }

            final XTChatMessage xtChatMessage = new XTChatMessage(String.valueOf((new Random()).nextInt()), getContext().getResources().getString(R.string.ad), XTChatManager.getInstance().getMyChatUser());

            if(isNewUser)
            {
                addNewUserToAdapterAndDB();
            }

            XTChatManager.getInstance().setQuoteAdMessage(getContext(), xtAd, null, xtChatMessage);

            XTChatMessage previousMessage = adapter.getMessagesCount() > 0 ? adapter.getMessage(0) : null;
            adapter.addToStart(xtChatMessage, true);
            XTChatManager.getInstance().sendQuoteXTAdMessage(jidReceiver, xtAd, previousMessage, isNewUser, new XTChatManager.OnStanzaReplyListener() {
                @Override
                public void send(String idStanza) {
                    xtChatMessage.setId(idStanza);
                    Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateRoster(xtChatMessage);
                            // A successful send clears the queued ad, so a later history reload
                            // does not send it again.
                            adToSendAfterHistory = null;
                            shouldSendQuoteAdMessageAfterHistory = false;
                        }
                    });
                }

                @Override
                public void failed(XTChatMessage lastXtChatMessage, Exception ex) {
                    Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            xtChatMessage.setAlert(true);
                            adapter.updateAndSetAlert(xtChatMessage);
                            if(lastXtChatMessage != null)
                            {
                                updateRoster(lastXtChatMessage);
                            }
                        }
                    });
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A receiver counts as new only when all three hold: it is not in the roster, the first
     * history page was null or empty, and the message list exists and is empty. For example, a
     * contact outside the roster with three messages in history is not new.
     */
    private boolean isNewUser()
    {
        if(XTRosterManager.getInstance().getRoster().getEntry(jidReceiver) == null)
        {
            if(initialHistory == null || initialHistory.size() == 0)
            {
                if(adapter != null && adapter.getMessagesCount() == 0)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Creates or refreshes the receiver's chat list entry from its vCard and saves it. The name
     * comes from the vCard nickname, or else from the roster entry's name.
     */
    private void addNewUserToAdapterAndDB()
    {
        try
        {
            XTChatVCard xtChatVCard = XTRosterManager.getInstance().getCachedVCard(jidReceiver);

            // If the cached vCard has neither avatar nor nickname, it is fetched again.
            if((xtChatVCard.getVelvetorAvatar() == null || xtChatVCard.getVelvetorAvatar().isEmpty()) && (xtChatVCard.getNickName() == null || xtChatVCard.getNickName().isEmpty()))
            {
                xtChatVCard = XTRosterManager.getInstance().updateVCardCachedElement(jidReceiver);
            }

            List<XTChatUser> xtChatUsers = new ArrayList<>(1);
            // With no nickname, the roster entry's name is used.
            XTChatUser xtChatUser = new XTChatUser(jidReceiver.getLocalpartOrThrow().toString(), xtChatVCard.getNickName() != null ? xtChatVCard.getNickName() : XTRosterManager.getInstance().getRoster().getEntry(jidReceiver.asBareJid()).getName());
            xtChatUser.setVelvetorAvatar(xtChatVCard.getVelvetorAvatar());
            xtChatUsers.add(xtChatUser);

            final XTRosterItem xtRosterItem = new XTRosterItem(xtChatUsers, xtChatVCard.getNickName() != null ? xtChatVCard.getNickName() : XTRosterManager.getInstance().getRoster().getEntry(jidReceiver.asBareJid()).getName());
            xtRosterItem.setPhotoByString(ChatImageURLsHandler.getInstance().getOtherImageURL(xtChatVCard.getVelvetorAvatar(), ChatImageURLsHandler.Size.THUMB));
            Thread thread = new Thread(){
                @Override
                public void run()
                {
                    ChatDatabase.getInstance().updateItemFromXTRosterItem(xtRosterItem);
                    interrupt();
                }
            };
            thread.start();
            thread.join();

            // An existing entry is kept; the new one becomes itemById only when none was found.
            if(itemById == null)
            {
                itemById = xtRosterItem;
            }

            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                // On the UI thread, an entry not yet in the list is inserted at position 1, and an
                // existing one is replaced.
                if(DialogListCustomAdapter.getInstance().getItemById(jidReceiver.asBareJid().toString()) == null)
                {
                    DialogListCustomAdapter.getInstance().addItem(1, xtRosterItem);
                } else {
                    DialogListCustomAdapter.getInstance().updateItemById(xtRosterItem);
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard for whichever view has focus; with no focus or no input service, nothing
     * happens.
     */
    public void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null || getActivity().getCurrentFocus() == null) {
            return;
        }
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Worker thread that reads the archived count and the roster without deleted and archived
     * items. Callers join it before reading the results. On a read error the count stays -1 and
     * the list stays null.
     */
    public class GetterRosterElements extends Thread
    {
        private int archivedCount = -1;
        private List<XTRosterItem> rosterWithoutDeletedAndArchived = null;

        int getArchivedCount() {
            return archivedCount;
        }

        List<XTRosterItem> getRosterWithoutDeletedAndArchived(){
            return rosterWithoutDeletedAndArchived;
        }

        @Override
        public void run()
        {
            try {
                archivedCount = XTChatArchiveHandler.getInstance().archivedCount();
                rosterWithoutDeletedAndArchived = ChatDatabase.getInstance().getRosterWithoutDeletedAndArchived(null);
                interrupt();
            } catch (IOException | ParserConfigurationException | SAXException | ParseException e) {
                e.printStackTrace();
                interrupt();
            }
        }
    }
}
