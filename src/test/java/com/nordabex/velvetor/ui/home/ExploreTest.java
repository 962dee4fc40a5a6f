/*
 * Exercises the explore tab after sign-in through its views, callbacks and shadows. Each test
 * starts the activity through startExplore, which stores it in the main field that showList, ready
 * and several assertions read. A real map never becomes ready here, so ready adds the location
 * button views that MapManager looks for and passes it a FakeGoogleMap. Tests then set that map's
 * camera fields and call the camera and marker callbacks by hand. The list is checked by row text
 * after waits for Backend results. Singletons, the static filter and a page size of 20 are reset
 * before and after each test.
 */
package com.nordabex.velvetor.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.nordabex.velvetor.Screens.field;
import static com.nordabex.velvetor.Screens.find;
import static com.nordabex.velvetor.Screens.listShows;
import static com.nordabex.velvetor.Screens.rowIndex;
import static com.nordabex.velvetor.Screens.rows;
import static com.nordabex.velvetor.Screens.shown;
import static com.nordabex.velvetor.Screens.texts;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.nex3z.notificationbadge.NotificationBadge;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.location.LocationMapDialog;
import com.nordabex.velvetor.model.XTFilter;
import com.nordabex.velvetor.ui.activity.ActivityTabFragment;
import com.nordabex.velvetor.ui.activity.notification.NotificationFragment;
import com.nordabex.velvetor.ui.view.AutocompleteLocation;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

/**
 * The explore tab of a signed-in user against the backend stand-in: the map's clusters, the list
 * near me, text search, filters, the products/services switch and the bell. Unless a test gives
 * it a GPS fix, the device has no position here, so the app falls back to its country's centre
 * (en-US: the middle of the US).
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
        ExploreFragment.mFilterData = null;
        // Twenty per page lets the normal runs see every ad on one page; the paging test lowers it
        // to one.
        Backend.start().setDefaultPerPage(20);
    }

    /**
     * Assigned by startExplore; ready, showList and the string lookups need it, so they must
     * follow startExplore.
     */
    private MainActivity main;

    private ExploreFragment startExplore() {
        main = Screens.startSignedIn("mario", "password1");
        // Right after sign-in the active fragment is expected to be explore; the cast fails
        // otherwise.
        return (ExploreFragment) main.getActive();
    }

    private <T extends Fragment> T child(ExploreFragment explore, Class<T> type) {
        // Returns the first child of the given class and throws AssertionError, failing the test,
        // when there is none.
        for (Fragment f : explore.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private RecyclerView showList(ExploreFragment explore) {
        return Screens.exploreList(main);
    }

    @Test
    public void listShowsTheAdsStoresAndUsersNearMeAndOpensAnAd() {
        ExploreFragment explore = startExplore();
        RecyclerView list = showList(explore);
        assertTrue(listShows(list, "Negozio Demo"));
        // a private seller's ads are a row each: mario's phone and bike
        assertTrue(listShows(list, "iPhone 12"));
        assertTrue(listShows(list, "Bicicletta da corsa"));
        assertTrue(listShows(list, "Vespa"));

        // Opening an ad from the list places its detail among explore's children.
        list.getChildAt(rowIndex(list, "iPhone 12")).performClick();
        assertTrue(Backend.waitFor(() -> explore.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AdDetailFragment)));
    }

    @Test
    public void listPagesForwardThroughTheFollowingPageThatTheBackendGivesUnderPrev() {
        // With one item per page, four rows can only appear if the list went on to load three
        // following pages.
        Backend.start().setDefaultPerPage(1);
        RecyclerView list = showList(startExplore());
        assertTrue(Backend.waitFor(() -> rows(list).size() == 4));
        assertTrue(rows(list).get(3).contains("Vespa"));
    }

    /** The bell shows the unread count; a tap opens the activity tab on its notifications page. */
    @Test
    public void bellShowsTheUnreadNotificationCountAndOpensTheNotifications() {
        startExplore();
        NotificationBadge badge = main.findViewById(R.id.main_toolbar_notification_badge);
        // The badge text is compared with contentEquals because getText returns a CharSequence.
        assertTrue(Backend.waitFor(() -> "1".contentEquals(badge.getTextView().getText())));

        main.findViewById(R.id.notificationbell_and_badge).performClick();
        // The activity tab becomes the active fragment, so its children are looked up under
        // main.getActive again.
        ActivityTabFragment tabs = shown(main.getActive().getChildFragmentManager(), ActivityTabFragment.class);
        NotificationFragment notifications = shown(tabs.getChildFragmentManager(), NotificationFragment.class);
        RecyclerView rows = ((VelvetorLoadingRecyclerView) notifications.requireView().findViewById(R.id.notification_recycler)).getRecyclerView();
        assertTrue(listShows(rows, "negozio ha iniziato a seguirti"));
        // The selected tab index must be 2, the notifications page the bell opens.
        assertEquals(2, tabs.getCurrentlySelectedTab());
    }

    /** Started with an account and GPS on, the app takes the device's fix (in Roma) and the list measures from it. */
    @Test
    public void aStartWithAGpsFixListsTheAdsWithTheirDistanceFromIt() {
        // Grants both location permissions on the Robolectric application so the app's permission
        // checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider so the shadow manager will deliver the simulated fix.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ExploreFragment explore = startExplore();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.8902);
        fix.setLongitude(12.4922);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();  // the fix reaches the app on the main thread

        RecyclerView list = showList(explore);
        search(explore, "vespa");
        // A distance of 0 ft fits only if distances are measured from the fix rather than from the
        // country-centre fallback.
        assertTrue(Backend.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).contains("Vespa") && rows(list).get(0).contains("0 ft")));
    }

    @Test
    public void mapClustersNearTheCentreOpenTheClusterStripAndAnAd() {
        ExploreFragment explore = startExplore();
        ExploreMapFragment mapFragment = child(explore, ExploreMapFragment.class);
        // The real map never becomes ready without Play services: the test hands MapManager a
        // map and calls the callbacks the map would call. initMap looks for the map's own
        // location button (id 2 beside id 1), as the real map view holds it.
        FakeGoogleMap map = ready(mapFragment.getChildFragmentManager(), R.id.home_map_map, mapFragment.mapManager, new LatLng(0, 0), 0);
        // Setting the fake camera and calling onCameraIdle makes MapManager treat that target at
        // zoom 6 as the settled view and load clusters for it.
        map.target = new LatLng(45.3, 9.0);
        map.zoom = 6;
        mapFragment.mapManager.onCameraIdle();
        // Markers are added once the cluster request returns.
        assertTrue(Backend.waitFor(() -> !map.markers.isEmpty()));

        // Calls the marker callback directly with the first marker, which opens the cluster strip.
        mapFragment.mapManager.onMarkerClick(map.markers.get(0));
        RecyclerView strip = ((VelvetorLoadingRecyclerView) mapFragment.requireView().findViewById(R.id.home_map_recycler)).getRecyclerView();
        // Milano and Torino fall in one cell at this zoom; Roma is outside the visible region.
        assertTrue(listShows(strip, "iPhone 12"));
        assertTrue(listShows(strip, "Bicicletta da corsa"));
        assertTrue(listShows(strip, "Smart TV"));
        assertFalse(rows(strip).toString().contains("Vespa"));
        // The strip's first child opens its ad among explore's children.
        strip.getChildAt(0).performClick();
        assertTrue(Backend.waitFor(() -> explore.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AdDetailFragment)));
    }

    /**
     * Hands MapManager a map as SupportMapFragment would once Play services drew one. initMap
     * looks for the map's own location button (id 2 beside id 1), so the map's view gets them.
     */
    private FakeGoogleMap ready(FragmentManager fm, int mapId, MapManager manager, LatLng target, float zoom) {
        // The map fragment is found by its layout id in the given manager.
        SupportMapFragment support = (SupportMapFragment) fm.findFragmentById(mapId);
        FrameLayout buttons = new FrameLayout(main);
        for (int id = 1; id <= 2; id++) {
            View button = new View(main);
            button.setId(id);
            buttons.addView(button);
        }
        ((ViewGroup) support.requireView()).addView(buttons);
        FakeGoogleMap map = new FakeGoogleMap(target, zoom);
        // onMapReady runs synchronously here, so the manager is set up before ready returns the
        // fake.
        manager.onMapReady(map.map);
        return map;
    }

    /** Lays a dialog out as on a phone screen (the price slider reads its own width). */
    private static void layOut(androidx.fragment.app.DialogFragment dialog) {
        // The decor view is measured, not the fragment's root, so the whole dialog window gets the
        // phone size.
        View decor = dialog.requireDialog().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // A condition that never holds makes waitFor run out its limit, a pause that lets posted
        // layout work run; its result is ignored.
        Backend.waitFor(() -> false, 100);
    }

    private static MapManager mapManagerOf(LocationMapDialog dialog) {
        // MapManager is a member of the dialog read through Screens.field by name.
        return field(dialog, "mMapManager");
    }

    private void search(ExploreFragment explore, String text) {
        // The search field sits inside the filter search view; find takes its EditText.
        EditText field = find(explore.getFilterTextSearch(), EditText.class);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void textSearchNarrowsTheListAndANoMatchShowsTheEmptyState() {
        ExploreFragment explore = startExplore();
        RecyclerView list = showList(explore);
        assertTrue(listShows(list, "Negozio Demo"));

        search(explore, "vespa");
        // Exactly one row means the text query replaced the full list.
        assertTrue(Backend.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).contains("Vespa")));

        search(explore, "zeppelin");
        // The empty state lives in the list fragment's view, found through child.
        View noResult = child(explore, ExploreListFragment.class).requireView().findViewById(R.id.list_no_result);
        // Both visibility and the explore no-result message are required.
        assertTrue(Backend.waitFor(() -> noResult.getVisibility() == View.VISIBLE
                && texts(noResult).contains(main.getString(R.string.no_results_explore))));
    }

    @Test
    public void filterByCategoryBuyNowAndPriceOrderFromTheFilterDialog() {
        ExploreFragment explore = startExplore();
        RecyclerView list = showList(explore);
        assertTrue(listShows(list, "Negozio Demo"));

        explore.requireView().findViewById(R.id.home_filter_button).performClick();
        FilterDialogFragment dialog = shown(explore.getChildFragmentManager(), FilterDialogFragment.class);
        layOut(dialog);
        dialog.requireView().findViewById(R.id.home_filter_category_container).performClick();
        // The category list opens in explore's child manager, not inside the filter dialog.
        CategoryListFragment categories = shown(explore.getChildFragmentManager(), CategoryListFragment.class);
        RecyclerView categoryRows = ((VelvetorLoadingRecyclerView) categories.requireView().findViewById(R.id.category_list_recycler)).getRecyclerView();
        assertTrue(listShows(categoryRows, "Elettronica"));
        categoryRows.getChildAt(rowIndex(categoryRows, "Elettronica")).performClick();
        // The send button hands the chosen category back to the filter dialog.
        categories.requireView().findViewById(R.id.category_list_send).performClick();
        ((CompoundButton) dialog.requireView().findViewById(R.id.home_filter_only_buy_now)).setChecked(true);
        dialog.requireView().findViewById(R.id.home_filter_order_by_container).performClick();
        OrderByFilterDialog order = shown(dialog.getChildFragmentManager(), OrderByFilterDialog.class);
        RecyclerView orders = find(order.requireView(), RecyclerView.class);
        // Rows are matched by the sort type's value, the text the order dialog shows.
        assertTrue(listShows(orders, XTFilter.SortType.HIGH_TO_LOW.getValue()));
        orders.getChildAt(rowIndex(orders, XTFilter.SortType.HIGH_TO_LOW.getValue())).performClick();
        // Applying the filter reloads the list; the wait then needs exactly one row.
        dialog.requireView().findViewById(R.id.home_filter_send).performClick();

        // Electronics sold at a fixed price: the store's TV only; mario's phone is open to offers.
        assertTrue(Backend.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).contains("Smart TV")));
        // The applied category also shows as a chip above the list.
        RecyclerView chips = explore.requireView().findViewById(R.id.home_filter_recycler);
        assertTrue(listShows(chips, "Elettronica"));
    }

    @Test
    public void filterByAPlaceFoundThroughPlacesPutsTheNearestAdsFirst() {
        ExploreFragment explore = startExplore();
        RecyclerView list = showList(explore);
        // Before any place is chosen, four rows load with the store first.
        assertTrue(Backend.waitFor(() -> rows(list).size() == 4 && rows(list).get(0).contains("Negozio Demo")));
        ExploreMapFragment mapFragment = child(explore, ExploreMapFragment.class);
        // Explore's own map gets a fake at the same target as the picker below, so its manager is
        // ready too.
        ready(mapFragment.getChildFragmentManager(), R.id.home_map_map, mapFragment.mapManager, new LatLng(39.8, -98.6), 5);

        explore.requireView().findViewById(R.id.home_filter_button).performClick();
        FilterDialogFragment dialog = shown(explore.getChildFragmentManager(), FilterDialogFragment.class);
        layOut(dialog);
        dialog.requireView().findViewById(R.id.home_filter_location).performClick();
        // The location picker is hosted by the activity's manager, not by explore.
        LocationMapDialog picker = shown(main.getSupportFragmentManager(), LocationMapDialog.class);
        FakeGoogleMap map = ready(picker.getChildFragmentManager(), R.id.selection_map, mapManagerOf(picker), new LatLng(39.8, -98.6), 5);
        AutocompleteLocation place = picker.requireView().findViewById(R.id.selection_map_autocomplete);
        place.requestFocus();
        place.setText("Rom");
        // Typing a prefix triggers the autocomplete query; the wait needs exactly one suggestion,
        // starting with Roma.
        assertTrue(Backend.waitFor(() -> place.getAdapter() != null && place.getAdapter().getCount() == 1
                && place.getAdapter().getItem(0).toString().startsWith("Roma")));
        // The listener is invoked directly with position 0 and null views, which works only if it
        // reads nothing but the position.
        place.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // the place's details move the camera there; when it stops, its centre is the location
        assertTrue(Backend.waitFor(() -> Math.abs(map.target.latitude - 41.9) < 0.1));
        // The address the shadow geocoders return for the reverse lookups below.
        Address rome = new Address(Locale.ITALY);
        rome.setAddressLine(0, "Roma");
        rome.setLatitude(41.9028);
        rome.setLongitude(12.4964);
        // the host's geocoder names the place under the map's centre
        AutocompleteLocation filterPlace = dialog.requireView().findViewById(R.id.home_filter_location_text_gone);
        // Both geocoders get the same result: the picker names the place under its centre and the
        // filter field resolves it to a location.
        shadowOf(mapManagerOf(picker).getGeocoder()).setFromLocation(Collections.singletonList(rome));
        shadowOf(filterPlace.getGeocoder()).setFromLocation(Collections.singletonList(rome));
        // A second onCameraIdle makes the picker look up its centre again, now that the geocoder
        // has an answer.
        mapManagerOf(picker).onCameraIdle();
        picker.requireView().findViewById(R.id.selection_map_save).performClick();
        TextView chosen = dialog.requireView().findViewById(R.id.home_filter_location_text_visible);
        assertTrue(Backend.waitFor(() -> "Roma".contentEquals(chosen.getText())));
        // The filter field's location arrives after the visible name, so the send waits for it.
        assertTrue(Backend.waitFor(() -> filterPlace.getLocation() != null));
        dialog.requireView().findViewById(R.id.home_filter_send).performClick();

        // The place only reorders: all four rows stay and the Vespa now comes first.
        assertTrue(Backend.waitFor(() -> rows(list).size() == 4 && rows(list).get(0).contains("Vespa")));
    }

    @Test
    public void theProductsServicesSwitchReloadsTheListWithServices() {
        ExploreFragment explore = startExplore();
        RecyclerView list = showList(explore);
        assertTrue(listShows(list, "Smart TV"));

        main.findViewById(R.id.adtype_switch).performClick();
        PopupWindow popup = field(main.getAdTypeSwitchContentManager(), "mPopupWindow");
        // The same popup path the offer test uses switches the list to services.
        popup.getContentView().findViewById(R.id.ad_switch_services_container).performClick();

        assertTrue(listShows(list, "Ripetizioni di matematica"));
        assertTrue(listShows(list, "Riparazione schermo"));
        assertFalse(rows(list).toString().contains("Smart TV"));
        // The switch's label must read the services string after the change.
        assertEquals(main.getString(R.string.services), ((TextView) main.findViewById(R.id.adtype_switch)).getText().toString());
    }

    @Test
    public void coachMarksShowOnceAndNotAgainAfterTheyAreDismissed() {
        ExploreFragment explore = startExplore();
        // Tips are searched in the decor view, since the overlay sits above the fragments.
        View decor = main.getWindow().getDecorView();
        String first = main.getString(R.string.tooltip_adtype_switch);
        // Opening an ad and coming back changes the tab's back stack, which offers the tutorial.
        RecyclerView list = showList(explore);
        assertTrue(listShows(list, "iPhone 12"));
        list.getChildAt(rowIndex(list, "iPhone 12")).performClick();
        // A pause lets the detail's transaction settle before going back.
        Backend.waitFor(() -> false, 300);
        main.onBackPressed();
        assertTrue(Backend.waitFor(() -> texts(decor).contains(first)));
        // a tap anywhere on the overlay moves on; the sixth closes it
        for (int step = 0; step < 6; step++) {
            ((View) decor.findViewById(R.id.custom_text).getParent().getParent()).performClick();
            Backend.waitFor(() -> false, 300);
        }
        assertTrue(Backend.waitFor(() -> !texts(decor).contains(first)));

        list.getChildAt(rowIndex(list, "iPhone 12")).performClick();
        Backend.waitFor(() -> false, 300);
        main.onBackPressed();
        // The longer pause gives the tip time to appear if it were going to, so its absence shows
        // the dismissal is remembered.
        Backend.waitFor(() -> false, 1000);
        assertFalse(texts(decor).contains(first));
    }
}
