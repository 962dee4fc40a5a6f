/*
 * Keeps one XMPP connection over TCP for the chat and drives everything that follows it. init
 * reads host, port and domain from application metadata, builds a TLS-required PLAIN-login
 * configuration and connects; Smack then calls connected(), which logs in, and authenticated(),
 * which notifies listeners, sends presence, gives buffered subscribe requests to the roster
 * manager and chains privacy list, private storage, list sync and roster loading before starting
 * pings and carbons. When the connection closes, listeners get onDisconnected and a reconnect is
 * tried at once or on a repeating timer. Every reconnect is gated on isInForeground, which the
 * process lifecycle toggles.
 */
package com.nordabex.velvetor.chat.handlers;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.chat.model.XTChatVCard;
import com.nordabex.velvetor.chat.providers.XTChatVCardProvider;
import com.nordabex.velvetor.chat.utils.CustomTimerConnectionDownMessage;
import com.nordabex.velvetor.chat.utils.TimerConnectionDownCallback;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.activity.chat.RosterFragment;
import com.nordabex.velvetor.utils.AccountManagerWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.ExceptionCallback;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.xml.sax.SAXException;

/**
 * Serves as its own connection listener, process lifecycle observer and ping-failure listener;
 * getInstance shares one lazily created instance, and every created instance registers itself with
 * the process lifecycle.
 */
public final class XTChatConnectionManager implements ConnectionListener, LifecycleObserver, PingFailedListener {
    /**
     * Listeners are told of authentication, and of disconnection on both close callbacks and on a
     * login conflict in connected().
     */
    public interface VelvetorXmppAuthenticateListener {
        void onAuthenticated();

        void onDisconnected();
    }
    /**
     * Used as the XMPP service domain of the configuration built in init.
     */
    public final String DOMAIN = VelveTorApplication.getApplicationMetadata().getString("OPENFIRE_DOMAIN");
    /**
     * Milliseconds; applied to the connection in init, so replies slower than 10 s time out.
     */
    public final long DEFAULT_REPLY_TIMEOUT = 10000;

    /**
     * Static, set on each init that builds a connection, and handed to XTChatManager.init after
     * authentication.
     */
    private static XTChatVCard vcard;

    /**
     * Both the first delay and the period of the reconnect timer, in milliseconds.
     */
    private final long RECONNECTION_DELAY = 5000;
    private final String TAG = XTChatConnectionManager.class.getSimpleName();

    private final int TCP_PORT_CONNECTION = VelveTorApplication.getApplicationMetadata().getInt("OPENFIRE_PORT");
    /**
     * Resolved with InetAddress in init, so a host name here costs a lookup on each init.
     */
    private final String ADDRESS = VelveTorApplication.getApplicationMetadata().getString("OPENFIRE_HOST");

    /**
     * Set after a successful login in connected(); stays at the old value when login fails.
     */
    private EntityFullJid user;

    /**
     * Iterated directly in the callbacks; addVelvetorXmppAuthenticateListener ignores a listener
     * already present, so each is notified once per event.
     */
    private final List<VelvetorXmppAuthenticateListener> velvetorXmppAuthenticateListeners = new ArrayList<>();
    public final int CONNECTION_DOWN_MESSAGE = R.string.no_internet;
    public final  int CONNECTION_UP_MESSAGE = R.string.connection_up_message;
    private Context context;
    private String idUser;
    private String username;
    private boolean isInForeground = false;

    /**
     * Buffers subscribe presences that arrive between connect and authentication; guarded by
     * synchronizing on the list itself, handed to the roster manager and then cleared in
     * authenticated().
     */
    private List<Presence> presences = new ArrayList<>();
    private SubscribeListener subscribeListener = new SubscribeListener();

    /**
     * Null until the first authentication, which is why both close callbacks check it before
     * unregistering.
     */
    PingManager pingManager;

    public void addVelvetorXmppAuthenticateListener(VelvetorXmppAuthenticateListener velvetorXmppAuthenticateListener) {
        if (!velvetorXmppAuthenticateListeners.contains(velvetorXmppAuthenticateListener)){
            velvetorXmppAuthenticateListeners.add(velvetorXmppAuthenticateListener);
        }
    }

    public void removeVelvetorXmppAuthenticateListener(VelvetorXmppAuthenticateListener velvetorXmppAuthenticateListener) {
            velvetorXmppAuthenticateListeners.remove(velvetorXmppAuthenticateListener);
    }

    private static XTChatConnectionManager instance = null;

    /**
     * The first call creates the instance; later calls return that same instance.
     */
    public static XTChatConnectionManager getInstance() {
        if (instance == null) {
            instance = new XTChatConnectionManager();
        }
        return instance;
    }


    /**
     * Registering here lets ON_START/ON_STOP toggle isInForeground, which both reconnect paths
     * check before calling connect().
     */
    public XTChatConnectionManager() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Null until init builds a connection, which isConnected and isAuthenticated report as false;
     * init replaces it only when a different user logs in.
     */
    private AbstractXMPPConnection mConnection;

    /**
     * The latest reconnect task; connected() cancels it once login succeeds so it stops retrying.
     */
    private CustomTimerConnectionDownMessage customTimerConnectionDownMessage;

    private Timer timerConnectionDown;

    /**
     * Returns without change when the current connection is already logged in as idUser, compared
     * by unescaped localpart: a user "42@domain/res" with idUser "42" makes the call a no-op.
     * Lookup and connect failures are thrown to the caller.
     */
    public void init(Context context, String idUser, String password, String username, XTChatVCard vcard) throws IOException, InterruptedException, XMPPException, SmackException {
        if (mConnection != null && mConnection.getUser() != null) {
            if (mConnection.getUser().getLocalpart().asUnescapedString().equals(idUser)) {
                return;
            }
        }

        this.context = context;
        this.idUser = idUser;
        this.username = username;
        XTChatConnectionManager.vcard = vcard;

        XMPPTCPConnectionConfiguration config;
        InetAddress addr = InetAddress.getByName(ADDRESS);

        // The roster state switches to CONNECTION before the lookup-free steps below, so observers
        // see it even if connect() then throws.
        XTRosterManager.getInstance().getState().postValue(XTRosterManager.RosterLoadingState.CONNECTION);
        Log.i(TAG, "Try to xmpp connect");

        DomainBareJid xmppServiceDomain = JidCreate.domainBareFrom(DOMAIN);

        // Presence is not sent automatically on login because authenticated() sends its own
        // presence, whose priority depends on the chat on screen.
        config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(idUser, password)
                .setPort(TCP_PORT_CONNECTION)
                .addEnabledSaslMechanism("PLAIN")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setXmppDomain(xmppServiceDomain)
                .setHostAddress(addr)
                .setSendPresence(false)
                .build();


        // With manual mode incoming subscribe requests are not answered automatically, which is
        // why they are buffered and passed to the roster manager.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

        mConnection = new TCPConnectionHandler(config);

        // Registered before connect() so that connected() runs and performs the login.
        mConnection.addConnectionListener(this);
        // With FromMode.USER, outgoing stanzas carry the logged-in user's full JID as sender.
        mConnection.setFromMode(XMPPConnection.FromMode.USER);
        mConnection.setReplyTimeout(DEFAULT_REPLY_TIMEOUT);
        mConnection.connect();

    }

    public final boolean isConnected() {
        if (mConnection == null) return false;
        return mConnection.isConnected();
    }

    public final boolean isAuthenticated() {
        if (mConnection == null) return false;
        return mConnection.isAuthenticated();
    }

    public AbstractXMPPConnection getConnection() {
        return mConnection;
    }

    /**
     * Login happens here rather than in init, so each reconnect through connect() logs in again.
     * On a conflict error the connection is shut down, listeners are told, and after a pause a new
     * connect is tried; other failures are only printed.
     */
    @Override
    public void connected(XMPPConnection connection) {
        Log.i(TAG, "Connected");
        try {
            // Added before login so subscribe presences arriving during login are already caught
            // into the buffer.
            connection.addAsyncStanzaListener(subscribeListener, PresenceTypeFilter.SUBSCRIBE);
            mConnection.login();
            // Read through the singleton, which is this object when it is the shared instance.
            user = XTChatConnectionManager.getInstance().getConnection().getUser();
            // Cancelling the task stops further reconnect attempts from the timer after a
            // successful login.
            if (customTimerConnectionDownMessage != null) {
                customTimerConnectionDownMessage.cancel();
            }
        }catch (Exception e){
            e.printStackTrace();
            if (e instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException xmppErrorException = (XMPPException.XMPPErrorException)e;
                StanzaError err = xmppErrorException.getStanzaError();
                if(err.getCondition() == StanzaError.Condition.conflict) {
                    mConnection.instantShutdown();

                    for(VelvetorXmppAuthenticateListener listener : velvetorXmppAuthenticateListeners) {
                        listener.onDisconnected();
                    }

                    try {
                        // Pauses 2000 * 20 = 40000 ms on the callback's thread before
                        // reconnecting.
                        Thread.sleep(2000 * 20);
                        mConnection.connect();
                    } catch (SmackException | IOException | XMPPException | InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Listeners hear of authentication before presence is sent and before any of the chained setup
     * below runs.
     */
    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Log.i(TAG, "Authenticated");

        for (VelvetorXmppAuthenticateListener listener : velvetorXmppAuthenticateListeners){
            listener.onAuthenticated();
        }
        try {

            EntityBareJid jid = null;
            int priority = 0;

            // With a private chat on screen, a general available presence goes first, then one
            // with priority 13 to the chat partner. Otherwise a single presence with priority 0 and
            // no target is sent.
            if (RosterFragment.getPrivateChatDisplayed() != null){
                jid = RosterFragment.getPrivateChatDisplayed().getJidReceiver();
                priority = 13;
                XTChatManager.getInstance().sendPresence(Presence.Type.available, 0, null);
            }


            XTChatManager.getInstance().sendPresence(Presence.Type.available, priority, jid);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
            Log.e("chatStanza", "presence available failed");
        }

        // Registered on every authentication, before XTChatManager.init, so vCard IQs in
        // vcard-temp can be parsed.
        ProviderManager.addIQProvider("vCard", "vcard-temp", new XTChatVCardProvider());

        try {
           XTChatManager.getInstance().init(context, idUser, username, vcard);

            // Holding the lock across init and clear keeps SubscribeListener from adding a
            // presence that would be cleared without reaching the roster manager.
            synchronized (presences) {
                XTRosterManager.getInstance().init(mConnection, presences);

                presences.clear();
            }

            // From here on, subscribe presences are no longer buffered in the list.
            connection.removeAsyncStanzaListener(subscribeListener);

            // The steps run in order: privacy list, then private storage, then list
            // reconciliation, then roster loading. A failed step skips the steps before the
            // roster, which is loaded all the same.
            XTChatPrivacyListHandler.getInstance().init(PrivacyListManager.getInstanceFor(connection), new XTChatPrivacyListHandler.OnBlockListListener() {
                @Override
                public void onFinish(List<PrivacyItem> privacyList) {
                    // The private data manager is only set up once the privacy list has finished
                    // loading.
                    XTChatPrivateStorageHandler.getInstance().init(PrivateDataManager.getInstanceFor(connection));
                    XTChatPrivateStorageHandler.getInstance().initPrivateData(new XTChatPrivateStorageHandler.OnPrivateStorageUpdate() {
                        @Override
                        public void onFinish() {
                            syncXEPLists();
                            XTRosterManager.getInstance().initLoadingRoster();
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }

                        @Override
                        public void onError() {
                            // A private storage error without a cause still loads the roster, but
                            // skips syncXEPLists.
                            XTRosterManager.getInstance().initLoadingRoster();
                        }
                    });
                }

                @Override
                public void onFailed(Throwable throwable) {
                    XTRosterManager.getInstance().initLoadingRoster();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Smack's interval is in seconds, so the server is pinged every 10 s; pingMyServer
            // sends one at once, and failures reach pingFailed, which only logs.
            pingManager = PingManager.getInstanceFor(mConnection);
            pingManager.setPingInterval(10);
            pingManager.pingMyServer();
            pingManager.registerPingFailedListener(this);

            // Carbons are enabled only when the server advertises support; the request is
            // asynchronous and its errors are only printed.
            if (CarbonManager.getInstanceFor(mConnection).isSupportedByServer()) {
                CarbonManager.getInstanceFor(mConnection).enableCarbonsAsync(new ExceptionCallback<Exception>() {
                    @Override
                    public void processException(Exception exception) {
                        exception.printStackTrace();
                    }
                });
            }
            CarbonCopyIncomingMessageChat.getInstance();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Reconciles the cached privacy list with the blocked list kept in private storage
    private void syncXEPLists(){
        try {
            // A missing cache counts as an empty block list.
            List<PrivacyItem> blockedContactCached = XTChatPrivacyListHandler.getInstance().getPrivacyListCached();
            if(blockedContactCached == null){
                blockedContactCached = new ArrayList<>();
            }

            List<PrivacyItem> blockedContactCachedTmp = new ArrayList<>();

            // The server side is the blocked list saved in private storage, parsed from its stored
            // string; parse and I/O failures end in the catch below.
            List<PrivacyItemWithLastMessage> blockedContactServer = ChatDatabase.getInstance().getPrivacyListFromString(ChatDatabase.getInstance().getPrivateStorageListValue(XTPrivateStorage.PrivateStorageType.blocked.getType()));
            List<PrivacyItem> blockedContactServerTmp = new ArrayList<>();

            for(PrivacyItemWithLastMessage privacyItem : blockedContactServer){
                // Converted to PrivacyItem so it can be compared with the cached list; order is
                // kept, so index i here matches index i of blockedContactServer.
                blockedContactServerTmp.add(new PrivacyItem(privacyItem.getType(), privacyItem.getValue(), privacyItem.isAllow(), privacyItem.getOrder()));
            }

            List<PrivacyItemWithLastMessage> unblockedUserList = new ArrayList<>();

            // When list equality holds, both sides already agree and the recursion stops.
            if(blockedContactCached.equals(blockedContactServerTmp)){
                return;
            }

            // First phase: cached values absent from the server list. The empty-server case is
            // handled apart because the inner loop would not run at all; otherwise cached [a, b]
            // and server [b] give [a].
            if(blockedContactCached.size() > 0 && blockedContactServerTmp.size() == 0){
                blockedContactCachedTmp = blockedContactCached;
            }else{
                for(int i = 0; i < blockedContactCached.size(); i++){
                    PrivacyItem cachedItem = blockedContactCached.get(i);
                    boolean equals = false;
                    for(int j = 0; j < blockedContactServerTmp.size(); j++){
                        if(cachedItem.getValue().equals(blockedContactServerTmp.get(j).getValue())){
                            equals = true;
                        }

                        if(j == blockedContactServerTmp.size() - 1){
                            if (!equals){
                                blockedContactCachedTmp.add(cachedItem);
                            }
                        }
                    }
                }
            }



            // Each such contact is unblocked on the privacy list, then the whole comparison runs
            // again from the start.
            if(blockedContactCachedTmp.size() > 0){
                for(PrivacyItem privacyItem : blockedContactCachedTmp){
                    Jid jidToCheck = JidCreate.from(privacyItem.getValue());

                    XTChatPrivacyListHandler.getInstance().unblockContact(jidToCheck, null);

                }
                syncXEPLists();
                return;
            }else{
                // Second phase, reached when every cached value is on the server list: server
                // entries missing from the cache, e.g. cached [b] and server [a, b] give [a]. An
                // empty cache takes all of them.
                if (blockedContactServerTmp.size() > 0 && blockedContactCached.size() == 0){
                    unblockedUserList = blockedContactServer;
                }else{
                    for(int i = 0; i < blockedContactServerTmp.size(); i++){
                        PrivacyItem serverItem = blockedContactServerTmp.get(i);
                        boolean equals = false;
                        for(int j = 0; j < blockedContactCached.size(); j++){
                            if (serverItem.getValue().equals(blockedContactCached.get(j).getValue())){
                                equals = true;
                            }

                            if(j == blockedContactCached.size() - 1){
                                if (!equals){
                                    // Adds the original entry, with its last-message data, using
                                    // the shared index from the conversion above.
                                    unblockedUserList.add(blockedContactServer.get(i));
                                }
                            }
                        }
                    }
                }
             }

            // The stale entries are removed from the stored list, which is written back, and the
            // comparison runs again.
            if(unblockedUserList.size() > 0){
                List<PrivacyItemWithLastMessage> finalList = new ArrayList<>(blockedContactServer);

                finalList.removeAll(unblockedUserList);

                XTChatPrivateStorageHandler.getInstance().updateBlockPrivateDataFromList(finalList, null);
                syncXEPLists();
            }
        } catch (ParserConfigurationException | IOException | SAXException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * An orderly close retries only through the timer, not with an immediate connect.
     */
    @Override
    public void connectionClosed() {
        if (pingManager != null) {
            pingManager.unregisterPingFailedListener(this);
        }

        try {
            for(VelvetorXmppAuthenticateListener listener : velvetorXmppAuthenticateListeners) {
                listener.onDisconnected();
            }

            startTimerConnectionDown();

        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Each call cancels the previous Timer and creates a new one. Only the latest task is kept for
     * cancellation in connected().
     * The first run is after 5000 ms, then every 5000 ms.
     */
    private void startTimerConnectionDown() {
        if (timerConnectionDown != null) {
            timerConnectionDown.cancel();
        }
        Timer timer = new Timer();
        timerConnectionDown = timer;
        CustomTimerConnectionDownMessage timerTask = new CustomTimerConnectionDownMessage(new TimerConnectionDownCallback() {
            @Override
            public void onTimeEnds() {

                // Skips this run when there is no connection, it is already connected, no client
                // user id is known, it never logged in, or the logged-in localpart differs from
                // the client's user id; e.g. localpart "42" and id "42" go on.
                if (mConnection == null || mConnection.isConnected() || Client.getInstance().getUserId() == null || mConnection.getUser() == null || !mConnection.getUser().getLocalpart().asUnescapedString().equals(Client.getInstance().getUserId()))
                    return;

                try {
                    // Connects only with at least one account of this type and the app in the
                    // foreground; otherwise the timer keeps firing every 5000 ms.
                    if (AccountManagerWrapper.getInstance().getAccounts("com.nordabex.velvetor").size() > 0) {
                        if (isInForeground) {
                            mConnection.connect();
                        }
                    }
                } catch (SmackException | InterruptedException | XMPPException | IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Assigning the task here is what lets connected() cancel it after a later login.
        timer.schedule(customTimerConnectionDownMessage = timerTask, RECONNECTION_DELAY, RECONNECTION_DELAY);
    }

    /**
     * Tries an immediate reconnect under the same account, foreground and user checks as the
     * timer. Any exception, including a connection that never logged in and so has no user, falls
     * to the catch and starts the timer; when a check simply fails, nothing is scheduled here.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        if (pingManager != null) {
            pingManager.unregisterPingFailedListener(this);
        }
        try {
            for(VelvetorXmppAuthenticateListener listener : velvetorXmppAuthenticateListeners) {
                listener.onDisconnected();
            }

            if (AccountManagerWrapper.getInstance().getAccounts("com.nordabex.velvetor").size() > 0){
                if (isInForeground){
                    if (mConnection.getUser().getLocalpart().asUnescapedString().equals(Client.getInstance().getUserId())){
                        mConnection.connect();
                    }
                }
            }
        } catch (Exception e1){
            e1.printStackTrace();
            startTimerConnectionDown();
        }
    }

    /**
     * Only logs; a failed ping starts no reconnect by itself.
     */
    @Override
    public void pingFailed() {
        Log.i(TAG, "ping failed");
    }

    /**
     * isInForeground is false after ON_STOP and true after ON_START. Both reconnect paths require
     * it to be true.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onMoveToBackground() {
        isInForeground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onMoveFromBackground() {
        isInForeground = true;
    }

    /**
     * The cast holds because the listener is only registered with the subscribe presence filter;
     * it is active from connected() until authentication.
     */
    private class SubscribeListener implements StanzaListener {
        @Override
        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
            synchronized (presences) {
                presences.add((Presence) packet);
            }
        }
    }

}
