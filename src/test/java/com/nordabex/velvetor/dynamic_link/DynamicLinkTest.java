/*
 * Feeds dynamic-link intents to MainActivity and checks where the app routes each deep link.
 * Campaign links start GdoActivity for a result, on its list, item, map or store page. Ad links
 * push a SharedAdFragment, links on another host open outside the app, and links without data
 * change nothing. A test must call the helpers in order: linkIntent packs the deep link where the
 * dynamic links library reads it, startWithLink signs in and opens MainActivity with it, and
 * gdoOpened builds the activity MainActivity started. Later links reach the same MainActivity
 * through controller.newIntent, and the fields carry controllers and the started intent between
 * helpers.
 */
package com.nordabex.velvetor.dynamic_link;

import static com.nordabex.velvetor.Screens.listShows;
import static com.nordabex.velvetor.Screens.rowIndex;
import static com.nordabex.velvetor.Screens.shown;
import static com.nordabex.velvetor.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.model.CardMessage;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.big_player.FirebaseInAppMessagingHelper;
import com.nordabex.velvetor.big_player.model.GdoCampaign;
import com.nordabex.velvetor.big_player.ui.BigPlayerMapFragment;
import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.big_player.ui.GdoImageDetailGallery;
import com.nordabex.velvetor.big_player.ui.GdoItemFragment;
import com.nordabex.velvetor.big_player.ui.GdoListFragment;
import com.nordabex.velvetor.big_player.ui.MapNavigationDialog;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoRecyclerViewList;
import com.nordabex.velvetor.share.SharedAdFragment;
import com.nordabex.velvetor.share.StoreShareDialogFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.home.ExploreFragment;
import com.nordabex.velvetor.ui.home.FakeGoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Dynamic links as the app receives them: Play services' link activity opens the app's filter with
 * the short link and the link's data (its deep link) in the Firebase extra, which the served
 * Firebase Dynamic Links package reads; the app routes the deep link. Signed in as mario, against
 * the backend stand-in's campaign 1 (three items, two points of sale).
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicLinkTest {

    /**
     * Controller of the MainActivity that received the first link; later links go through its
     * newIntent so the same instance handles them.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Intent MainActivity used to start GdoActivity, kept so a test can rebuild the campaign
     * screen or deliver a result against it.
     */
    private Intent started;
    /**
     * Controller of the last GdoActivity built by gdoOpened, used to hand that screen a new
     * intent.
     */
    private ActivityController<GdoActivity> gdoController;

    /**
     * Running the reset both before and after each test clears static app state left by the
     * previous test, including by requests still running when it ended.
     */
    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    /** The intent Play services hands the app for a short link whose deep link is deepLink. */
    public static Intent linkIntent(String deepLink) {
        // The intent's data is the short link, which is also copied into the DynamicLinkData as
        // the link that was tapped.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.velvetor.example/abc"));
        // The deep link travels as a serialized DynamicLinkData under the extra key the dynamic
        // links library looks up; the remaining fields are left zero or null.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(intent.getDataString(), deepLink, 0, 0, null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }

    /** MainActivity opened by a tapped link, signed in, its explore tab built. */
    private MainActivity startWithLink(String deepLink) {
        // Signing in first gives MainActivity an account, so it builds its tabs instead of opening
        // login.
        Backend.signIn("mario", "password1");
        controller = Robolectric.buildActivity(MainActivity.class, linkIntent(deepLink)).setup();
        main = controller.get();
        assertTrue(Backend.waitFor(() -> main.getActive() instanceof ExploreFragment));
        return main;
    }

    /** The campaign screen MainActivity started for a link, opened as Android would. */
    private GdoActivity gdoOpened() {
        // The campaign screen is started asynchronously, so the test polls with peek and only then
        // takes the recorded intent.
        assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GdoActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the recorded intent is
        // built into a GdoActivity by hand.
        gdoController = Robolectric.buildActivity(GdoActivity.class, started).setup();
        return gdoController.get();
    }

    /** The callback the app handed the map fragment, which keeps it until Play services draws a map. */
    private static OnMapReadyCallback waitingForMap(SupportMapFragment support) throws Exception {
        // Reaches the pending OnMapReadyCallback by reflection: the SupportMapFragment's
        // DeferredLifecycleHelper field holds a List of callbacks queued before a map exists, and
        // the last entry is the most recent. Returns null while nothing is queued, which lets
        // callers poll until the app has asked for its map.
        for (Field f : SupportMapFragment.class.getDeclaredFields()) {
            if (!DeferredLifecycleHelper.class.isAssignableFrom(f.getType())) continue;
            f.setAccessible(true);
            Object helper = f.get(support);
            for (Field l : helper.getClass().getDeclaredFields()) {
                // Only a List-typed field of the helper can hold the queue; other fields are
                // skipped.
                if (l.getType() != List.class) continue;
                l.setAccessible(true);
                List<?> waiting = (List<?>) l.get(helper);
                if (!waiting.isEmpty()) return (OnMapReadyCallback) waiting.get(waiting.size() - 1);
            }
        }
        return null;
    }

    @Test
    public void campaignLinkOpensItsStoreItemsItemAndPointsOfSale() throws Exception {
        startWithLink("https://www.app.example/gdo/campaigns/1");
        GdoActivity gdo = gdoOpened();
        FragmentManager fm = gdo.getSupportFragmentManager();
        // the campaign's theme: its bar colour on the toolbar, its button colour on the status bar
        assertEquals(0xFFB03010, ((ColorDrawable) gdo.findViewById(R.id.big_player_toolbar).getBackground()).getColor());
        assertEquals(0xFFE04020, gdo.getWindow().getStatusBarColor());

        GdoListFragment list = shown(fm, GdoListFragment.class);
        // GdoRecyclerViewList wraps the RecyclerView, so rows are reached through getRecyclerView.
        RecyclerView items = ((GdoRecyclerViewList) list.requireView().findViewById(R.id.GDO_list_recycler)).getRecyclerView();
        assertTrue(listShows(items, "Televisore OLED 55"));
        assertTrue(listShows(items, "Cuffie wireless"));
        // rowIndex gives the child position of the row whose text contains the words; clicking
        // that row opens the item's detail.
        items.getChildAt(rowIndex(items, "Lavatrice")).performClick();

        GdoItemFragment item = shown(fm, GdoItemFragment.class);
        // The detail loads asynchronously, so the wait checks both that the view exists and that
        // the item's description has arrived.
        assertTrue(Backend.waitFor(() -> item.getView() != null && texts(item.requireView()).contains("Classe A, 1400 giri")));
        item.requireView().findViewById(R.id.GDO_image).performClick();
        // The tap on the image shows the gallery as a child of the item fragment, not of the
        // activity.
        shown(item.getChildFragmentManager(), GdoImageDetailGallery.class);
        item.requireView().findViewById(R.id.GDO_item_send).performClick();
        // The item's send button starts an outside page whose address is the intent's data.
        Intent action = shadowOf(gdo).getNextStartedActivity();
        assertEquals("https://www.store.example/lavatrice-9", action.getDataString());

        list.requireView().findViewById(R.id.GDO_send).performClick();
        BigPlayerMapFragment map = shown(fm, BigPlayerMapFragment.class);
        SupportMapFragment support = (SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.big_player_map);
        // The callback is queued only once the map fragment has its view, so the test polls;
        // reflection errors surface as assertion failures.
        assertTrue(Backend.waitFor(() -> {
            try {
                return waitingForMap(support) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        FakeGoogleMap fake = new FakeGoogleMap(new LatLng(0, 0), 0);
        // Running the queued callback with FakeGoogleMap's map lets the test count and read the
        // markers the app adds, one per point of sale.
        waitingForMap(support).onMapReady(fake.map);
        assertEquals(2, fake.markers.size());
        assertEquals(new LatLng(45.4642, 9.19), fake.markerOptions.get(0).getPosition());
        ((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) waitingForMap(support)).onMarkerClick(fake.markers.get(0));
        MapNavigationDialog pdv = shown(map.getChildFragmentManager(), MapNavigationDialog.class);
        assertTrue(Backend.waitFor(() -> pdv.getView() != null && texts(pdv.requireView()).contains("Example Store Milano Centro")));

        // the map restored from its saved state: the dialog, whose point and actions are gone, closes
        BigPlayerMapFragment restored = BigPlayerMapFragment.newInstance(1);
        // saveFragmentInstanceState captures the live map's state, including its shown dialog, and
        // setInitialSavedState hands that state to the new instance before commitNow attaches it
        // in the old one's place.
        restored.setInitialSavedState(fm.saveFragmentInstanceState(map));
        fm.beginTransaction().replace(map.getId(), restored).commitNow();
        assertTrue(Backend.waitFor(() -> restored.getChildFragmentManager().getFragments().stream().noneMatch(MapNavigationDialog.class::isInstance)));
    }

    /** A campaign whose theme has no button section opens, with the app's own status bar colour. */
    @Test
    public void campaignWhoseThemeHasNoButtonColourOpens() throws Exception {
        startWithLink("https://www.app.example/gdo/campaigns/1");
        gdoOpened();
        // The campaign reaches GdoActivity as JSON in the _campaign extra, so this edits the theme
        // and starts a copy of the intent instead of needing another backend campaign.
        org.json.JSONObject campaign = new org.json.JSONObject(started.getStringExtra("_campaign"));
        campaign.getJSONObject("theme").getJSONObject("properties").remove("button");
        GdoActivity gdo = Robolectric.buildActivity(GdoActivity.class, new Intent(started).putExtra("_campaign", campaign.toString())).setup().get();
        // Not finishing shows the activity accepted the incomplete theme; the status bar falls
        // back to colorPrimaryDark.
        assertFalse(gdo.isFinishing());
        assertEquals(gdo.getColor(R.color.colorPrimaryDark), gdo.getWindow().getStatusBarColor());
        shown(gdo.getSupportFragmentManager(), GdoListFragment.class);
    }

    @Test
    public void eachLinkKindOpensItsScreenAndAnUnknownLinkIsIgnored() {
        startWithLink("https://www.app.example/ads?adID=5");
        // An ad link stays inside MainActivity and pushes the shared ad page among the active
        // tab's child fragments.
        SharedAdFragment ad = shown(main.getActive().getChildFragmentManager(), SharedAdFragment.class);
        assertTrue(Backend.waitFor(() -> ad.getView() != null && texts(ad.requireView()).contains("Smart TV 55 pollici 4K")));

        // An item link opens GdoActivity straight on that item's detail.
        controller.newIntent(linkIntent("https://www.app.example/gdo/campaigns/1/item/3"));
        GdoItemFragment item = shown(gdoOpened().getSupportFragmentManager(), GdoItemFragment.class);
        assertTrue(Backend.waitFor(() -> item.getView() != null && texts(item.requireView()).contains("Cuffie wireless")));

        controller.newIntent(linkIntent("https://www.app.example/gdo/campaigns/1/pdvs"));
        shown(gdoOpened().getSupportFragmentManager(), BigPlayerMapFragment.class);

        controller.newIntent(linkIntent("https://www.app.example/gdo/campaigns/1"));
        shown(gdoOpened().getSupportFragmentManager(), GdoListFragment.class);

        // a store's link opens its page inside the campaign known from the links before
        controller.newIntent(linkIntent("https://www.app.example/store/2"));
        StoreShareDialogFragment store = shown(gdoOpened().getSupportFragmentManager(), StoreShareDialogFragment.class);
        assertTrue(Backend.waitFor(() -> store.getView() != null && texts(store.requireView()).contains("negozio")));

        // a link the link service holds no data for changes nothing
        int shownBefore = main.getActive().getChildFragmentManager().getFragments().size();
        // Drains the activities started by the earlier links so the later null check sees only
        // what the unknown link starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens opened above
        }
        // This intent has no DynamicLinkData extra, so there is no deep link to hand the app.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.velvetor.example/unknown")));
        // A condition that never holds turns waitFor into a fixed 500 ms pause, giving any
        // asynchronous route time to act before the negatives are checked.
        Backend.waitFor(() -> false, 500);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(shownBefore, main.getActive().getChildFragmentManager().getFragments().size());
    }

    @Test
    public void sharedScreensShowTheIdTheyWereMadeFor() {
        startWithLink("https://www.app.example/ads?adID=5");
        // A second instance with another id is created before the first is shown, so the first
        // must still display the ad for the id given to its own newInstance.
        SharedAdFragment vespa = SharedAdFragment.newInstance(9);
        SharedAdFragment.newInstance(5);
        main.getActive().pushFragment(vespa, true);
        assertTrue(Backend.waitFor(() -> vespa.getView() != null && texts(vespa.requireView()).contains("Vespa 125")));

        controller.newIntent(linkIntent("https://www.app.example/gdo/campaigns/1"));
        GdoActivity gdo = gdoOpened();
        // The same check for the store dialog: the instance made with 3 must show its own store
        // despite the later newInstance with 2.
        StoreShareDialogFragment luigi = StoreShareDialogFragment.newInstance(3);
        StoreShareDialogFragment.newInstance(2);
        luigi.show(gdo.getSupportFragmentManager(), StoreShareDialogFragment.class.getName());
        assertTrue(Backend.waitFor(() -> luigi.getView() != null && texts(luigi.requireView()).contains("luigi")));
    }

    @Test
    public void sharedScreensRebuiltKeepOneDetail() {
        startWithLink("https://www.app.example/ads?adID=5");
        SharedAdFragment ad = shown(main.getActive().getChildFragmentManager(), SharedAdFragment.class);
        assertTrue(Backend.waitFor(() -> ad.getView() != null && texts(ad.requireView()).contains("Smart TV 55 pollici 4K")));
        // detached and attached again, its view is built anew while its children stay, as on a configuration change
        main.getActive().getChildFragmentManager().beginTransaction().detach(ad).commitNow();
        // Idling the main looper for a second lets the detach finish its queued work, so the view
        // is null before reattaching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ad.getView());
        main.getActive().getChildFragmentManager().beginTransaction().attach(ad).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // One child after reattaching shows the detail was not added again when the view was
        // rebuilt.
        assertEquals(1, ad.getChildFragmentManager().getFragments().size());

        // a store page restored from its saved state keeps its one detail too
        controller.newIntent(linkIntent("https://www.app.example/gdo/campaigns/1"));
        FragmentManager fm = gdoOpened().getSupportFragmentManager();
        StoreShareDialogFragment store = StoreShareDialogFragment.newInstance(2);
        store.show(fm, StoreShareDialogFragment.class.getName());
        assertTrue(Backend.waitFor(() -> store.getView() != null && texts(store.requireView()).contains("negozio")));
        // A second instance gets the first's saved state and is shown next to it; after loading,
        // its own child count must still be one.
        StoreShareDialogFragment restored = StoreShareDialogFragment.newInstance(2);
        restored.setInitialSavedState(fm.saveFragmentInstanceState(store));
        restored.show(fm, StoreShareDialogFragment.class.getName());
        assertTrue(Backend.waitFor(() -> restored.getView() != null && texts(restored.requireView()).contains("negozio")));
        assertEquals(1, restored.getChildFragmentManager().getFragments().size());
    }

    /**
     * Reads the enabled state of the manifest component named by the package, the filter_dlink_
     * prefix and the screen; that state decides which activity receives new links.
     */
    private static int filterState(Activity activity, String screen) {
        return activity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(activity, activity.getPackageName() + ".filter_dlink_" + screen));
    }

    @Test
    public void aLinkReachingTheCampaignScreenIsHandedBackAndRouted() {
        startWithLink("https://www.app.example/gdo/campaigns/1");
        GdoActivity gdo = gdoOpened();
        // Pausing and stopping MainActivity leaves GdoActivity in front, as Android would.
        controller.pause().stop();
        // while the campaign shows, its intent filter (of the manifest's three) takes the next link
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, filterState(gdo, "gdo"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, filterState(gdo, "main"));
        // A link delivered to the campaign screen is not routed there: GdoActivity finishes with
        // RESULT_OK and a result intent for MainActivity.
        gdoController.newIntent(linkIntent("https://www.app.example/ads?adID=5"));
        assertTrue(gdo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gdo).getResultCode());
        // Robolectric does not route results, so the result is handed to MainActivity by hand
        // against the intent that started the campaign screen.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(gdo).getResultIntent());
        controller.start().resume();
        // Once MainActivity resumes, the two filter states swap back so it takes the next link.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, filterState(main, "main"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, filterState(main, "gdo"));
        SharedAdFragment ad = shown(main.getActive().getChildFragmentManager(), SharedAdFragment.class);
        assertTrue(Backend.waitFor(() -> ad.getView() != null && texts(ad.requireView()).contains("Smart TV 55 pollici 4K")));
    }

    @Test
    public void aCampaignTheBackendLacksIsDroppedAndALinkOffTheAppOpensOutside() {
        // The backend has no campaign 99, so after a one-second pause the campaign screen must not
        // have been started.
        startWithLink("https://www.app.example/gdo/campaigns/99");
        Backend.waitFor(() -> false, 1000);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // A deep link on a host other than the app's own goes to the system as a plain
        // ACTION_VIEW.
        controller.newIntent(linkIntent("https://www.store.example/offerte"));
        assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.store.example/offerte", browser.getDataString());
    }

    /** An in-app message whose action is a dynamic link carrying its deep link in "link". */
    private static Object[] inAppMessage(String deepLink) {
        // Slot 0 gets the campaign and slot 1 the link, or none when no campaign is found; the
        // wait watches slot 1, so both callbacks set it.
        Object[] result = new Object[2];
        // The action wraps the deep link in the link query parameter of a dynamic link.
        FirebaseInAppMessagingHelper helper = new FirebaseInAppMessagingHelper(
                new CardMessage(new InAppMessage.Action("https://dlink.app.example/?link=" + deepLink)),
                new FirebaseInAppMessagingHelper.FirebaseInAppMessagingGrafterCompleteListener() {
                    @Override
                    public void onCompletedWithCampaign(GdoCampaign gdoCampaign, String link) {
                        result[0] = gdoCampaign;
                        result[1] = link;
                    }

                    @Override
                    public void onCompletedWithoutCampaign() {
                        result[1] = "none";
                    }
                });
        // init starts the asynchronous lookup; the listener runs when it finishes.
        helper.init();
        assertTrue(Backend.waitFor(() -> result[1] != null));
        return result;
    }

    @Test
    public void inAppMessagesFindTheirCampaignOrAreSuppressed() {
        Backend.signIn("mario", "password1");
        Object[] campaign = inAppMessage("https://www.app.example/gdo/campaigns/1");
        assertEquals("Settimana dell'elettronica", ((GdoCampaign) campaign[0]).name);
        assertEquals("https://www.app.example/gdo/campaigns/1", campaign[1]);
        // A found campaign leaves in-app messages unsuppressed.
        assertFalse(FirebaseInAppMessaging.getInstance().areMessagesSuppressed());

        // another link of the app shows without a campaign; a campaign the backend lacks is not shown
        assertEquals("none", inAppMessage("https://www.app.example/ads?adID=5")[1]);
        assertFalse(FirebaseInAppMessaging.getInstance().areMessagesSuppressed());
        assertEquals("none", inAppMessage("https://www.app.example/gdo/campaigns/99")[1]);
        // Only the campaign the backend lacks turns suppression on, so that message is not shown.
        assertTrue(FirebaseInAppMessaging.getInstance().areMessagesSuppressed());
    }
}
