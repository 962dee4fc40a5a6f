/*
 * Drives the app's chat screens under Robolectric against a running chat server and backend, with
 * the app signed in as user 1 and the other side played by Partner, a Smack connection that logs
 * in through the backend's users/login and records what it receives. Each test signs in, has a
 * Partner send a first message so the chat exists, calls start to build MainActivity and wait for
 * the roster to load, then acts through views and dialogs. It polls with Backend.waitFor until the
 * app or the partner shows the effect. The helpers chatList, openChat, send, attach, choose and
 * chooseInChat each read the view or dialog the step before left on screen. Singletons are reset
 * around every test so no chat state carries over.
 */
package com.nordabex.velvetor.ui.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.chat.extensions.VCardExtension;
import com.nordabex.velvetor.chat.extensions.XTExtension;
import com.nordabex.velvetor.chat.adapters.MessageListCustomAdapter;
import com.nordabex.velvetor.chat.adapters.DialogListCustomAdapter;
import com.nordabex.velvetor.chat.extensions.VCardUpdateExtension;
import com.nordabex.velvetor.chat.handlers.XTChatManager;
import com.nordabex.velvetor.chat.handlers.XTRosterManager;
import com.nordabex.velvetor.chat.handlers.XTChatPrivacyListHandler;
import com.nordabex.velvetor.chat.model.XTChatVCard;
import com.nordabex.velvetor.model.XTChatMessage;
import com.nordabex.velvetor.chat.model.XTMessageInput;
import com.nordabex.velvetor.chat.model.XTRosterItem;
import com.nordabex.velvetor.model.XTChatUser;
import com.nordabex.velvetor.utils.AccountManagerWrapper;
import com.nordabex.velvetor.location.LocationMapDialog;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.ui.ShareAdWithFragment;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat between two seeded users against the chat server stand-in: the app signed in as mario,
 * and a partner signed in with a plain XMPP client, as a second device would.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    @After
    public void reset() {
        Backend.resetSingletons();
    }

    /**
     * A backend user signed in to the chat as the app does: its id, and the token of its login.
     */
    static final class Partner {
        /**
         * Opened and logged in by the constructor; tests send stanzas on it directly to play the
         * partner's device.
         */
        final XMPPTCPConnection connection;
        /**
         * Filled from the async listener's thread while the test thread streams over it, which a
         * copy-on-write list allows without a ConcurrentModificationException. Messages without a
         * body are filtered out, so a marker or chat state lands here only when the app gives it a
         * body.
         */
        final List<Message> received = new CopyOnWriteArrayList<>();
        /**
         * The backend user id, also the local part of the partner's JID, id@localhost.
         */
        final String id;
        /**
         * Saved to the server at login, and attached by firstMessage so the app learns the
         * partner's display name.
         */
        final XTChatVCard vCard;

        /**
         * Subscription requests sent to this partner; a test checks the list is non-empty to see
         * that the app subscribed.
         */
        final List<Presence> subscribes = new CopyOnWriteArrayList<>();

        /**
         * Logs in through the backend and uses the username itself as the vCard name.
         */
        Partner(String username, String password) throws Exception {
            this(login(username, password), username);
        }

        /** Signed in to the chat with this user id and token, under this name (its vCard's). */
        Partner(String[] idAndToken, String name) throws Exception {
            // Index 0 is the user id and index 1 the token, the order login returns; the token
            // serves as the XMPP password.
            id = idAndToken[0];
            // Connects to the local server on port 5222 with TLS required and SASL PLAIN, logging
            // in with the id as username so the JID becomes id@localhost.
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(id, idAndToken[1])
                    .setXmppDomain("localhost").setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required).addEnabledSaslMechanism("PLAIN")
                    .build());
            // accept_all makes this side accept any subscription request, such as the one the app
            // sends with a first message, without a test having to answer it.
            Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            // Listeners are added before connect so nothing arriving after login is missed; the
            // filter passes only Message stanzas with a body, so the cast cannot fail.
            connection.addAsyncStanzaListener(s -> received.add((Message) s), s -> s instanceof Message && ((Message) s).getBody() != null);
            connection.addAsyncStanzaListener(s -> subscribes.add((Presence) s), PresenceTypeFilter.SUBSCRIBE);
            connection.setReplyTimeout(30000);  // as long as a busy machine's server may take
            // connect returns the connection, so login chains onto it; both complete before the
            // constructor goes on.
            connection.connect().login();
            // Built after login since the JID needs the id; the avatar name is the one the chat
            // list later shows under /media/.
            vCard = new XTChatVCard(id + "@localhost", name, "default.png");
            // Stored on the server so the app's vCard lookups for this JID return this name.
            VCardManager.getInstanceFor(connection).saveVCard(vCard);
        }

        /** users/login on the backend: the user id and token. */
        static String[] login(String username, String password) throws Exception {
            // Backend.start() supplies the base URL; setDoOutput makes HttpURLConnection send the
            // body as a POST.
            HttpURLConnection http = (HttpURLConnection) new URL(Backend.start().baseUrl() + "users/login").openConnection();
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                // The credentials go as a form body of the shape username=...&password=...,
                // encoded as UTF-8.
                out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
            }
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response as one token for JSONObject to parse.
            JSONObject auth = new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            // getString throws JSONException if either key is absent, which fails the test at
            // login.
            return new String[]{auth.getString("user_id"), auth.getString("access_token")};
        }

        /**
         * Makes the bare JID of a backend user id, e.g. "1" gives 1@localhost, the signed-in app
         * user.
         */
        EntityBareJid jid(String userId) throws Exception {
            return JidCreate.entityBareFrom(userId + "@localhost");
        }

        /** As the app's first message to a new contact: a subscription, then the message with the vCard. */
        void firstMessage(String to, String body) throws Exception {
            // Adding the roster entry makes Smack send a subscription request, as the app's first
            // message does, before the message itself goes out.
            Roster.getInstanceFor(connection).createEntry(jid(to), null, null);
            // message() already adds the markable element, so the app may answer with a displayed
            // marker.
            Message m = message(to, body);
            // The vCard travels inside the app's own extension, where the app reads a new
            // contact's name.
            XTExtension x = new XTExtension();
            x.addTagExtension(new VCardExtension(vCard));
            m.addExtension(x);
            connection.sendStanza(m);
        }

        /**
         * Builds, but does not send, a bodiless chat message carrying only a chat state; tests
         * send it, e.g. composing then paused to show and hide the typing line.
         */
        Message state(String to, ChatState state) throws Exception {
            Message m = new Message(jid(to), Message.Type.chat);
            m.addExtension(new ChatStateExtension(state));
            return m;
        }

        /** The same content sent back, as the partner's app would send it. */
        void echo(String to, Message received) throws Exception {
            // Reuses the body, e.g. the photo kind string, so the app classifies the echo the same
            // way.
            Message m = message(to, received.getBody());
            // Copies the app's extension, so the file name, coordinates or quoted ad come back as
            // the app sent them.
            m.addExtension(received.getExtension(XTChatManager.VELVETOR_TAG, XTChatManager.VELVETOR_NAMESPACE));
            connection.sendStanza(m);
        }

        /**
         * A chat-type message with the markable element, the shape the app sends, so incoming text
         * is handled like a real one, read markers included.
         */
        Message message(String to, String body) throws Exception {
            Message m = new Message(jid(to), Message.Type.chat);
            m.setBody(body);
            m.addExtension(new ChatMarkersElements.MarkableExtension());
            return m;
        }
    }

    /**
     * Set by start and read by every helper that looks up views, so start must run before them.
     */
    private MainActivity main;

    /** The app, signed in (Backend.signIn) before. */
    private MainActivity start() {
        // a device has a notification sound, which the open chat plays for each message
        Uri sound = Uri.parse("content://media/internal/audio/media/1");
        // The notification sound setting is written before the activity is built, so the open chat
        // finds a sound to play for each message.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.NOTIFICATION_SOUND, sound.toString());
        // Registers media info for that URI in Robolectric's shadow player, 100 ms long with no
        // preparation delay, so preparing and playing it works without a real file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        // setup drives the activity through create, start and resume, so its views exist when the
        // test goes on.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The roster must be LOADED before any list is read; otherwise the chat list could still
        // be empty.
        assertTrue(Backend.waitFor(() -> XTRosterManager.getInstance().getState().getValue() == XTRosterManager.RosterLoadingState.LOADED));
        return main;
    }

    private RecyclerView chatList() {
        main.findViewById(R.id.navigation_activity).performClick();
        // The roster fragment appears only after the tab click, so both it and its view are waited
        // for before requireView is called.
        assertTrue(Backend.waitFor(() -> main.getRosterFragment() != null && main.getRosterFragment().getView() != null));
        return main.getRosterFragment().requireView().findViewById(R.id.velvetor_list_chat_roster);
    }

    @Test
    public void chatListShowsConversationsWithPreviewsAndUnreadCounts() throws Exception {
        // Sign-in precedes start, as start's doc requires; the partner then sends two messages
        // before the app is built, so both count as unread.
        Backend.signIn("mario", "password1");
        Partner luigi = new Partner("luigi", "password3");
        luigi.firstMessage("1", "Ciao Mario");
        luigi.connection.sendStanza(luigi.message("1", "Is the Vespa still for sale?"));
        start();
        RecyclerView list = chatList();
        // The count is matched with a space on each side, so that e.g. a 12 elsewhere in the row
        // does not match.
        assertTrue(Backend.waitFor(() -> Screens.rows(list).stream().anyMatch(r -> r.contains("luigi") && r.contains("Is the Vespa still for sale?") && r.contains(" 2 "))));
        // a picture (its body is the app's namespace) is previewed by its kind
        luigi.connection.sendStanza(luigi.message("1", "xmpp:app:velvetor:photo"));
        // The row must start with the partner's name and show Photo in place of the raw body,
        // proving the preview is chosen by the body's kind.
        assertTrue(Backend.waitFor(() -> Screens.rows(list).stream().anyMatch(r -> r.startsWith("luigi ") && r.contains(" Photo "))));
    }

    @Test
    public void theChatListLoadsFromAServerThatKeepsNoPrivacyLists() throws Exception {
        Backend.signIn("mario", "password1");
        Partner luigi = new Partner("luigi", "password3");
        luigi.firstMessage("1", "Ciao Mario");
        // such a server answers the app's request for its block list with an error
        String served = new String(Files.readAllBytes(Paths.get("target/ejabberd/ejabberd.yml")), StandardCharsets.UTF_8);
        // Removing the two module lines, with their exact two-space indent, from the served config
        // turns off privacy lists and blocking; if the text differed, replace would leave the
        // config unchanged.
        Backend.reloadChat(served.replace("  mod_privacy: {}\n  mod_blocking: {}\n", ""));
        // The finally restores the original config, so a failing assertion cannot leave later
        // tests on the reduced server.
        try {
            start();
            RecyclerView list = chatList();
            // The list must still load and show the partner's first message although the
            // block-list request fails.
            assertTrue(Backend.waitFor(() -> Screens.rows(list).stream().anyMatch(r -> r.startsWith("luigi ") && r.contains("Ciao Mario"))));
        } finally {
            Backend.reloadChat(served);
        }
    }

    /** Opens the chat with this contact from the chat list. */
    private PrivateChatFragment openChat(String name) {
        RecyclerView list = chatList();
        // Fails with the current rows in its message if the contact never appears, which shows
        // what the list held at the timeout.
        assertTrue("chats: " + Screens.rows(list), Backend.waitFor(() -> Screens.rows(list).stream().anyMatch(r -> r.startsWith(name + " "))));
        List<String> rows = Screens.rows(list);
        // Rows and children are matched by index, so this relies on the shown children being in
        // row order; every matching row is clicked, not just the first.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(name + " ")) list.getChildAt(i).performClick();
        // Opening is asynchronous; RosterFragment's static getter for the displayed private chat
        // is polled until it is set.
        assertTrue(Backend.waitFor(() -> RosterFragment.getPrivateChatDisplayed() != null));
        return RosterFragment.getPrivateChatDisplayed();
    }

    private static boolean shows(PrivateChatFragment chat, String text) {
        RecyclerView messages = chat.requireView().findViewById(R.id.chat_room_messagesList);
        // Returns waitFor's result rather than asserting, so the caller's assert reports the
        // failure; the text may appear anywhere in a row.
        return Backend.waitFor(() -> Screens.rows(messages).stream().anyMatch(r -> r.contains(text)));
    }

    private static Message waitForMessage(Partner partner, java.util.function.Predicate<Message> which) {
        // Waits until some received message matches, then returns the earliest match in arrival
        // order.
        assertTrue(Backend.waitFor(() -> partner.received.stream().anyMatch(which)));
        return partner.received.stream().filter(which).findFirst().get();
    }

    @Test
    public void openChatShowsHistorySendsAndFollowsMarkersAndTyping() throws Exception {
        Backend.signIn("mario", "password1");
        Partner luigi = new Partner("luigi", "password3");
        luigi.firstMessage("1", "Ciao Mario");
        start();
        PrivateChatFragment chat = openChat("luigi");
        assertTrue(shows(chat, "Ciao Mario"));
        // reading the history marks luigi's message displayed
        waitForMessage(luigi, m -> m.hasExtension(ChatMarkersElements.DisplayedExtension.ELEMENT, ChatMarkersElements.NAMESPACE));

        send(chat, "Ciao Luigi");
        assertTrue(shows(chat, "Ciao Luigi"));
        Message sent = waitForMessage(luigi, m -> "Ciao Luigi".equals(m.getBody()));
        // The app's outgoing text must carry the markable element so the partner can send a
        // displayed marker for it.
        assertTrue(sent.hasExtension(ChatMarkersElements.MarkableExtension.ELEMENT, ChatMarkersElements.NAMESPACE));

        // luigi reads it: the bubble's ticks turn to displayed
        Message read = new Message(luigi.jid("1"), Message.Type.chat);
        // The marker is sent with the app's marker body; the displayed element names the stanza id
        // of the sent message, which is how the app finds the bubble to update.
        read.setBody(XTChatManager.VELVETOR_MARKER_BODY);
        read.addExtension(new ChatMarkersElements.DisplayedExtension(sent.getStanzaId()));
        luigi.connection.sendStanza(read);
        MessageListCustomAdapter messages = adapter(chat);
        // Looks the message up by that stanza id in the adapter and waits until its displayed flag
        // is set.
        assertTrue(Backend.waitFor(() -> messages.getMessage(messages.getMessagePositionById(sent.getStanzaId())).getDisplayedMarker()));

        // luigi types, then pauses
        View typing = main.findViewById(R.id.private_chat_typing_text);
        // Composing shows the typing line; paused must take it to GONE, which the check tells
        // apart from INVISIBLE.
        luigi.connection.sendStanza(luigi.state("1", ChatState.composing));
        assertTrue(Backend.waitFor(() -> typing.getVisibility() == View.VISIBLE));
        luigi.connection.sendStanza(luigi.state("1", ChatState.paused));
        assertTrue(Backend.waitFor(() -> typing.getVisibility() == View.GONE));
    }

    /** Picks the item of the attachment menu (camera, library, location, quoted ad). */
    private void attach(PrivateChatFragment chat, int item) {
        ((XTMessageInput) chat.requireView().findViewById(R.id.chat_room_input)).getChildAt(0).performClick();
        // The menu is the newest dialog shown; in the tests below item 1 picks the library, 2 the
        // location and 3 the quoted ad.
        Dialog menu = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) menu).getListView().performItemClick(null, item, item);
        // The condition never holds, so this only waits out the timeout, giving the app time to
        // start the screen the item opens before the caller looks for it.
        Backend.waitFor(() -> false, 100);
    }

    /** Hands back the result of the activity the app started last, as that screen would. */
    private Intent answer(Intent data) {
        // Takes the next started-for-result intent from the shadow, so each call consumes one
        // launch and calls must follow the launches in order.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Delivering RESULT_OK with the data runs the app's result handling as if that screen had
        // returned.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, data);
        return started;
    }

    @Test
    public void imageLocationAndQuotedAdReachThePartnerAndShowWhenTheyComeBack() throws Exception {
        Backend.signIn("mario", "password1");
        Partner luigi = new Partner("luigi", "password3");
        luigi.firstMessage("1", "Ciao Mario");
        start();
        PrivateChatFragment chat = openChat("luigi");
        assertTrue(shows(chat, "Ciao Mario"));

        // image: library, picker, cropper, upload, message with the uploaded file's name
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A real, decodable 8x8 PNG in the cache directory is what the picker hands back.
        File png = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        attach(chat, 1);
        // The picker's answer is the file URI; the app then starts the cropper, whose intent is
        // read next.
        answer(new Intent().setData(Uri.fromFile(png)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // The cropper is run on the app's own crop intent, and the result intent it leaves is
        // passed back as an OK result.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The upload ends in a message whose body is the photo kind.
        Message image = waitForMessage(luigi, m -> "xmpp:app:velvetor:photo".equals(m.getBody()));
        // The greedy leading .* makes the group the text of the last filename element, e.g.
        // ...<filename>abc.png</filename>... gives abc.png; with no such element the XML is left
        // unchanged.
        String file = image.toXML("").toString().replaceAll(".*<filename[^>]*>([^<]*)<.*", "$1");
        // The app keeps a local copy under chat_image_storage named after the uploaded file.
        assertTrue(Backend.waitFor(() -> new File(main.getFilesDir(), "chat_image_storage/" + file).exists()));

        // location: the map picker hands back its centre, as its save button does
        attach(chat, 2);
        // The location item opens the map dialog under the tag LocationMapDialog.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("LocationMapDialog") instanceof LocationMapDialog);
        Location milano = new Location("");
        milano.setLatitude(45.4642);
        milano.setLongitude(9.19);
        // Setting the manager's location for chat is what the dialog's save button does, here with
        // zoom 15.
        VelvetorLocationManager.getInstance().setLocationFromMapForChat(milano, 15f);
        Message location = waitForMessage(luigi, m -> "xmpp:app:velvetor:location".equals(m.getBody()));

        // quoted ad: one of luigi's ads, from the second tab of the picker
        attach(chat, 3);
        assertTrue(Backend.waitFor(() -> Screens.top(main) instanceof QuoteAdTabFragment));
        QuoteAdTabFragment picker = (QuoteAdTabFragment) Screens.top(main);
        ((ViewPager2) picker.requireView().findViewById(R.id.quoted_ad_pager)).setCurrentItem(1, false);
        // clickRow returns false until the row is laid out and shown, so waitFor retries it.
        assertTrue(Backend.waitFor(() -> clickRow(picker.requireView(), "Vespa 125")));
        Message ad = waitForMessage(luigi, m -> "xmpp:app:velvetor:ad".equals(m.getBody()));

        // luigi sends the three back: mario's chat shows a picture, a map and the ad's card
        for (Message m : new Message[]{image, location, ad}) luigi.echo("1", m);
        assertTrue(shows(chat, "Vespa 125"));
        MessageListCustomAdapter messages = adapter(chat);
        // The incoming image URL ends with the uploaded file name, tying it to the upload.
        assertTrue(Backend.waitFor(() -> incoming(messages).stream().anyMatch(m -> m.getImageUrl() != null && m.getImageUrl().endsWith("/" + file))));
        // The latitude is compared exactly against the value set above.
        assertTrue(incoming(messages).stream().anyMatch(m -> m.getLocation() != null && m.getLocation().getLatitude() == 45.4642));
    }

    /** Clicks the innermost list row that shows the text; false when none does yet. */
    private static boolean clickRow(View root, String text) {
        // Children are searched first, so a nested list is tried before any list that contains it,
        // and the first match in depth-first order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (clickRow(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        // Only shown RecyclerViews count, so a list on a hidden page of the pager is skipped.
        if (!(root instanceof RecyclerView) || !root.isShown()) return false;
        RecyclerView list = (RecyclerView) root;
        List<String> rows = Screens.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Returns performClick's result, true when the row had a click listener to call.
            if (rows.get(i).contains(text)) return list.getChildAt(i).performClick();
        }
        return false;
    }

    private static MessageListCustomAdapter adapter(PrivateChatFragment chat) {
        // Null until the message list's adapter is attached, which one test waits on.
        return (MessageListCustomAdapter) ((RecyclerView) chat.requireView().findViewById(R.id.chat_room_messagesList)).getAdapter();
    }

    /** The messages of the open chat that came from the partner. */
    private static List<XTChatMessage> incoming(MessageListCustomAdapter adapter) {
        List<XTChatMessage> out = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getMessagesCount(); i++) {
            XTChatMessage m = adapter.getMessage(i);
            // Messages from user 1, the signed-in user whose JIDs start with 1@, are left out,
            // keeping the partner's.
            if (!m.getUser().getId().startsWith("1@")) out.add(m);
        }
        return out;
    }

    @Test
    public void anAdSharedToAChatContactOpensTheirChatWithTheAdQuoted() throws Exception {
        Backend.signIn("mario", "password1");
        Partner luigi = new Partner("luigi", "password3");
        luigi.firstMessage("1", "Ciao Mario");
        start();
        RecyclerView chats = chatList();
        // The chat list must have loaded the contact before sharing, since the share screen lists
        // chat contacts.
        assertTrue(Backend.waitFor(() -> Screens.rows(chats).stream().anyMatch(r -> r.contains("luigi"))));
        main.findViewById(R.id.navigation_explore).performClick();
        RecyclerView list = Screens.exploreList(main);
        assertTrue(Screens.listShows(list, "iPhone 12"));
        list.getChildAt(Screens.rowIndex(list, "iPhone 12")).performClick();
        AdDetailFragment detail = Screens.shown(main.getActive().getChildFragmentManager(), AdDetailFragment.class);
        // The ad loads asynchronously; the share button is pressed only once it has.
        assertTrue(Backend.waitFor(() -> detail.getAd() != null));

        detail.requireView().findViewById(R.id.XTAd_share_ad_private_chat).performClick();
        assertTrue(Backend.waitFor(() -> Screens.top(main) instanceof ShareAdWithFragment));
        assertTrue(Backend.waitFor(() -> clickRow(Screens.top(main).requireView(), "luigi")));
        // Picking the contact opens their chat, and the partner then receives an ad message whose
        // XML holds the ad's title.
        assertTrue(Backend.waitFor(() -> Screens.top(main) instanceof PrivateChatFragment));
        Message ad = waitForMessage(luigi, m -> "xmpp:app:velvetor:ad".equals(m.getBody()));
        assertTrue(ad.toXML("").toString().contains("iPhone 12"));
    }

    /** The rows of the list, once one shows the text (or none does, with present false). */
    private static boolean listShows(RecyclerView list, String text, boolean present) {
        // Waits until the presence of the text equals present, so with false it waits for the text
        // to leave every row.
        return Backend.waitFor(() -> Screens.rows(list).stream().anyMatch(r -> r.contains(text)) == present);
    }

    private static void longPress(RecyclerView list, String text) {
        List<String> rows = Screens.rows(list);
        // Long-clicks every row containing the text, at the child with the same index.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) list.getChildAt(i).performLongClick();
    }

    /** Picks an item of the last shown (platform) dialog, once it shows. */
    private static void choose(int item) {
        assertTrue(Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting drops this dialog from the shadow's record, so the next call waits for a new
        // dialog instead of acting on this one again.
        ShadowAlertDialog.reset();
        // A negative item means the positive button, e.g. -1 to confirm; otherwise the item at
        // that index is clicked.
        if (item < 0) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void archiveUnarchiveAndDeleteAChat() throws Exception {
        Backend.signIn("mario", "password1");
        Partner luigi = new Partner("luigi", "password3");
        luigi.firstMessage("1", "Ciao Mario");
        start();
        RecyclerView list = chatList();
        assertTrue(listShows(list, "Ciao Mario", true));

        // archive: the chat leaves the list, the header counts it
        longPress(list, "luigi");
        // Item 1 of the long-press menu archives the chat.
        choose(1);
        assertTrue(listShows(list, "Ciao Mario", false));
        assertTrue(listShows(list, "Archived chats (1)", true));

        // the archived list, where a long press unarchives it
        main.findViewById(R.id.roster_archived_textview).performClick();
        assertTrue(Backend.waitFor(() -> Screens.top(main) instanceof ArchivedChatsFragment));
        RecyclerView archived = Screens.top(main).requireView().findViewById(R.id.velvetor_list_chat_archived);
        assertTrue(listShows(archived, "Ciao Mario", true));
        longPress(archived, "luigi");
        // In the archived list, item 1 unarchives, after which that screen closes.
        choose(1);
        assertTrue(Backend.waitFor(() -> !(Screens.top(main) instanceof ArchivedChatsFragment)));
        assertTrue(listShows(list, "Ciao Mario", true));
        assertTrue(listShows(list, "Archived chats (0)", true));

        // delete: the partner gets the deleted marker, the chat goes; a new message brings it back
        // without what was said before
        longPress(list, "luigi");
        // Item 0 is delete, and the next choose confirms it with the positive button.
        choose(0);
        choose(-1);
        // The partner is told with a message whose body is the deleted kind.
        waitForMessage(luigi, m -> "xmpp:app:velvetor:deleted".equals(m.getBody()));
        assertTrue(listShows(list, "luigi", false));
        luigi.connection.sendStanza(luigi.message("1", "Sei ancora lì?"));
        assertTrue(listShows(list, "Sei ancora lì?", true));
        PrivateChatFragment chat = openChat("luigi");
        assertTrue(shows(chat, "Sei ancora lì?"));
        // The earlier message must be gone from the reopened chat, proving deletion cleared the
        // local history.
        assertFalse(Screens.rows(chat.requireView().findViewById(R.id.chat_room_messagesList)).toString().contains("Ciao Mario"));
    }

    /** Picks an item of the last shown AppCompat dialog (the chat's own menus). */
    private static void chooseInChat(int item) {
        // AppCompat dialogs are not android.app.AlertDialog, so they are found through
        // ShadowDialog rather than the ShadowAlertDialog that choose uses.
        assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // As in choose, resetting makes the next call wait for a fresh dialog.
        ShadowDialog.reset();
        if (item < 0) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else dialog.getListView().performItemClick(null, item, item);
    }

    @Test
    public void aBlockedContactsMessagesDoNotArriveUntilUnblocked() throws Exception {
        Backend.signIn("mario", "password1");
        Partner luigi = new Partner("luigi", "password3");
        luigi.firstMessage("1", "Ciao Mario");
        start();
        PrivateChatFragment chat = openChat("luigi");
        assertTrue(shows(chat, "Ciao Mario"));

        // block from the partner's menu on the toolbar picture, confirmed
        main.findViewById(R.id.main_toolbar_image).performClick();
        // Item 0 of the partner menu is block, and the platform dialog that follows is confirmed.
        chooseInChat(0);
        choose(-1);
        // The partner's user id is 3, so its JID is 3@localhost.
        EntityBareJid luigiJid = luigi.jid("3");
        assertTrue(Backend.waitFor(() -> XTChatPrivacyListHandler.getInstance().isBlocked(luigiJid)));
        // Sent while blocked, this message must never show, which the end of the test checks.
        luigi.connection.sendStanza(luigi.message("1", "Mi hai bloccato?"));
        // sending to a blocked contact offers to unblock first
        send(chat, "Non ti sento");
        // Instead of sending, the app shows an AppCompat dialog offering to unblock; dismissing it
        // keeps the contact blocked.
        assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog));
        ShadowDialog.getLatestDialog().dismiss();

        // back on the chat list, the blocked users list unblocks with a tap
        main.onBackPressed();
        // Back has left the chat, so the chat list tab can be opened again.
        RecyclerView list = chatList();
        assertTrue(listShows(list, "Blocked users (1)", true));
        main.findViewById(R.id.roster_blocked_textview).performClick();
        assertTrue(Backend.waitFor(() -> Screens.top(main) instanceof BlockedChatsFragment));
        RecyclerView blocked = Screens.top(main).requireView().findViewById(R.id.velvetor_list_chat_blocked);
        assertTrue(listShows(blocked, "luigi", true));
        // The only blocked user is the first row; tapping it and picking item 0 unblocks.
        blocked.getChildAt(0).performClick();
        choose(0);
        assertTrue(listShows(list, "Blocked users (0)", true));

        // Sent after unblocking, this message must arrive and appear in the list.
        luigi.connection.sendStanza(luigi.message("1", "Eccomi di nuovo"));
        assertTrue(listShows(list, "Eccomi di nuovo", true));
        chat = openChat("luigi");
        assertTrue(shows(chat, "Eccomi di nuovo"));
        assertFalse(Screens.rows(chat.requireView().findViewById(R.id.chat_room_messagesList)).toString().contains("Mi hai bloccato?"));
    }

    private static void send(PrivateChatFragment chat, String text) {
        XTMessageInput input = chat.requireView().findViewById(R.id.chat_room_input);
        input.getInputEditText().setText(text);
        // Child 2 of the input is the send button, the same view the offline test checks for being
        // disabled; child 0 opens the attachment menu.
        input.getChildAt(2).performClick();
    }

    @Test
    public void vCardsNameTheChatsAFirstMessageSubscribesAndCarbonsReachTheOtherDevice() throws Exception {
        Account account = Backend.signIn("mario", "password1");
        // Logs in separately so the vCard name differs from the username, letting the test see
        // that the list uses the vCard.
        Partner negozio = new Partner(Partner.login("negozio", "password2"), "Negozio Demo");
        start();
        // a chat with someone new, as an ad's "chat with the seller" opens it
        XTChatUser seller = new XTChatUser("2", "negozio");
        main.pushPrivateChatFragment(PrivateChatFragment.newInstance(seller, main, null), JidCreate.entityBareFrom(seller.jid), null, false);
        assertTrue(Backend.waitFor(() -> RosterFragment.getPrivateChatDisplayed() != null));
        PrivateChatFragment chat = RosterFragment.getPrivateChatDisplayed();
        assertTrue(Backend.waitFor(() -> adapter(chat) != null));
        // a second chat made while this one is open leaves this one's receiver alone
        PrivateChatFragment.newInstance(new XTChatUser("3", "luigi"), main, null);
        assertEquals(seller.jid, ((XTChatUser) Screens.field(chat, "mReceiver")).jid);
        send(chat, "Buongiorno");
        Message first = waitForMessage(negozio, m -> "Buongiorno".equals(m.getBody()));
        // The first message to a new contact carries the sender's vCard, whose nickname element
        // closes right after the username.
        assertTrue(first.toXML("").toString().contains("mario</NICKNAME>"));
        // The app also sends a subscription request, caught by the partner's subscribe listener.
        assertTrue(Backend.waitFor(() -> !negozio.subscribes.isEmpty()));

        // the chat list names the chat after the contact's vCard, with its avatar
        main.onBackPressed();
        RecyclerView list = chatList();
        assertTrue(listShows(list, "Negozio Demo", true));
        // The row is fetched from the adapter's shared instance by the contact's JID.
        XTRosterItem row = (XTRosterItem) DialogListCustomAdapter.getInstance().getItemById("2@localhost");
        // The avatar URL must end with the vCard's file name under /media/; the URL itself is the
        // failure message.
        assertTrue(row.getDialogPhoto(), row.getDialogPhoto().endsWith("/media/default.png"));
        // a changed vCard, announced by a presence, renames it
        VCardManager.getInstanceFor(negozio.connection).saveVCard(new XTChatVCard("2@localhost", "Negozio Centrale", "default.png"));
        // An available presence with the vCard-update element makes the app fetch the vCard again.
        Presence update = new Presence(Presence.Type.available);
        update.addExtension(new VCardUpdateExtension());
        negozio.connection.sendStanza(update);
        assertTrue(listShows(list, "Negozio Centrale", true));

        // mario's other device: what it sends reaches this one too (a carbon)
        Partner phone = new Partner(new String[]{"1", AccountManagerWrapper.getInstance().getAccountAuthToken(account)}, "mario");
        phone.connection.sendStanza(phone.message("2", "Dal telefono"));
        // A message it sends to the contact reaches the app as a carbon, and the list shows it as
        // the latest message.
        assertTrue(listShows(list, "Dal telefono", true));
    }

    @Test
    public void theChatSaysItIsOfflineWhileTheServerIsDown() throws Exception {
        // The account is kept so its token can be read again once the server restarts.
        Account account = Backend.signIn("mario", "password1");
        Partner luigi = new Partner("luigi", "password3");
        luigi.firstMessage("1", "Ciao Mario");
        start();
        PrivateChatFragment chat = openChat("luigi");
        assertTrue(shows(chat, "Ciao Mario"));
        // The offline banner is hidden by moving it up, so a negative translationY means hidden
        // and zero or more means shown.
        View banner = chat.requireView().findViewById(R.id.private_chat_alert);
        View sendButton = ((XTMessageInput) chat.requireView().findViewById(R.id.chat_room_input)).getChildAt(2);
        assertTrue(banner.getTranslationY() < 0);
        Backend.stopChat();
        try {
            assertTrue(Backend.waitFor(() -> banner.getTranslationY() >= 0));
            // While offline, the send button is disabled.
            assertFalse(sendButton.isEnabled());
        } finally {
            // In finally, so a failing assertion still brings the server back for later tests; the
            // chat account for user 1 is set again with the current token before the app
            // reconnects.
            Backend.restartChat();
            Backend.start().setChatAccount(1, AccountManagerWrapper.getInstance().getAccountAuthToken(account));
        }
        // the app signs in again by itself; the banner goes
        assertTrue(Backend.waitFor(() -> banner.getTranslationY() < 0));
    }
}
