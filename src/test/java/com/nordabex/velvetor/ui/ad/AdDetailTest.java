/*
 * Robolectric tests that sign mario in, open an ad from the explore list and follow it to the
 * seller's profile, ad list, followers and following lists, checking each screen against the
 * backend's seeded data. The helpers openAd, openSeller and openFollowers each build on the one
 * before, and they store the running activity in the shared main field that the tests read
 * afterwards. Screens fill in from asynchronous network answers, so each check polls through
 * Backend.waitFor, and every test asserts the boolean it returns. Several tests change backend
 * data such as favourites, follows, bans and call counts, so the singletons are reset around every
 * test.
 */
package com.nordabex.velvetor.ui.ad;

import static com.nordabex.velvetor.Screens.exploreList;
import static com.nordabex.velvetor.Screens.find;
import static com.nordabex.velvetor.Screens.listShows;
import static com.nordabex.velvetor.Screens.rowIndex;
import static com.nordabex.velvetor.Screens.rows;
import static com.nordabex.velvetor.Screens.shown;
import static com.nordabex.velvetor.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.dynamic_link.DynamicLinkTest;
import com.nordabex.velvetor.model.FollowLink;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.share.SharedAdFragment;
import com.nordabex.velvetor.ui.explore.FollowingFragment;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.list.AdListFragment;
import com.nordabex.velvetor.ui.list.FollowerListRecyclerAdapter;
import com.nordabex.velvetor.ui.list.FollowersFragment;
import com.nordabex.velvetor.ui.picker.ReasonDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An ad opened from the explore list, and its seller's pages, against the backend stand-in:
 * mario (a private user) looks at the store negozio's Smart TV.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDetailTest {

    /**
     * Activity of the current test, set by openAd or by a test that signs in itself; openSeller
     * and the share and call checks read it after navigation.
     */
    private MainActivity main;

    /**
     * Running both before and after every test means each test starts from the seed counts it
     * asserts (two favourites, two followers, seven calls) whatever an earlier test changed.
     */
    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    /**
     * Signs in as mario, finds the explore row with the given title, taps the ad and returns the
     * AdDetailFragment shown in the active fragment's child manager.
     */
    private AdDetailFragment openAd(String title) {
        main = Screens.startSignedIn("mario", "password1");
        RecyclerView list = exploreList(main);
        // rowIndex and getChildAt only see attached child views, so the title must be on screen
        // before the row is looked up.
        assertTrue(listShows(list, title));
        View row = list.getChildAt(rowIndex(list, title));
        // a store's row shows its ads side by side; a private seller's row is the ad
        View ad = row.findViewById(R.id.store_list_recycler) == null ? row : adInStoreRow(row, title);
        ad.performClick();
        return shown(main.getActive().getChildFragmentManager(), AdDetailFragment.class);
    }

    /**
     * A store row holds a nested RecyclerView of ads; the ad is picked among that list's children
     * by title.
     */
    private static View adInStoreRow(View row, String title) {
        RecyclerView ads = row.findViewById(R.id.store_list_recycler);
        return ads.getChildAt(rowIndex(ads, title));
    }

    /**
     * requireView throws if the fragment has no view yet, so callers wait for the fragment to be
     * shown first.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void adDetailShowsTheAdFromTheBackend() {
        AdDetailFragment detail = openAd("Smart TV");
        // The ad arrives asynchronously, so the title is awaited; the price is checked right after
        // without waiting.
        assertTrue(Backend.waitFor(() -> text(detail, R.id.XTAd_title).equals("Smart TV 55 pollici 4K")));
        assertTrue(text(detail, R.id.XTAd_price).contains("499"));
        // a store's name comes with the store, after the ad
        assertTrue(Backend.waitFor(() -> text(detail, R.id.XTAd_seller_name).contains("Negozio Demo")));
        assertTrue(Backend.waitFor(() -> text(detail, R.id.delivery_methods_text).length() > 0));
        // The count of two pictures is the same count the gallery adapter is asserted to hold
        // below.
        assertTrue(Backend.waitFor(() -> text(detail, R.id.XTAd_image_count).contains("2")));

        // a tap on the picture opens the gallery with both pictures
        androidx.viewpager2.widget.ViewPager2 pager = detail.requireView().findViewById(R.id.XTAd_images);
        // Measuring and laying the pager out at 1080x800 gives it a size, so a ViewPager2 creates
        // its first page and find can reach an ImageView to click.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 800);
        find(pager, android.widget.ImageView.class).performClick();
        ImageDetailGallery gallery = shown(detail.getChildFragmentManager(), ImageDetailGallery.class);
        RecyclerView pictures = gallery.requireView().findViewById(R.id.ad_detail_gallery_recyclerview);
        assertEquals(2, pictures.getAdapter().getItemCount());
        // Closes the gallery before the translation is requested on the detail screen.
        gallery.dismiss();

        detail.requireView().findViewById(R.id.XTAd_see_translation).performClick();
        // The translated description is polled until it begins with the prefix the test expects.
        assertTrue(Backend.waitFor(() -> text(detail, R.id.XTAd_translate_description).startsWith("[en] Nuova")));
    }

    @Test
    public void anAdRemovedSinceItWasListedShowsTheNotAvailableDialog() throws Exception {
        main = Screens.startSignedIn("mario", "password1");
        RecyclerView list = exploreList(main);
        assertTrue(listShows(list, "Vespa"));
        // Closes ad 9 as luigi directly on the backend after the explore list has loaded, so the
        // row already on screen is not refreshed and the tap reaches an ad the backend has closed.
        Backend.asUser("luigi", "password3", "PUT", "ads/9/close", null);
        list.getChildAt(rowIndex(list, "Vespa")).performClick();
        // The null check comes first because the dialog only appears once the backend has
        // answered.
        assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.ad_not_available_title))));
    }

    /**
     * Asks the backend, through the signed-in Client, how many product ads mario has favourited.
     * The AtomicReference carries the answer out of the callback: null means no answer yet, and -1
     * marks a failure, so the wait ends and the count assertion fails instead of the wait timing
     * out.
     */
    private static int favoriteCount() {
        AtomicReference<Integer> count = new AtomicReference<>();
        Client.getInstance().getMyAdPreferences(null, com.nordabex.velvetor.AdType.PRODUCT, new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(ListResponse<XTAd> result) {
                count.set(result.getItems().size());
            }

            @Override
            public void onFailure(NetworkError err) {
                count.set(-1);
            }
        });
        assertTrue(Backend.waitFor(() -> count.get() != null));
        return count.get();
    }

    /**
     * Seed: two favourite products, the TV among them. Unfavouriting leaves 1 product and
     * favouriting again restores 2; the service favourite is never counted because favoriteCount
     * asks only for AdType.PRODUCT.
     */
    @Test
    public void favoriteAndUnfavoriteChangeTheBackendAndTheHeart() {
        AdDetailFragment detail = openAd("Smart TV");
        assertTrue(Backend.waitFor(() -> detail.getAd() != null));
        // mario has had the TV among his favourites since the seed (two products, one service)
        View heart = detail.requireView().findViewById(R.id.XTAd_favorite);
        assertTrue(detail.getAd().isMyFavorite());
        heart.performClick();
        assertTrue(Backend.waitFor(() -> !detail.getAd().isMyFavorite()));
        // After unfavouriting, the heart shows the plain ic_favorite drawable; after favouriting
        // again, the highlighted one.
        assertEquals(R.drawable.ic_favorite, shadowOf(((android.widget.ImageView) heart).getDrawable()).getCreatedFromResId());
        assertEquals(1, favoriteCount());

        heart.performClick();
        assertTrue(Backend.waitFor(() -> detail.getAd().isMyFavorite()));
        assertEquals(R.drawable.ic_favorite_highligthed, shadowOf(((android.widget.ImageView) heart).getDrawable()).getCreatedFromResId());
        assertEquals(2, favoriteCount());
    }

    @Test
    public void theShareLinkCarriesTheAd() {
        AdDetailFragment detail = openAd("Smart TV");
        assertTrue(Backend.waitFor(() -> detail.getAd() != null));
        detail.requireView().findViewById(R.id.share_button).performClick();
        assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // adID=5 is the Smart TV's id inside the shared text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("adID=5"));

        // The link tapped, Play services' link activity hands its deep link to the open app (singleTask).
        String deepLink = Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT)).getQueryParameter("link");
        // callActivityOnNewIntent delivers the link to the running MainActivity, as happens when a
        // singleTask activity is already open.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, DynamicLinkTest.linkIntent(deepLink));
        SharedAdFragment shared = shown(main.getActive().getChildFragmentManager(), SharedAdFragment.class);
        // isAdded is checked before requireView, which would throw while the fragment is not yet
        // attached.
        assertTrue(Backend.waitFor(() -> shared.isAdded() && texts(shared.requireView()).contains("Smart TV 55 pollici 4K")));
    }

    @Test
    public void reportNeedsAReasonAndThenReachesTheBackend() {
        AdDetailFragment detail = openAd("Smart TV");
        assertTrue(Backend.waitFor(() -> detail.getAd() != null));
        detail.requireView().findViewById(R.id.XTAd_report).performClick();
        ReportAdDialogFragment report = shown(detail.getChildFragmentManager(), ReportAdDialogFragment.class);
        // the first reason comes chosen; a comment under 20 characters is refused
        assertTrue(Backend.waitFor(() -> text(report, R.id.report_reason).length() > 0));
        TextView comment = report.requireView().findViewById(R.id.report_comment);
        comment.setText("Rotto");
        report.requireView().findViewById(R.id.report_send).performClick();
        assertEquals(main.getString(R.string.leaveComment), ShadowToast.getTextOfLatestToast());

        // Opens the reason picker in the report dialog's child manager and picks "Annuncio falso";
        // the new comment is 33 characters, so send passes the length rule.
        report.requireView().findViewById(R.id.report_reason_container).performClick();
        ReasonDialog reasons = shown(report.getChildFragmentManager(), ReasonDialog.class);
        RecyclerView rows = find(reasons.requireView(), RecyclerView.class);
        assertTrue(listShows(rows, "Annuncio falso"));
        rows.getChildAt(rowIndex(rows, "Annuncio falso")).performClick();
        comment.setText("Lo schermo non si accende affatto");
        report.requireView().findViewById(R.id.report_send).performClick();
        assertTrue(Backend.waitFor(() -> main.getString(R.string.send_report_successfully).equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Opens the Smart TV, taps its seller and returns the profile once its private mUser field,
     * read through Screens.field, is set, so later checks see loaded data.
     */
    private UserDetailFragment openSeller() {
        AdDetailFragment detail = openAd("Smart TV");
        assertTrue(Backend.waitFor(() -> detail.getAd() != null));
        detail.requireView().findViewById(R.id.XTAd_seller).performClick();
        UserDetailFragment seller = shown(main.getActive().getChildFragmentManager(), UserDetailFragment.class);
        assertTrue(Backend.waitFor(() -> Screens.field(seller, "mUser") != null));
        return seller;
    }

    /**
     * The follow button toggles: 2 seeded followers, 1 after mario unfollows, 2 again after he
     * follows.
     */
    @Test
    public void sellerDetailCountsFollowUnfollowBanUnbanAndCalls() {
        UserDetailFragment seller = openSeller();
        // followed by mario and luigi in the seed: mario unfollows, then follows again
        assertTrue(Backend.waitFor(() -> text(seller, R.id.profile_follower_count).contains("2")));
        seller.requireView().findViewById(R.id.profile_header_button_follow).performClick();
        assertTrue(Backend.waitFor(() -> text(seller, R.id.profile_follower_count).contains("1")));
        seller.requireView().findViewById(R.id.profile_header_button_follow).performClick();
        assertTrue(Backend.waitFor(() -> text(seller, R.id.profile_follower_count).contains("2")));

        // the store's website opens as it is written, already with its https scheme
        assertTrue(Backend.waitFor(() -> text(seller, R.id.profile_site).contains("negozio.example.com")));
        seller.requireView().findViewById(R.id.profile_site).performClick();
        // The started activity's data equals the site text unchanged, because it already carries
        // its https scheme.
        assertEquals(Uri.parse("https://negozio.example.com"), shadowOf(main).getNextStartedActivity().getData());

        // The ban label is saved so the test can check that banning changes it and unbanning
        // restores it.
        String ban = text(seller, R.id.profile_header_button_ban_textview);
        seller.requireView().findViewById(R.id.profile_header_button_ban).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        // Banning goes through a confirmation dialog; the positive button confirms it, and the
        // wait also checks mUser.isBanned.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.waitFor(() -> !text(seller, R.id.profile_header_button_ban_textview).equals(ban)
                && ((com.nordabex.velvetor.model.User) Screens.field(seller, "mUser")).isBanned()));
        // The unban click is asserted to restore the label without any dialog being confirmed.
        seller.requireView().findViewById(R.id.profile_header_button_ban).performClick();
        assertTrue(Backend.waitFor(() -> text(seller, R.id.profile_header_button_ban_textview).equals(ban)));

        // a call placed from the store's number counts once the line goes off hook (7 before)
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        assertTrue(Backend.waitFor(() -> text(seller, R.id.profile_phone).contains("011")));
        seller.requireView().findViewById(R.id.profile_phone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
        // Going off hook is what records the call, so ingoing_calls on store 1 must rise from 7 to
        // 8.
        shadowOf(main.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(Backend.waitFor(() -> {
            try {
                // JSON and request exceptions are rethrown as AssertionError because the polled
                // lambda cannot throw checked exceptions.
                return new JSONObject(Backend.asUser("negozio", "password2", "GET", "stores/1", null)).getInt("ingoing_calls") == 8;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void theSellersAdsList() {
        UserDetailFragment seller = openSeller();
        // the store's count of its published ads, then the ads
        assertTrue(Backend.waitFor(() -> text(seller, R.id.profile_header_button_ads).startsWith("4\n")));
        // The click waits until the ads button is visible on screen.
        assertTrue(Backend.waitFor(() -> seller.requireView().findViewById(R.id.profile_header_button_ads).isShown()));
        seller.requireView().findViewById(R.id.profile_header_button_ads).performClick();
        AdListFragment ads = shown(main.getActive().getChildFragmentManager(), AdListFragment.class);
        RecyclerView list = find(ads.requireView(), VelvetorLoadingRecyclerView.class).getRecyclerView();
        assertTrue(listShows(list, "Divano"));
        assertTrue(listShows(list, "Giacca"));
        // rows gathers the visible rows' texts; none may mention the iPhone.
        assertFalse(rows(list).toString().contains("iPhone"));
    }

    /** The seller's followers list, once it shows luigi. */
    private FollowersFragment openFollowers() {
        openSeller().requireView().findViewById(R.id.profile_follower_container).performClick();
        FollowersFragment followers = shown(main.getActive().getChildFragmentManager(), FollowersFragment.class);
        assertTrue(listShows(followerList(followers), "luigi"));
        return followers;
    }

    /**
     * The followers screen's list is the inner RecyclerView of the VelvetorLoadingRecyclerView
     * with id notification_recycler.
     */
    private static RecyclerView followerList(FollowersFragment followers) {
        return ((VelvetorLoadingRecyclerView) followers.requireView().findViewById(R.id.notification_recycler)).getRecyclerView();
    }

    @Test
    public void followersListWithTheMenuFollowAction() {
        FollowersFragment followers = openFollowers();
        RecyclerView list = followerList(followers);
        list.getChildAt(rowIndex(list, "luigi")).findViewById(R.id.follower_item_menu).performClick();
        // The follow menu opens in the followers fragment's parent manager, not its child manager.
        com.nordabex.velvetor.ui.picker.FollowMenuDialog menu = shown(followers.getParentFragmentManager(), com.nordabex.velvetor.ui.picker.FollowMenuDialog.class);
        menu.requireView().findViewById(R.id.store_button_follow_container).performClick();
        // The toast naming luigi confirms the follow request was answered.
        assertTrue(Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("luigi")));
    }

    @Test
    public void followersPopupFollowAnsweredAfterLeavingTheListStillToasts() {
        FollowersFragment followers = openFollowers();
        RecyclerView list = followerList(followers);
        // Takes luigi's FollowLink from the adapter at his row's position so the popup handler can
        // be called directly.
        FollowLink luigi = ((FollowerListRecyclerAdapter) list.getAdapter()).getItem(rowIndex(list, "luigi"));
        // RoboMenuItem carries only the follow item id, standing in for a tap in the popup menu.
        followers.onClickPopup(new RoboMenuItem(R.id.follower_menu_follow), luigi);
        // Going back and flushing pending transactions removes the followers list before the
        // follow answer can arrive; the toast must still appear.
        main.onBackPressed();
        main.getActive().getChildFragmentManager().executePendingTransactions();
        assertTrue(Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("luigi")));
    }

    @Test
    public void followingListOfAPrivateSeller() {
        AdDetailFragment detail = openAd("Vespa");
        assertTrue(Backend.waitFor(() -> detail.getAd() != null));
        detail.requireView().findViewById(R.id.XTAd_seller).performClick();
        UserDetailFragment seller = shown(main.getActive().getChildFragmentManager(), UserDetailFragment.class);
        assertTrue(Backend.waitFor(() -> Screens.field(seller, "mUser") != null));
        seller.requireView().findViewById(R.id.profile_following_container).performClick();
        FollowingFragment following = shown(main.getActive().getChildFragmentManager(), FollowingFragment.class);
        RecyclerView list = ((VelvetorLoadingRecyclerView) following.requireView().findViewById(R.id.explore_following_recycler)).getRecyclerView();
        assertTrue(listShows(list, "Negozio Demo"));
    }
}
