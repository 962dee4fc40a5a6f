package com.nordabex.velvetor.ui.activity.activity;

import static com.nordabex.velvetor.Backend.asUser;
import static com.nordabex.velvetor.Screens.listShows;
import static com.nordabex.velvetor.Screens.rowIndex;
import static com.nordabex.velvetor.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.chat.handlers.IncomingMessageChat;
import com.nordabex.velvetor.model.XTDeal;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.activity.ActivityTabFragment;
import com.nordabex.velvetor.ui.login.FirebaseInstanceService;
import com.nordabex.velvetor.ui.activity.notification.NotificationFragment;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.ad.UserDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The activity tab against the backend stand-in: its badges, the deals (mario, buyer, offers for the
 * store negozio's Smart TV, ad 5, through the REST API, negozio, seller, answers in the app) and the
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {

    public MainActivity main;

    @Before
    @After
    public void resetSingletons() throws Exception {
        FirebaseInstanceService.setPushListener(null);
        // pages of earlier tests' activities, never destroyed here, would hear the pushes too
        Field listeners = FirebaseInstanceService.class.getDeclaredField("updateListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        Backend.resetSingletons();
    }

    /** mario's offer for the TV, by courier to a new address of his; the deal's id. */
    public static long marioOffers(String delivery) throws Exception {
        Backend.start();
        String body = "type=1&rif_ad=5&price=450&rif_delivery_method=" + delivery;
        if (delivery.equals("SH")) {
            JSONObject address = new JSONObject(asUser("mario", "password1", "POST", "users/me/addresses",
                    "fullname=Mario+Rossi&line_1=Via+Roma+1&city=Milano&postal_code=20100&country_code=IT"));
            body += "&rif_delivery_address=" + address.getLong("id");
        }
        return new JSONObject(asUser("mario", "password1", "POST", "users/me/deals/actions?expand=deal", body)).getJSONObject("deal").getLong("id");
    }

    private static int status(String user, String password, long deal) throws Exception {
        return new JSONObject(asUser(user, password, "GET", "users/me/deals/" + deal, null)).getInt("status");
    }

    /** The user's activity tab on its deals page; the deals list. */
    public RecyclerView dealsList(String user, String password) {
        DealsListFragment deals = page(user, password, 1, DealsListFragment.class);
        return ((VelvetorLoadingRecyclerView) deals.requireView().findViewById(R.id.activity_tab_recycler)).getRecyclerView();
    }

    /** The user's activity tab turned to a page (0 chat, 1 deals, 2 notifications); that page. */
    private <T extends Fragment> T page(String user, String password, int page, Class<T> type) {
        main = Screens.startSignedIn(user, password);
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_activity);
        ActivityTabFragment tabs = shown(main.getActive().getChildFragmentManager(), ActivityTabFragment.class);
        ((ViewPager2) tabs.requireView().findViewById(R.id.activity_pager)).setCurrentItem(page, false);
        layOut();
        return shown(tabs.getChildFragmentManager(), type);
    }

    private void layOut() {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Opens the deal on the TV; its actions list. */
    private RecyclerView openDeal(RecyclerView deals) {
        assertTrue(listShows(deals, "Smart TV"));
        deals.getChildAt(rowIndex(deals, "Smart TV")).performClick();
        ActionsListFragment actions = shown(main.getActive().getChildFragmentManager(), ActionsListFragment.class);
        layOut();
        return ((VelvetorLoadingRecyclerView) actions.requireView().findViewById(R.id.action_recycler)).getRecyclerView();
    }

    /** Taps the button in the actions list once a row shows it. */
    private static void tap(RecyclerView actions, int id) {
        assertTrue(Backend.waitFor(() -> {
            Screens.rows(actions);
            for (int i = 0; i < actions.getChildCount(); i++) {
                View button = actions.getChildAt(i).findViewById(id);
                if (button != null && button.isShown()) return true;
            }
            return false;
        }));
        for (int i = 0; i < actions.getChildCount(); i++) {
            View button = actions.getChildAt(i).findViewById(id);
            if (button != null && button.isShown()) {
                button.performClick();
                return;
            }
        }
    }

    /** A deal push badges the activity tab, which opening clears; on the deals page it badges the deals tab and reloads the list. */
    @Test
    public void dealPushesBadgeTheActivityTabAndTheDealsTab() throws Exception {
        main = Screens.startSignedIn("negozio", "password2");
        push();
        assertTrue(Backend.waitFor(() -> main.menuButtonBadge != null && main.menuButtonBadge.isShown()));
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_activity);
        ActivityTabFragment tabs = shown(main.getActive().getChildFragmentManager(), ActivityTabFragment.class);
        assertTrue(Backend.waitFor(() -> main.menuButtonBadge == null));
        ((ViewPager2) tabs.requireView().findViewById(R.id.activity_pager)).setCurrentItem(1, false);
        layOut();
        DealsListFragment deals = shown(tabs.getChildFragmentManager(), DealsListFragment.class);
        RecyclerView rows = ((VelvetorLoadingRecyclerView) deals.requireView().findViewById(R.id.activity_tab_recycler)).getRecyclerView();
        TabLayout tabLayout = Screens.find(tabs.requireView(), TabLayout.class);
        marioOffers("HD");
        push();
        assertTrue(Backend.waitFor(() -> dealsBadge(tabLayout).getVisibility() == View.VISIBLE));
        assertTrue(listShows(rows, "Smart TV"));
        tabLayout.getTabAt(2).select();
        tabLayout.getTabAt(1).select();
        assertEquals(View.GONE, dealsBadge(tabLayout).getVisibility());
    }

    private static View dealsBadge(TabLayout tabs) {
        return tabs.getTabAt(1).getCustomView().findViewById(R.id.custom_tab_badge);
    }

    /** A deal action's push, as FCM hands it to the app. */
    private static void push() {
        Robolectric.buildService(FirebaseInstanceService.class).create().get().onMessageReceived(new RemoteMessage.Builder("velvetor@fcm.googleapis.com")
                .setData(Map.of("title", "Velvetor", "body", "New offer", "category", "dealAction", "badge", "1", "target", "{\"type\":1}")).build());
    }

    /** The activity tab, gone with the main screen the user left, no longer hears the chat's messages. */
    @Test
    public void activityTabLeftWithTheAppStopsListeningToChatMessages() throws Exception {
        Backend.signIn("mario", "password1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertTrue(Backend.waitFor(() -> main.getActive() != null));
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_activity);
        ActivityTabFragment tabs = shown(main.getActive().getChildFragmentManager(), ActivityTabFragment.class);
        controller.pause().stop().destroy();
        Field listeners = IncomingMessageChat.class.getDeclaredField("messageReceivedObserver");
        listeners.setAccessible(true);
        assertFalse(((Set<?>) listeners.get(null)).contains(tabs));
    }

    /** The seller accepts a courier offer (waiting for shipping) and confirms the shipping; the buyer's deal follows. */
    @Test
    public void sellerAcceptsAnOfferAndConfirmsTheShipping() throws Exception {
        long deal = marioOffers("SH");
        RecyclerView actions = openDeal(dealsList("negozio", "password2"));
        tap(actions, R.id.action_offer_accept);
        ConfirmAcceptOfferDialogFragment confirm = shown(shown(main.getActive().getChildFragmentManager(), ActionsListFragment.class).getChildFragmentManager(), ConfirmAcceptOfferDialogFragment.class);
        confirm.requireView().findViewById(R.id.confirm_offer_send).performClick();
        confirm.requireView().findViewById(R.id.confirm_offer_close).performClick();  // closed before the answer
        assertTrue(Backend.waitFor(() -> main.getString(R.string.accepted_offer).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Backend.waitFor(() -> statusIs("mario", "password1", deal, 7)));

        tap(actions, R.id.action_confirm_shipping);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.waitFor(() -> statusIs("mario", "password1", deal, 8) && statusIs("negozio", "password2", deal, 8)));
    }

    /** The seller refuses; the buyer offers again on the same deal, which the seller sees open again. */
    @Test
    public void sellerRefusesAndTheBuyerOffersAgain() throws Exception {
        long deal = marioOffers("HD");
        RecyclerView actions = openDeal(dealsList("negozio", "password2"));
        tap(actions, R.id.action_offer_refuse);
        assertTrue(Backend.waitFor(() -> statusIs("mario", "password1", deal, 2)));

        asUser("mario", "password1", "POST", "users/me/deals/actions", "type=1&price=480&rif_deal=" + deal);
        assertTrue(statusIs("negozio", "password2", deal, 0));
    }

    /** After a hand delivery the seller leaves feedback; a comment under 20 characters is refused. */
    @Test
    public void sellerLeavesFeedbackWithAComment() throws Exception {
        long deal = marioOffers("HD");
        asUser("negozio", "password2", "POST", "users/me/deals/actions", "type=4&rif_deal=" + deal);
        View root = leaveFeedback(dealsList("negozio", "password2"), "Ottimo");
        assertEquals(main.getString(R.string.leaveComment), ShadowToast.getTextOfLatestToast());
        assertTrue(statusIs("mario", "password1", deal, 1));
        ((TextView) root.findViewById(R.id.feedback_comment)).setText("Acquirente puntuale e gentile");
        root.findViewById(R.id.leave_feedback_send).performClick();
        assertTrue(Backend.waitFor(() -> statusIs("mario", "password1", deal, 4)));
        assertTrue(asUser("mario", "password1", "GET", "users/me/deals/" + deal, null).contains("Acquirente puntuale e gentile"));
    }

    /** From the deals list, opens the TV deal and sends a positive feedback with the comment; the feedback page. */
    public View leaveFeedback(RecyclerView deals, String comment) {
        tap(openDeal(deals), R.id.action_leave_feedback);
        View root = shown(main.getActive().getChildFragmentManager(), LeaveFeedbackFragment.class).requireView();
        root.findViewById(R.id.leave_feedback_positive).performClick();
        ((TextView) root.findViewById(R.id.feedback_comment)).setText(comment);
        root.findViewById(R.id.leave_feedback_send).performClick();
        return root;
    }

    /** luigi's notifications; a tap marks one read and opens its user (a new follower) or its ad (expiring). */
    @Test
    public void tappingANotificationMarksItReadAndOpensItsUserOrAd() throws Exception {
        NotificationFragment notifications = page("luigi", "password3", 2, NotificationFragment.class);
        RecyclerView rows = ((VelvetorLoadingRecyclerView) notifications.requireView().findViewById(R.id.notification_recycler)).getRecyclerView();
        assertTrue(listShows(rows, "mario ha iniziato a seguirti"));
        rows.getChildAt(rowIndex(rows, "mario ha iniziato")).performClick();
        UserDetailFragment user = shown(main.getActive().getChildFragmentManager(), UserDetailFragment.class);
        assertTrue(Backend.waitFor(() -> Screens.texts(user.requireView()).contains("mario")));
        assertTrue(Backend.waitFor(() -> unread().equals("[5]")));
        // unfollowing reloads the user opened from the notification
        TextView follow = user.requireView().findViewById(R.id.profile_header_button_follow);
        follow.performClick();
        assertTrue(Backend.waitFor(() -> follow.getText().toString().equals(main.getString(R.string.follow_small))));

        rows.getChildAt(rowIndex(rows, "Il tuo annuncio scade domani")).performClick();
        AdDetailFragment ad = shown(main.getActive().getChildFragmentManager(), AdDetailFragment.class);
        assertTrue(Backend.waitFor(() -> Screens.texts(ad.requireView()).contains("Vespa 125")));
        assertTrue(Backend.waitFor(() -> unread().equals("[]")));
    }

    /** The ids of luigi's unread notifications. */
    private static String unread() {
        try {
            JSONArray items = new JSONObject(asUser("luigi", "password3", "GET", "users/me/notifications?only_unread=true", null)).getJSONArray("items");
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) ids.add(items.getJSONObject(i).getLong("id"));
            return ids.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The deals list shows the store's deals on both sides, latest first; the filters split them by side and feedback. */
    @Test
    public void dealsListShowsBothSidesAndTheFiltersSplitThem() throws Exception {
        long sold = marioOffers("HD");
        asUser("negozio", "password2", "POST", "users/me/deals/actions", "type=1&rif_ad=9&price=2400&rif_delivery_method=HD");
        RecyclerView deals = dealsList("negozio", "password2");
        assertTrue(listShows(deals, "Vespa"));
        assertTrue(Screens.rows(deals).toString(), rowIndex(deals, "Vespa") < rowIndex(deals, "Smart TV"));

        asUser("negozio", "password2", "POST", "users/me/deals/actions", "type=4&rif_deal=" + sold);
        asUser("mario", "password1", "POST", "users/me/deals/actions", "type=6&feedback_value=1&feedback_message=ok&rif_deal=" + sold);
        assertEquals("[Smart TV 55 pollici 4K]", filtered(DealsListFragment.ActivityTabFilter.ActivityFilter_MyRequests));
        assertEquals("[Vespa 125 d'epoca]", filtered(DealsListFragment.ActivityTabFilter.ActivityFilter_MyProposals));
        assertEquals("[Smart TV 55 pollici 4K]", filtered(DealsListFragment.ActivityTabFilter.ActivityFilter_Feedback));
    }

    /** The titles of the ads of the deals a filter gives (the app's own request). */
    private static String filtered(DealsListFragment.ActivityTabFilter filter) {
        AtomicReference<List<String>> titles = new AtomicReference<>();
        Client.getInstance().getDealsFilter(null, filter, new NetworkCallback<ListResponse<XTDeal>>() {
            @Override
            public void onSuccess(ListResponse<XTDeal> result) {
                List<String> out = new ArrayList<>();
                for (XTDeal deal : result.getItems()) out.add(deal.ad.title);
                titles.set(out);
            }

            @Override
            public void onFailure(NetworkError error) {
                titles.set(List.of("error " + error.getHttpStatus()));
            }
        });
        assertTrue(Backend.waitFor(() -> titles.get() != null));
        return titles.get().toString();
    }

    /** The deal rules of the stand-in: who may act in which status, what the offer must hold, and where feedback leads. */
    @Test
    public void dealRulesRefuseWhatTheSideOrStatusDoesNotAllow() throws Exception {
        long deal = marioOffers("HD");
        String d = "&rif_deal=" + deal;
        assertEquals(403, refused("negozio", "password2", "type=1&rif_ad=5&price=1"));          // own ad
        assertEquals(403, refused("mario", "password1", "type=4" + d));                        // the buyer accepts
        assertEquals(409, refused("mario", "password1", "type=6&feedback_value=1" + d));       // feedback on an open offer
        assertEquals(409, refused("mario", "password1", "type=1&price=460" + d));              // a second offer while one runs
        assertEquals(422, refused("mario", "password1", "type=2&rif_ad=5&price=9&start_date=2030-01-02 00:00:00&end_date=2030-01-03 00:00:00"));
        assertEquals(422, refused("luigi", "password3", "type=2&rif_ad=2&price=9&start_date=2030-01-03 00:00:00&end_date=2030-01-02 00:00:00"));
        assertEquals(422, refused("mario", "password1", "type=3&rif_ad=9&rif_other_ad=10"));   // barter with someone else's ad
        assertEquals(409, refused("negozio", "password2", "type=8" + d));                      // shipping without waiting for it

        asUser("negozio", "password2", "POST", "users/me/deals/actions", "type=4" + d);
        assertTrue(statusIs("mario", "password1", deal, 1));                                    // by hand: no shipping
        assertEquals(403, refused("mario", "password1", "type=7&feedback_value=1" + d));       // the seller's feedback type
        asUser("mario", "password1", "POST", "users/me/deals/actions", "type=6&feedback_value=1&feedback_message=ok" + d);
        assertTrue(statusIs("negozio", "password2", deal, 3));
        assertEquals(409, refused("mario", "password1", "type=6&feedback_value=-1" + d));      // once only
        asUser("negozio", "password2", "POST", "users/me/deals/actions", "type=7&feedback_value=-1" + d);
        assertTrue(statusIs("mario", "password1", deal, 5));
    }

    /** The HTTP status of an action the stand-in refuses. */
    private static int refused(String user, String password, String body) {
        try {
            asUser(user, password, "POST", "users/me/deals/actions", body);
        } catch (Exception | AssertionError e) {
            return Integer.parseInt(e.getMessage().replaceAll(".*: ", ""));
        }
        throw new AssertionError("accepted: " + body);
    }

    public static boolean statusIs(String user, String password, long deal, int expected) {
        try {
            return status(user, password, deal) == expected;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
