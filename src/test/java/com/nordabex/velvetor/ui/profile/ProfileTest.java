/*
 * Drives the app's profile tab through Robolectric as a user would. Each test signs in through
 * Backend, builds MainActivity, taps the profile tab and then a button on ProfileDetailFragment,
 * and checks the page that opens by the texts it lays out; where data is written, it also queries
 * Backend as that user. The helpers share the field main, which openProfile, or the deal setup
 * that borrows DealsTest's activity, must set before profileTab, open, page, started or dialog are
 * called. texts lays a view tree out at phone size and joins each visible TextView's text with '|'
 * so assertions can match neighbouring texts in order, and row finds the RecyclerView child that
 * holds a given text.
 */
package com.nordabex.velvetor.ui.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.github.mikephil.charting.charts.LineChart;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.location.foursquare.VenueListFragment;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.FormAddressFragment;
import com.nordabex.velvetor.ui.activity.activity.DealsTest;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.ui.list.AdListRecyclerAdapter;
import com.nordabex.velvetor.ui.sell.SellFragment;
import com.nordabex.velvetor.ui.ad.MyAddressesFragment;
import com.nordabex.velvetor.ui.ad.OfferFlowTest;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The profile tab's pages against the backend stand-in, each reached from MainActivity's profile
 * tab as a user would: the own profile, the store dashboard, edit profile and the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Runs both as setup and teardown, so each test starts from fresh Backend singletons and
     * leaves fresh ones for the next, even when it fails.
     */
    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    /**
     * The activity under test, read by every helper below; calling any of them before openProfile
     * or the deal setup has set it ends in a NullPointerException.
     */
    private MainActivity main;

    /** Signs in, opens the profile tab and returns its page once the user is bound. */
    private View openProfile(String username, String password) {
        // Signing in before the activity is built means setup(), which creates and resumes it at
        // once, starts with the session already in place.
        Backend.signIn(username, password);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result is not asserted here; profileTab's own assertion catches a profile page that
        // never binds.
        Backend.waitFor(() -> main.getActive() != null);
        return profileTab(username);
    }

    /** Opens the signed-in app's profile tab and returns its page once the user is bound. */
    private View profileTab(String username) {
        main.findViewById(R.id.navigation_profile).performClick();
        View profile = page(ProfileDetailFragment.class);
        // A store account's header can show its store name, which starts with "Negozio", instead
        // of the username, so either text counts as bound.
        assertTrue(Backend.waitFor(() -> text(profile, R.id.profile_username).equals(username)
                || text(profile, R.id.profile_username).startsWith("Negozio")));
        return profile;
    }

    /** Taps a view of the profile page and returns the page it opens. */
    private View open(int id, Class<? extends Fragment> type) {
        // Always taps on the profile page rather than on the page last opened, so id must belong
        // to ProfileDetailFragment's layout.
        page(ProfileDetailFragment.class).findViewById(id).performClick();
        return page(type);
    }

    private View page(Class<? extends Fragment> type) {
        // The simple class name is the assertion message, so a page that never appears is named in
        // the failure; the page is looked up again after the wait to return its view.
        assertTrue(type.getSimpleName(), Backend.waitFor(() -> SettingsFragmentTest.page(main, type) != null));
        return SettingsFragmentTest.page(main, type);
    }

    /** The next activity the app starts, once it has. */
    private Intent started() {
        // getNextStartedActivity consumes what it returns, so the first non-null intent is kept in
        // the reference and never polled over; a second read would give null or a later intent.
        AtomicReference<Intent> next = new AtomicReference<>();
        assertTrue(Backend.waitFor(() -> next.updateAndGet(i -> i != null ? i : shadowOf(main).getNextStartedActivity()) != null));
        return next.get();
    }

    /**
     * Throws ClassCastException when id is not a TextView and NullPointerException when root has
     * no such view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible texts under root, laid out as on a phone screen. */
    static String texts(View root) {
        // Measuring and laying out at exactly 1080×1920 makes RecyclerViews create and bind their
        // rows, which they do during layout, so list rows appear in the collected text.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // For a header whose TextViews hold "2" and then "follower", the result reads
        // "2|follower|"; that is how an assertion such as "10 follower|Raggiungi 10 follower"
        // checks two adjacent texts.
        return collect(root, new StringBuilder()).toString();
    }

    private static StringBuilder collect(View view, StringBuilder out) {
        // A view that is INVISIBLE or GONE drops its whole subtree, so texts inside a hidden
        // section never match.
        if (view.getVisibility() != View.VISIBLE) return out;
        // EditText and Button extend TextView, so typed values and button labels are collected
        // too, depth-first in child order.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Lays the tree out again on every poll, so text bound after a network callback is seen once
     * it arrives.
     */
    static boolean shows(View root, String text) {
        return Backend.waitFor(() -> texts(root).contains(text));
    }

    /** The row showing the text in a list under root (laid out as on a phone screen). */
    private static View row(View root, String text) {
        // This first layout lets the RecyclerView create its rows before the search walks the
        // tree.
        texts(root);
        View found = row(root, text, null);
        // The failure message lists every visible text at that moment, to show what was on screen
        // instead.
        if (found == null) throw new AssertionError(text + " not in " + texts(root));
        return found;
    }

    private static View row(View view, String text, View found) {
        // Once a row is found each later call returns it unchanged, so the first match in
        // depth-first order wins; hidden subtrees are skipped as in collect.
        if (found != null || view.getVisibility() != View.VISIBLE) return found;
        // Only a direct child of a RecyclerView counts, so the whole row is returned even when the
        // text sits in a nested TextView, and clicks land on the row itself.
        if (view.getParent() instanceof RecyclerView && collect(view, new StringBuilder()).toString().contains(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = row(((ViewGroup) view).getChildAt(i), text, found);
        }
        return found;
    }

    @Test
    public void ownProfileShowsTheUsersCountsAndBadges() {
        View profile = openProfile("mario", "password1");
        // 5 of the 6 goals: mario has no ten followers yet
        assertTrue(shows(profile, "83%"));
        // Five of six goals is 83.3%, shown without decimals as 83%; the missing ten-follower goal
        // then appears with its title and hint side by side.
        assertTrue(shows(profile, "10 follower|Raggiungi 10 follower"));
        assertEquals("2", text(profile, R.id.profile_feedback_count));
        assertEquals("2", text(profile, R.id.profile_follower_count));
        assertEquals("1", text(profile, R.id.profile_following_count));
        // A plain user's profile removes the store section entirely, so GONE is expected rather
        // than INVISIBLE.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_section_store).getVisibility());
    }

    @Test
    public void editProfileSavesTheNewValuesAndTheAvatarFromTheGallery() throws Exception {
        // A freshly signed-up account, so the saved name, city and avatar checked later can only
        // come from this test's edits.
        Backend.signUp("toad_profile", "password5");
        openProfile("toad_profile", "password5");
        View edit = open(R.id.profile_edit_button, EditProfileFragment.class);
        // A filled date of birth shows the form is bound to the account's data before any field is
        // typed into.
        assertTrue(Backend.waitFor(() -> !text(edit, R.id.edit_profile_date_birth).isEmpty()));
        ((EditText) edit.findViewById(R.id.edit_profile_name)).setText("Toad");
        ((EditText) edit.findViewById(R.id.edit_profile_city)).setText("Napoli");
        // the avatar: picked in the gallery (Matisse), then cropped
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The tap opens a dialog whose negative button leads to the picker; started() then reads
        // the picker's intent.
        edit.findViewById(R.id.edit_profile_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent gallery = started();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // the system picker hands back a content Uri of the gallery
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        // A content Uri in the external-storage documents authority, answered by the shadow
        // content resolver below so the app can open it.
        Uri picture = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aavatar.png");
        // The supplier builds a new stream on each call, so the app can open the Uri more than
        // once.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
        // Delivers the picker's result as if the user had chosen the picture; the app answers by
        // starting the crop activity read by the next started().
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = started();
        // The cropper is built from the app's own crop intent and only created; the result code
        // and intent its shadow recorded are handed back to main as if it had finished.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        edit.findViewById(R.id.edit_profile_send).performClick();

        // saved, the page closes; opened again it shows the new values, and the backend the picture
        assertTrue(Backend.waitFor(() -> SettingsFragmentTest.page(main, EditProfileFragment.class) == null));
        // Reopened from the profile so the values come from a fresh load, not from the fields
        // typed earlier.
        View again = open(R.id.profile_edit_button, EditProfileFragment.class);
        assertTrue(Backend.waitFor(() -> text(again, R.id.edit_profile_name).equals("Toad")));
        assertEquals("Napoli", text(again, R.id.edit_profile_city));
        AtomicReference<User> me = new AtomicReference<>();
        // Asks the client for the current user directly; a failure is ignored, so it shows up as
        // the wait below returning false.
        Client.getInstance().me(new NetworkCallback<User>() {
            @Override
            public void onSuccess(User user) {
                me.set(user);
            }

            @Override
            public void onFailure(NetworkError error) {
            }
        });
        assertTrue(Backend.waitFor(() -> me.get() != null));
        // The test expects the image stored for the default size to be byte-for-byte the picked
        // picture, despite the crop step.
        try (InputStream in = new URL(me.get().avatar.getImageUrl(XTImageUrls.Size.DEFAULT)).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void editProfileRefusesToSaveWithoutADateOfBirth() {
        // This seeded account has a name but no date of birth, which the save below requires.
        openProfile("luigi", "password3");
        View edit = open(R.id.profile_edit_button, EditProfileFragment.class);
        assertTrue(Backend.waitFor(() -> text(edit, R.id.edit_profile_name).equals("Luigi")));
        edit.findViewById(R.id.edit_profile_send).performClick();
        assertEquals(main.getString(R.string.insert_date_of_birth), ShadowToast.getTextOfLatestToast());
        // The condition never holds and the result is ignored: the call only lets time pass, so a
        // late close of the page would be caught by the next check.
        Backend.waitFor(() -> false, 500);
        // The page is still open, so the refused save did not close it.
        assertNotNull(SettingsFragmentTest.page(main, EditProfileFragment.class));
    }

    @Test
    public void checkInAtAVenueNearbyFoundThroughFoursquareIsSaved() {
        Backend.signUp("yoshi_profile", "password5");
        openProfile("yoshi_profile", "password5");
        View edit = open(R.id.profile_edit_button, EditProfileFragment.class);
        // As in the avatar test, a filled date of birth shows the form is loaded; it also keeps
        // the save below from being refused for a missing date.
        assertTrue(Backend.waitFor(() -> !text(edit, R.id.edit_profile_date_birth).isEmpty()));
        edit.findViewById(R.id.edit_profile_checkin_container).performClick();
        // without a fix the device stands at its country's centre: Lebanon, Kansas
        View venues = page(VenueListFragment.class);
        assertTrue(shows(venues, "U.S. Center Chapel"));
        // Tapping a venue row closes the choice and returns to the edit page.
        row(venues, "Geographic Center of the Contiguous U.S.").performClick();
        // The chosen venue is written back into the still-open edit page, which is why edit is
        // read here and not venues.
        assertTrue(Backend.waitFor(() -> text(edit, R.id.edit_profile_checkin).equals("At Geographic Center of the Contiguous U.S., K-191")));
        edit.findViewById(R.id.edit_profile_send).performClick();

        // The check-in counts as saved once the page closes and a reopened page shows it from a
        // fresh load.
        assertTrue(Backend.waitFor(() -> SettingsFragmentTest.page(main, EditProfileFragment.class) == null));
        View again = open(R.id.profile_edit_button, EditProfileFragment.class);
        assertTrue(shows(again, "At Geographic Center of the Contiguous U.S., K-191"));
    }

    @Test
    public void storeLinksOneOfTheFacebookPagesItsOwnerManages() {
        // A global SDK access token is set before the app starts, so the pages list is fetched
        // with it; only the token string, application id and user id are given.
        AccessToken.setCurrentAccessToken(new AccessToken("facebook-negozio", FacebookSdk.getApplicationId(), "fb-negozio",
                null, null, null, null, null, null, null));
        // The try keeps the token from leaking into later tests, which the finally clears even
        // when an assertion fails.
        try {
            openProfile("negozio", "password2");
            View edit = open(R.id.profile_edit_button, EditProfileFragment.class);
            assertTrue(Backend.waitFor(() -> text(edit, R.id.edit_profile_store_name).equals("Negozio Demo")));
            edit.findViewById(R.id.edit_profile_store_facebook_login_button).performClick();
            // The pages list opens in the edit page's own child fragment manager, not the tab's,
            // hence this lookup.
            FragmentManager fm = SettingsFragmentTest.pageFragment(main, EditProfileFragment.class).getChildFragmentManager();
            assertTrue(Backend.waitFor(() -> fm.getFragments().stream().anyMatch(f -> f instanceof FacebookPagesFragment)));
            View pages = fm.getFragments().stream().filter(f -> f instanceof FacebookPagesFragment).findFirst().get().requireView();
            // The trailing '|' requires an entry that is exactly "Negozio Demo", not merely the
            // start of the Outlet or Torino names.
            assertTrue(shows(pages, "Negozio Demo|"));
            assertTrue(shows(pages, "Negozio Demo Outlet"));
            row(pages, "Negozio Demo Torino").performClick();
            // Picking a page writes its id into the edit form's store Facebook field.
            assertEquals("104563", text(edit, R.id.edit_profile_store_facebook));
        } finally {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void myAdsFilterToTheExpiredDeleteOneAndEditAPublishedOne() throws Exception {
        openProfile("mario", "password1");
        View myAds = open(R.id.profile_myads, MyAdsListFragment.class);
        assertTrue(shows(myAds, "Bicicletta da corsa"));
        assertTrue(shows(myAds, "iPhone 12 64GB"));

        myAds.findViewById(R.id.myads_filter_container).performClick();
        // The filter picker is a DialogFragment on the active tab's child manager; tapping an
        // option's row applies that filter.
        row(dialog(MyAdsFilterPickerDialog.class), main.getString(R.string.show_only_renewable_expired)).performClick();
        // Both conditions in one wait: the expired ad must show and the published bicycle must be
        // gone, so a list that has not yet refreshed cannot pass.
        assertTrue(Backend.waitFor(() -> texts(myAds).contains("Lampada da scrivania") && !texts(myAds).contains("Bicicletta")));
        // delete from the long-press actions, confirmed
        row(myAds, "Lampada da scrivania").performLongClick();
        // The long press starts the adapter's action mode, held in a static field, and its delete
        // item is fired directly through the menu.
        AdListRecyclerAdapter.actionMode.getMenu().performIdentifierAction(R.id.menu_myads_action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the only expired ad deleted, the filter's empty message is shown.
        assertTrue(shows(myAds, main.getString(R.string.no_results_my_ads_expired_and_renewable)));
        // Deletion is also checked on the server, reading ad 11 as its owner and comparing its
        // status field to 2.
        assertEquals(2, new JSONObject(Backend.asUser("mario", "password1", "GET", "users/me/ads/11", null)).getInt("status"));

        myAds.findViewById(R.id.myads_filter_container).performClick();
        row(dialog(MyAdsFilterPickerDialog.class), main.getString(R.string.show_only_published)).performClick();
        assertTrue(shows(myAds, "Bicicletta da corsa"));
        List<Fragment> opened = new ArrayList<>();
        // Records each fragment created under the active tab from now on, since the sell form
        // opens there; false leaves out fragments nested deeper.
        main.getActive().getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, Bundle state) {
                opened.add(f);
            }
        }, false);
        row(myAds, "Bicicletta da corsa").performLongClick();
        AdListRecyclerAdapter.actionMode.getMenu().performIdentifierAction(R.id.XTAd_item_menu_edit, 0);
        // the sell form, for that ad
        assertTrue(Backend.waitFor(() -> opened.stream().anyMatch(f -> f instanceof SellFragment)));
        SellFragment sell = (SellFragment) opened.stream().filter(f -> f instanceof SellFragment).findFirst().get();
        // The form received the edited ad's id, 2, under the "__adid" argument.
        assertEquals(2L, sell.requireArguments().getLong("__adid"));
        // loaded, with its attributes' schema: a resolution still under way would end in the next test
        assertTrue(Backend.waitFor(() -> Screens.field(sell, "oldDeliveryMethods") != null && !main.getLoadingDialog().isAdded()));
    }

    @Test
    public void favouritesListTheFavouriteProductsThenTheServices() {
        openProfile("mario", "password1");
        View favorites = open(R.id.profile_favorites, MyFavoriteAdListFragment.class);
        assertTrue(shows(favorites, "Vespa 125 d'epoca"));
        assertTrue(shows(favorites, "Smart TV 55 pollici 4K"));

        // The product/service switch belongs to the main activity, not the list page; its popup is
        // taken from the switch's content manager.
        main.findViewById(R.id.adtype_switch).performClick();
        PopupWindow popup = Screens.field(main.getAdTypeSwitchContentManager(), "mPopupWindow");
        popup.getContentView().findViewById(R.id.ad_switch_services_container).performClick();
        // One wait for both conditions, so a list that still shows products cannot pass.
        assertTrue(Backend.waitFor(() -> texts(favorites).contains("Riparazione schermo smartphone") && !texts(favorites).contains("Vespa")));
    }

    @Test
    public void bannedUserIsUnbannedWithALongPress() {
        openProfile("mario", "password1");
        View banned = open(R.id.profile_banned_list_button, BannedListFragment.class);
        assertTrue(shows(banned, "luigi"));
        row(banned, "luigi").performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.waitFor(() -> !texts(banned).contains("luigi")));
    }

    /**
     * mario buys the store's TV by hand; the store accepts and leaves feedback from its device, then mario
     * leaves his in the app, which closes the deal; the same app then on his profile.
     */
    private void marioClosesTheTvDealByHisFeedback() throws Exception {
        // The returned deal id ties the store's two actions below to this deal.
        long deal = DealsTest.marioOffers("HD");
        // The accepting action, type 4, goes first and the feedback action, type 7, second, both
        // sent straight to the backend as the store.
        Backend.asUser("negozio", "password2", "POST", "users/me/deals/actions", "type=4&rif_deal=" + deal);
        Backend.asUser("negozio", "password2", "POST", "users/me/deals/actions", "type=7&feedback_value=1&feedback_message=Pagamento+alla+consegna,+puntuale&rif_deal=" + deal);
        // A DealsTest instance drives mario's side in its own activity, which then becomes main so
        // the profile helpers act on the same app.
        DealsTest app = new DealsTest();
        app.leaveFeedback(app.dealsList("mario", "password1"), "Televisore come descritto");
        // The lists read next depend on the deal's status, so the test waits until it reads 5.
        assertTrue(Backend.waitFor(() -> DealsTest.statusIs("mario", "password1", deal, 5)));
        main = app.main;
        // Reopens the profile tab in that borrowed activity and waits for it to bind to mario.
        profileTab("mario");
    }

    /** The closed deals, the seed's and one that mario's feedback in the app closed after the store's. */
    @Test
    public void closedDealsListTheDealsOnBothSides() throws Exception {
        marioClosesTheTvDealByHisFeedback();
        View deals = open(R.id.profile_closeddeals, ClosedDealsListFragment.class);
        // mario bought the sofa and the TV and sold the records; the last feedback of each deal below its ad
        assertTrue(shows(deals, "Smart TV 55 pollici 4K|Buyer feedback"));
        assertTrue(shows(deals, "Divano tre posti|negozio ha lasciato un feedback positivo"));
        assertTrue(shows(deals, "Collezione di vinili anni 70|mario ha lasciato un feedback positivo"));
    }

    /** The feedback mario received, in the seed's deals and in one that his feedback in the app closed. */
    @Test
    public void feedbackReceivedListsTheCommentsOfTheOtherParties() throws Exception {
        marioClosesTheTvDealByHisFeedback();
        View feedback = open(R.id.profile_feedback_container, FeedbackListFragment.class);
        assertTrue(shows(feedback, "Pagamento alla consegna, puntuale"));
        assertTrue(shows(feedback, "Acquirente puntuale e cordiale, consigliato!"));
        assertTrue(shows(feedback, "Dischi in ottimo stato, come descritti."));
        // Feedback the user wrote for others is left out of the received list: neither of these
        // texts may appear.
        assertFalse(texts(feedback).contains("Divano perfetto"));
        assertFalse(texts(feedback).contains("Televisore come descritto"));
    }

    /** The view of a dialog the profile tab shows, once it is shown. */
    private View dialog(Class<? extends DialogFragment> type) {
        FragmentManager fm = main.getActive().getChildFragmentManager();
        // Waits for the fragment's view as well, since requireView throws until it exists.
        assertTrue(Backend.waitFor(() -> fm.getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null)));
        return fm.getFragments().stream().filter(type::isInstance).findFirst().get().requireView();
    }

    @Test
    public void storeDashboardShowsTheStatisticsOfTheStoresAdsAndDeals() {
        openProfile("negozio", "password2");
        View dashboard = open(R.id.profile_dashboard_button, DashboardFragment.class);
        // the most visited of its four ads first; one positive and one negative feedback
        assertTrue(shows(dashboard, "Most viewed ads|Smart TV 55 pollici 4K"));
        assertEquals("4", text(dashboard, R.id.dashboard_infoads_active));
        // Three of the four active ads being products gives 75, shown with a space before the
        // percent sign.
        assertEquals("75 %", text(dashboard, R.id.dashboard_infoads_products_percentage));
        assertEquals("1", text(dashboard, R.id.dashboard_feedbacks_negative));
        assertEquals("7", text(dashboard, R.id.dashboard_store_info_total_calls));
        // one point per day on which the store published an ad
        LineChart trend = dashboard.findViewById(R.id.trend_chart);
        // The chart receives its data later than the text counts, so it is awaited before its
        // entries are counted.
        assertTrue(Backend.waitFor(() -> trend.getData() != null));
        // Four entries in the first data set, one for each day with a published ad.
        assertEquals(4, trend.getData().getDataSetByIndex(0).getEntryCount());
    }

    /** My addresses from the profile: one added, an edit without its city refused, then edited and deleted. */
    @Test
    public void myAddressesAddsEditsAndDeletesAnAddress() throws Exception {
        openProfile("luigi", "password3");
        page(ProfileDetailFragment.class).findViewById(R.id.profile_my_addresses_button).performClick();
        // My addresses opens inside ProfileDetailFragment's own child manager, so the profile
        // fragment is fetched to reach it.
        ProfileDetailFragment profile = (ProfileDetailFragment) main.getActive().getChildFragmentManager().getFragments().stream()
                .filter(ProfileDetailFragment.class::isInstance).findFirst().get();
        MyAddressesFragment mine = Screens.shown(profile.getChildFragmentManager(), MyAddressesFragment.class);
        OfferFlowTest.addAddress(mine, "Luigi Verdi", "Via Appia 3");
        RecyclerView rows = mine.requireView().findViewById(R.id.my_addresses_recyclerview);
        assertTrue(Screens.listShows(rows, "Via Appia 3"));

        // A long press selects the row, which the toolbar's edit action then works on.
        rows.getChildAt(Screens.rowIndex(rows, "Via Appia 3")).performLongClick();
        mine.requireView().findViewById(R.id.my_addresses_toolbar_edit).performClick();
        FormAddressFragment form = OfferFlowTest.step(mine, FormAddressFragment.class);
        // Emptying the city makes send fail with a toast naming the city field, and the form stays
        // open for the retry below.
        OfferFlowTest.type(form.requireView(), R.id.new_address_city, "");
        form.requireView().findViewById(R.id.new_address_send).performClick();
        assertEquals(main.getString(R.string.cannot_be_empty, main.getString(R.string.address_city)), ShadowToast.getTextOfLatestToast());
        OfferFlowTest.type(form.requireView(), R.id.new_address_city, "Roma");
        OfferFlowTest.type(form.requireView(), R.id.new_address_line1, "Via Appia 30");
        form.requireView().findViewById(R.id.new_address_send).performClick();
        assertTrue(Screens.listShows(rows, "Via Appia 30"));
        // The new city is checked in the raw JSON the backend returns for the user's addresses.
        assertTrue(Backend.asUser("luigi", "password3", "GET", "users/me/addresses", null).contains("\"city\":\"Roma\""));

        rows.getChildAt(Screens.rowIndex(rows, "Via Appia 30")).performLongClick();
        mine.requireView().findViewById(R.id.my_addresses_toolbar_delete).performClick();
        // Deletion is checked on screen first and then in the backend, where no Via Appia address
        // may remain.
        assertTrue(Backend.waitFor(() -> Screens.rows(rows).isEmpty()));
        assertFalse(Backend.asUser("luigi", "password3", "GET", "users/me/addresses", null).contains("Via Appia"));
    }
}
