/*
 * The tests drive SellActivity's SellFragment through its own pickers and dialogs. They use
 * Backend.asUser both to set up server data and to read back what was saved. openSell fills the
 * fields main, activity and sell that most helpers use. Other tests reach a SellFragment inside
 * the profile tab through myAds, or through the SellActivity that a clone starts. Robolectric does
 * not run the UploadService intents the sell screen starts, so runUploads builds and runs each
 * one. Location steps register a Geocoder answer on the form's place before the form asks for it.
 * waitFor with a condition that never holds serves as a plain pause for the main looper and the
 * server's answers.
 */
package com.nordabex.velvetor.ui.sell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.UploadService;
import com.nordabex.velvetor.ui.purchase.RenewAdDialogFragment;
import com.nordabex.velvetor.tags.VelvetorNachoTextView;
import com.nordabex.velvetor.location.GPSBroadcastReceiver;
import com.nordabex.velvetor.location.LocationMapDialogCopy;
import com.nordabex.velvetor.location.LocationModeDialog;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.InfoLocationDialogFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.home.ExploreFragment;
import com.nordabex.velvetor.ui.home.FakeGoogleMap;
import com.nordabex.velvetor.ui.home.MapManager;
import com.nordabex.velvetor.ui.list.AdListRecyclerAdapter;
import com.nordabex.velvetor.ui.profile.MyAdsFilterPickerDialog;
import com.nordabex.velvetor.ui.profile.MyAdsListFragment;
import com.nordabex.velvetor.ui.profile.ProfileDetailFragment;
import com.nordabex.velvetor.ui.profile.ProfileFragment;
import com.nordabex.velvetor.ui.view.AutocompleteLocation;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.utils.VelvetorCurrencyEditText;
import com.nordabex.velvetor.utils.XTLocationTextView;
import com.nordabex.velvetor.ui.picker.PickerDialog;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Selling from MainActivity's sell tab against the backend stand-in: an ad published with its
 * pictures, tags, delivery method, location and attributes; edited, cloned and closed; the
 * discount wizard; credits spent on slots, renewals and the showcase; a store's ad with a recorded video.
 */
@RunWith(RobolectricTestRunner.class)
public class SellTest {

    @Before
    @After
    public void resetSingletons() {
        // The filter is static, so without this reset the search text would carry over from one
        // test into the next.
        ExploreFragment.mFilterData = null;   // the searched text
        Backend.resetSingletons();
    }

    private MainActivity main;
    private SellActivity activity;
    private SellFragment sell;

    /** MainActivity's sell tab: SellActivity started for a result, with its SellFragment. */
    private void openSell(String username, String password) {
        TestMediaStore.install();
        main = Screens.startSignedIn(username, password);
        main.findViewById(R.id.navigation_sell).performClick();
        // The sell tab starts SellActivity for a result. Robolectric does not launch it, so the
        // test builds it from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(SellActivity.class, intent).setup().get();
        sell = (SellFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The condition never holds, so waitFor runs until its timeout of 300. This gives the new
        // screen's first requests time to settle.
        Backend.waitFor(() -> false, 300);
    }

    /** Picks the row showing text in the picker dialog the sell screen opened. */
    private void pick(String text) {
        // Pickers opened by the sell screen live in its child fragment manager. The row is checked
        // as shown before it is tapped.
        PickerDialog<?> picker = Screens.shown(sell.getChildFragmentManager(), PickerDialog.class);
        RecyclerView list = picker.requireView().findViewById(R.id.recyclerView);
        assertTrue(Screens.listShows(list, text));
        list.getChildAt(Screens.rowIndex(list, text)).performClick();
        Backend.waitFor(() -> false, 200);
    }

    private void type(int id, String text) {
        ((EditText) sell.requireView().findViewById(id)).setText(text);
    }

    /** Two PNG files picked at once in the library (Matisse hands them back together). */
    private void pickTwoPictures() throws IOException {
        // The permissions are granted up front, so the picture menu can go straight to the
        // library.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        RecyclerView images = sell.requireView().findViewById(R.id.sell_images_recycler);
        Screens.rows(images);
        images.getChildAt(0).findViewById(R.id.sell_image_add).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // In this menu the negative button is the choice that starts the library picker for a
        // result, which the next lines take.
        menu.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Backend.waitFor(() -> false, 100);
        Intent library = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        // Both pictures travel in one ClipData: the first item comes from newRawUri with an empty
        // label, the second is added to it.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(png("one", 0xffcc3333)));
        clip.addItem(new ClipData.Item(Uri.fromFile(png("two", 0xff3333cc))));
        picked.setClipData(clip);
        // The result is delivered against the library intent, so it reaches the activity's result
        // handling the way the picker's answer would.
        shadowOf(activity).receiveResult(library, Activity.RESULT_OK, picked);
    }

    private File png(String name, int colour) throws IOException {
        File file = new File(activity.getCacheDir(), name + ".png");
        // A 16 by 16 bitmap filled with one colour is written as PNG. For PNG the quality argument
        // of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private AutocompleteLocation place() {
        // Reads the private mLocation field of the sell screen through Screens.field and returns
        // its autocomplete, whose Geocoder and location the tests set and check.
        return Screens.<XTLocationTextView>field(sell, "mLocation").getAutocompleteLocation();
    }

    private static Address milano() {
        return address(45.4642, 9.19, "Milano", "Piazza del Duomo, Milano");
    }

    private static Address address(double latitude, double longitude, String city, String line) {
        // An Italian-locale Address with a position, a city and one address line, which is what
        // the Geocoder shadows return.
        Address address = new Address(Locale.ITALY);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(city);
        address.setAddressLine(0, line);
        return address;
    }

    /** Runs the upload requests the sell screen started, as the system would run the service. */
    private void runUploads() {
        Intent started;
        // getNextStartedService removes each intent it returns, so the loop empties the queue.
        // Only UploadService intents are run, each once, with flags 0 and start id 1. Services
        // started while one runs are picked up on a later pass.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (UploadService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void anAdWithPicturesTagsDeliveryLocationAndAttributesIsPublished() throws Exception {
        openSell("mario", "password1");
        // where the device is, as the app sends it on a location fix
        Backend.asUser("mario", "password1", "PUT", "users/1", "lat=45.4642&lng=9.19");
        pickTwoPictures();
        type(R.id.sell_title, "Fiat Panda 1.2 del 2015, tagliandata");
        type(R.id.sell_description, "Sempre in garage, gomme nuove, unico proprietario");
        sell.requireView().findViewById(R.id.sell_category_container).performClick();
        pick("Auto e moto");
        assertTrue(Backend.waitFor(() -> !activity.getLoadingDialog().isAdded()));
        sell.requireView().findViewById(R.id.sell_condition_main_container).performClick();
        pick("Used");
        VelvetorNachoTextView tags = sell.requireView().findViewById(R.id.nacho_text_view);
        // Tags are set as a list in one call, not typed one by one.
        tags.setText(Arrays.asList("panda", "tagliandata"));

        // the category's attributes form: year and km typed, then back to the sell screen
        sell.attributesContainer.performClick();
        // The attributes form is a JessUiFragment nested inside the JessFragmentKotlin that the
        // row adds to the activity's manager.
        com.velvetor.jessui.JessUiFragment form = Screens.shown(Screens.shown(activity.getSupportFragmentManager(),
                com.nordabex.velvetor.jess.JessFragmentKotlin.class).getChildFragmentManager(), com.velvetor.jessui.JessUiFragment.class);
        assertTrue(Backend.waitFor(() -> attribute(form, "year") != null));
        attributeType(form, "year", "2015");
        attributeType(form, "km", "90000");
        // Back closes the form, and the wait lasts until the SellFragment is again the activity's
        // only fragment.
        activity.onBackPressed();
        assertTrue(Backend.waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 1));

        deliveryMethods("Corriere");  // besides the default Consegna a mano
        yourLocation();  // the device's position

        sell.requireView().findViewById(R.id.sell_public).performClick();
        // The first run sends the ad and its first picture. The toast then says the other pictures
        // are still to come, and the second run uploads them.
        runUploads();
        assertTrue(Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.ad_created_wait_other_images))));
        runUploads();

        // seen by others near Milano, with its second picture, tags, attributes and delivery methods
        JSONObject found = new JSONObject(Backend.asUser("luigi", "password3", "GET", "ads/search?lat=45.46&lng=9.19&text=Panda", null))
                .getJSONArray("items").getJSONObject(0).getJSONArray("ads").getJSONObject(0);
        assertEquals("Fiat Panda 1.2 del 2015, tagliandata", found.getString("name"));
        assertEquals(2, found.getInt("position_type"));  // moves with the seller: the device's position
        String tagValues = values(found.getJSONArray("tags"), "value");  // in no fixed order
        assertTrue(tagValues, tagValues.equals("[\"panda\",\"tagliandata\"]") || tagValues.equals("[\"tagliandata\",\"panda\"]"));
        long id = found.getLong("id");
        // The pictures arrive separately from the ad, so their list is polled until it holds an
        // entry with an id.
        assertTrue(Backend.waitFor(() -> found(id, "images").contains("\"id\"")));
        // With (?s) the pattern spans line breaks, so it matches only when the HD code appears
        // before the SH code in the answer, meaning both methods were stored.
        assertTrue(Backend.waitFor(() -> found(id, "delivery-methods?expand=delivery_method")
                .matches("(?s).*\"code\":\"HD\".*\"code\":\"SH\".*")));
        // The year and km typed as text in the form are stored as numbers in the ad's attributes
        // JSON.
        assertEquals("{\"year\":2015,\"km\":90000}", found.getString("attributes"));

        // the seller's my ads lists it
        myAds("Fiat Panda 1.2 del 2015");

        // and others' explore list, searched for
        MainActivity other = Screens.startSignedIn("luigi", "password3");
        RecyclerView explore = Screens.exploreList(other);
        EditText search = Screens.find(((ExploreFragment) other.getActive()).getFilterTextSearch(), EditText.class);
        search.setText("Panda");
        // The search runs only when the keyboard's search action is sent, not while the text is
        // being typed.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Screens.listShows(explore, "Fiat Panda 1.2 del 2015"));
    }

    @Test
    public void aShortTitleIsRefusedAndTheDraftIsKeptForNextTime() throws Exception {
        openSell("mario", "password1");
        pickTwoPictures();
        type(R.id.sell_title, "Bicicletta");
        type(R.id.sell_description, "Telaio in carbonio, cambio a undici velocità, come nuova");
        sell.requireView().findViewById(R.id.sell_public).performClick();
        // The refusal is a toast shown at once, before any request is made.
        assertEquals(activity.getString(R.string.insert_title), ShadowToast.getTextOfLatestToast());

        // leaving asks, and the draft is saved
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A pause with a timeout of 100 so the draft can be written before the screen is built
        // again.
        Backend.waitFor(() -> false, 100);

        // A fresh SellActivity, built from a plain intent, reopens with the saved title and both
        // pictures.
        activity = Robolectric.buildActivity(SellActivity.class, new Intent(main, SellActivity.class)).setup().get();
        sell = (SellFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Bicicletta", ((EditText) sell.requireView().findViewById(R.id.sell_title)).getText().toString());
        assertEquals(2, Screens.<SellImageGalleryAdapter>field(sell, "mGalleryAdapter").getItems().size());
    }

    /** Typed one character at a time, the title takes no leading or double space and no emoji, and stops at 50. */
    @Test
    public void theTitleDropsEmojiAndDoubleSpacesAndStopsAtItsLength() {
        // Each code point is appended on its own, so every change goes through the title's text
        // handling as typing would.
        openSell("mario", "password1");
        EditText title = sell.requireView().findViewById(R.id.sell_title);
        " bici  da corsa \uD83D\uDEB2 rossa".codePoints().forEach(c -> title.getText().append(new String(Character.toChars(c))));
        // Trace of the input above: the leading space is dropped, the double space between the
        // first two words becomes one, and the emoji is dropped, which makes the space after it a
        // second space that is dropped too. The first letter ends up capitalised, giving the
        // 19-character result shown.
        assertEquals("Bici da corsa rossa", title.getText().toString());
        // The 19 characters plus 40 more make 59, and the title keeps only 50 of them, that is 31
        // of the added letters.
        for (int i = 0; i < 40; i++) title.getText().append("a");
        assertEquals(50, title.getText().length());
    }

    @Test
    public void renewingAnAdSpendsCreditsAndIsRefusedWithTooFew() throws Exception {
        main = Screens.startSignedIn("luigi", "password3");  // 1 credit; Renew costs 1
        // The dialog is shown directly on MainActivity with the ad read from the server, without
        // going through the ad's page.
        RenewAdDialogFragment.newInstance(luigisAd(9)).show(main.getSupportFragmentManager(), "renew");
        RenewAdDialogFragment renew = Screens.shown(main.getSupportFragmentManager(), RenewAdDialogFragment.class);
        // Waits until the dialog's text contains the cost of 1, that is until its prices have
        // loaded.
        assertTrue(Backend.waitFor(() -> Screens.texts(renew.requireView()).contains(" 1")));
        renew.requireView().findViewById(R.id.renew_send).performClick();
        assertTrue(Backend.waitFor(() -> main.getString(R.string.renew_ad_successfully).equals(ShadowToast.getTextOfLatestToast())));
        // luigi's single credit paid for the renewal, which leaves 0.
        assertEquals(0, balance("luigi"));

        RenewAdDialogFragment.newInstance(luigisAd(10)).show(main.getSupportFragmentManager(), "renew");
        Screens.shown(main.getSupportFragmentManager(), RenewAdDialogFragment.class);
        // Fixed pause with a timeout of 300 so the second dialog loads its prices before the tap.
        // The view is then looked up again to make sure the tap goes to the current dialog.
        Backend.waitFor(() -> false, 300);
        Screens.shown(main.getSupportFragmentManager(), RenewAdDialogFragment.class).requireView().findViewById(R.id.renew_send).performClick();
        assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        // With 0 credits, the alert's message view shows the insufficient-credits text.
        assertEquals(main.getString(R.string.insufficient_credits_message),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theDiscountWizardSetsAFullPriceOrAPercentage() throws Exception {
        openSell("mario", "password1");
        Screens.<VelvetorCurrencyEditText>field(sell, "mPrice").setValue(8000);  // 80.00
        android.widget.TextView shown = sell.requireView().findViewById(R.id.sell_premium_full_price_result);

        DialogFragment fullPrice = wizard(R.id.full_price_button, DiscountWizardFullPriceDialog.class);
        ((VelvetorCurrencyEditText) fullPrice.requireView().findViewById(R.id.full_price)).setValue(12000);
        fullPrice.requireView().findViewById(R.id.button_add).performClick();
        Backend.waitFor(() -> false, 100);
        // Typing 12000 in the full-price dialog shows a full price of 120 under the 80.00 price.
        assertTrue(shown.getText().toString(), shown.getText().toString().contains("120"));
        XTAd ad = builtAd();
        // The built ad carries 120.0 as its full price and no discount percentage.
        assertEquals(120.0, ad.getRawFullPrice(), 0.001);
        assertEquals(0, ad.discountPercentage);

        // a percentage replaces the full price
        DialogFragment percentage = wizard(R.id.percentage_button, DiscountWizardPercentageDialog.class);
        ((EditText) percentage.requireView().findViewById(R.id.percentage)).setText("20");
        percentage.requireView().findViewById(R.id.button_add).performClick();
        Backend.waitFor(() -> false, 100);
        // A 20 percent discount is shown as the discounted_by text followed by 20%.
        assertEquals(activity.getString(R.string.discounted_by) + " 20%", shown.getText().toString());
        ad = builtAd();
        assertEquals(20, ad.discountPercentage);
        // Setting a percentage clears the full price entered before, so the ad holds one or the
        // other, never both.
        assertEquals(null, ad.getRawFullPrice());

        // the wizard restored from its saved state with the full price dialog open: the wizard and its dialog, whose callbacks are gone, close
        DiscountWizardDialog wizard = (DiscountWizardDialog) wizard(R.id.full_price_button, DiscountWizardFullPriceDialog.class).requireParentFragment();
        // The wizard's state is saved while its full-price dialog is open and then applied to a
        // new instance. The original wizard is dismissed first, so only the restored one is shown.
        DiscountWizardDialog restored = new DiscountWizardDialog();
        restored.setInitialSavedState(sell.getChildFragmentManager().saveFragmentInstanceState(wizard));
        wizard.dismiss();
        restored.show(sell.getChildFragmentManager(), DiscountWizardDialog.class.getName());
        // Runs the show transaction now, so isAdded is read after the restored wizard has been
        // created and has closed itself.
        sell.getChildFragmentManager().executePendingTransactions();
        assertFalse(restored.isAdded());

        // the same for the percentage dialog re-created from its saved state in the wizard
        DiscountWizardPercentageDialog open = wizard(R.id.percentage_button, DiscountWizardPercentageDialog.class);
        FragmentManager wizardChildren = open.getParentFragmentManager();
        DiscountWizardPercentageDialog again = new DiscountWizardPercentageDialog();
        // Arguments are not part of a fragment's saved state, so they are copied over for the new
        // dialog to be a faithful re-creation.
        again.setArguments(open.getArguments());
        again.setInitialSavedState(wizardChildren.saveFragmentInstanceState(open));
        open.dismiss();
        again.show(wizardChildren, DiscountWizardPercentageDialog.class.getName());
        wizardChildren.executePendingTransactions();
        assertFalse(again.isAdded());
    }

    /** Opens the sell screen's discount wizard and the dialog its button opens. */
    private <T extends DialogFragment> T wizard(int button, Class<T> dialog) {
        // Tapping the full-price row opens the wizard in the sell fragment's children. The
        // requested dialog then opens in the wizard's own children.
        sell.requireView().findViewById(R.id.sell_premium_full_price_container).performClick();
        DiscountWizardDialog wizard = Screens.shown(sell.getChildFragmentManager(), DiscountWizardDialog.class);
        wizard.requireView().findViewById(button).performClick();
        return Screens.shown(wizard.getChildFragmentManager(), dialog);
    }

    /** The ad the sell screen would send. */
    private XTAd builtAd() throws Exception {
        // buildAd is private. Calling it through reflection yields the ad the screen would send,
        // without sending anything.
        java.lang.reflect.Method build = SellFragment.class.getDeclaredMethod("buildAd");
        build.setAccessible(true);
        return (XTAd) build.invoke(sell);
    }

    @Test
    public void anExpiredAdIsRenewedFromMyAds() throws Exception {
        // The literal %20 stands in for the space of the date-time, so the value can go straight
        // into the form body. The time is 2 times 86,400,000 milliseconds ago, that is two days.
        String twoDaysAgo = new java.text.SimpleDateFormat("yyyy-MM-dd'%20'HH:mm:ss", Locale.ROOT).format(new java.util.Date(System.currentTimeMillis() - 2 * 86400000L));
        main = Screens.startSignedIn("mario", "password1");  // 5 credits
        Backend.asUser("mario", "password1", "PUT", "ads/11", "date_expiry=" + twoDaysAgo);  // the lamp, renewable for 30 days
        FragmentManager profile = myAds("Bicicletta da corsa");
        View myAds = Screens.shown(profile, MyAdsListFragment.class).requireView();
        // The filter picker opens in the profile's manager. Choosing the renewable-expired option
        // shows the expired lamp ad.
        myAds.findViewById(R.id.myads_filter_container).performClick();
        RecyclerView filters = Screens.shown(profile, MyAdsFilterPickerDialog.class).requireView().findViewById(R.id.recyclerView);
        assertTrue(Screens.listShows(filters, main.getString(R.string.show_only_renewable_expired)));
        filters.getChildAt(Screens.rowIndex(filters, main.getString(R.string.show_only_renewable_expired))).performClick();
        assertTrue(Backend.waitFor(() -> Screens.texts(myAds).contains("Lampada da scrivania")));
        row(myAds, "Lampada da scrivania").performClick();

        AdDetailFragment detail = Screens.shown(profile, AdDetailFragment.class);
        // The ad's page has loaded once its description text appears.
        assertTrue(Backend.waitFor(() -> detail.getView() != null && Screens.texts(detail.requireView()).contains("Braccio snodabile")));
        assertTrue(detail.requireView().findViewById(R.id.XTAd_renew).isEnabled());  // expired two days ago: renewable
        detail.requireView().findViewById(R.id.XTAd_renew).performClick();
        RenewAdDialogFragment renew = Screens.shown(detail.getChildFragmentManager(), RenewAdDialogFragment.class);
        Backend.waitFor(() -> false, 300);
        renew.requireView().findViewById(R.id.renew_send).performClick();
        assertTrue(Backend.waitFor(() -> main.getString(R.string.renew_ad_successfully).equals(ShadowToast.getTextOfLatestToast())));
        // Renewing cost 1 of mario's 5 credits, leaving 4.
        assertEquals(4, balance("mario"));
        // With the %20 turned back into a space, both sides use the yyyy-MM-dd HH:mm:ss form, so a
        // string comparison orders them the same as the times they stand for.
        assertTrue(new JSONObject(Backend.asUser("mario", "password1", "GET", "users/me/ads/11", null)).getString("date_expiry").compareTo(twoDaysAgo.replace("%20", " ")) > 0);
    }

    // ---- credits spent on a slot and on the showcase ----

    @Test
    public void buyingASlotSpendsCreditsAndIsRefusedWithTooFew() throws Exception {
        openSell("luigi", "password3");  // 1 credit, 2 of the 6 free slots used; a slot costs 2
        // Four more ads bring luigi from 2 to all 6 free slots, so the next ad needs a paid slot.
        for (int i = 0; i < 4; i++) publishLike(9);
        fillAd("Macchina da caffè espresso in acciaio");
        publishBuyingASlot();
        // One credit is less than the slot's cost of 2, so publishing is refused with the
        // insufficient-credits alert.
        assertTrue(Backend.waitFor(() -> dialogSays(R.string.insufficient_credits_message)));
        // The refusal added no ad: the count is still 6.
        assertEquals(6, luigisPublishedAds());

        // Redeeming VETRINA5 adds 5 credits to the 1, giving 6.
        Backend.asUser("luigi", "password3", "PUT", "promotions/redeem", "code=VETRINA5");  // 6 credits
        publishBuyingASlot();
        assertTrue(Backend.waitFor(() -> luigisPublishedAds() == 7));
        // The paid slot took 2 of the 6 credits, leaving 4.
        assertEquals(4, balance("luigi"));
    }

    @Test
    public void puttingAnAdInAShowcaseSpendsCreditsAndIsRefusedWithTooFew() throws Exception {
        main = Screens.startSignedIn("mario", "password1");
        // The Renew order costs 1 of mario's 5 credits, so he cannot pay the showcase below.
        Backend.asUser("mario", "password1", "POST", "xtribestore/orders", "rif_xtribestore_prod=Renew&rif_ad=1");  // 4 credits left
        main.findViewById(R.id.navigation_showcase).performClick();
        com.nordabex.velvetor.ui.explore.ShowcaseFragment showcase = Screens.shown(main.getActive().getChildFragmentManager(), com.nordabex.velvetor.ui.explore.ShowcaseFragment.class);
        com.nordabex.velvetor.ui.view.ShowcaseSelector selector = showcase.requireView().findViewById(R.id.explore_showcase_selector);
        selector.getTextView().performClick();
        RecyclerView areas = Screens.find(Screens.shown(showcase.getChildFragmentManager(), com.nordabex.velvetor.ui.showcase.GeoAreasBottomSheetDialog.class).requireView(), RecyclerView.class);
        assertTrue(Screens.listShows(areas, "Milano"));
        areas.getChildAt(Screens.rowIndex(areas, "Milano")).performClick();  // its showcase costs 5
        assertTrue(Backend.waitFor(() -> showcaseList(showcase) != null));
        RecyclerView area = showcaseList(showcase);
        assertTrue(Screens.listShows(area, "iPhone 12 64GB"));
        // The first cell of the area's list opens the user's own ads for choosing one to put in
        // the showcase.
        area.getChildAt(0).performClick();  // the cell for putting one of mine there

        View myAds = Screens.shown(main.getActive().getChildFragmentManager(), MyAdsListFragment.class).requireView();
        assertTrue(Backend.waitFor(() -> Screens.texts(myAds).contains("Bicicletta da corsa")));
        row(myAds, "Bicicletta da corsa").performClick();
        // The showcase dialog opens as a child of the my-ads list, with the chosen area named in
        // it.
        DialogFragment dialog = Screens.shown(Screens.shown(main.getActive().getChildFragmentManager(), MyAdsListFragment.class).getChildFragmentManager(),
                com.nordabex.velvetor.ui.purchase.ShowcaseAdDialogFragment.class);
        assertTrue(Screens.texts(dialog.requireView()).contains("Milano"));
        dialog.requireView().findViewById(R.id.showcase_send).performClick();
        assertTrue(Backend.waitFor(() -> dialogSays(R.string.insufficient_credits_message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Nothing was charged: the balance is still 4.
        assertEquals(4, balance("mario"));

        Backend.asUser("mario", "password1", "PUT", "promotions/redeem", "code=VETRINA5");  // 9 credits
        dialog.requireView().findViewById(R.id.showcase_send).performClick();
        assertTrue(Backend.waitFor(() -> main.getString(R.string.put_on_showcase_successfully).equals(ShadowToast.getTextOfLatestToast())));
        // The showcase took 5 of the 9 credits, so the balance is 4 again.
        assertEquals(4, balance("mario"));
        // Advancing the main looper's clock by two seconds lets a delayed reload of the area's
        // list run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));  // the area's showcase reloads
        assertTrue(Backend.waitFor(() -> Screens.rows(showcaseList(showcase)).toString().contains("Bicicletta da corsa")));
    }

    @Test
    public void anAdIsPutInAShowcaseWithTheAreaPicker() throws Exception {
        main = Screens.startSignedIn("mario", "password1");  // 5 credits; Torino's showcase costs 3
        FragmentManager profile = myAds("Bicicletta da corsa");
        View myAds = Screens.shown(profile, MyAdsListFragment.class).requireView();
        row(myAds, "Bicicletta da corsa").performClick();
        AdDetailFragment detail = Screens.shown(profile, AdDetailFragment.class);
        assertTrue(Backend.waitFor(() -> detail.getView() != null && Screens.texts(detail.requireView()).contains("Bicicletta da corsa")));
        detail.requireView().findViewById(R.id.XTAd_showcase).performClick();
        DialogFragment dialog = Screens.shown(detail.getChildFragmentManager(), com.nordabex.velvetor.ui.purchase.ShowcaseAdDialogFragment.class);
        dialog.requireView().findViewById(R.id.showcase_send).performClick();
        // With no area chosen the send is refused at once by a toast, so no wait is needed.
        assertEquals(main.getString(R.string.select_region), ShadowToast.getTextOfLatestToast());  // no area yet

        dialog.requireView().findViewById(R.id.showcase_region_container).performClick();
        DialogFragment picker = Screens.shown(dialog.getChildFragmentManager(), com.nordabex.velvetor.ui.ad.GeoAreaListDialogFragment.class);
        // The area list sits inside a loading wrapper, and its rows are the inner RecyclerView's
        // children.
        RecyclerView areas = ((com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView) picker.requireView().findViewById(R.id.geo_area_recycler)).getRecyclerView();
        assertTrue(Screens.listShows(areas, "Torino"));
        areas.getChildAt(Screens.rowIndex(areas, "Torino")).performClick();
        assertTrue(Backend.waitFor(() -> !picker.isAdded()));
        assertTrue(Screens.texts(dialog.requireView()).contains("Torino"));
        // Picking Torino shows its showcase cost of 3.
        assertEquals("3", ((android.widget.TextView) dialog.requireView().findViewById(R.id.showcase_credit)).getText().toString());
        dialog.requireView().findViewById(R.id.showcase_send).performClick();
        assertTrue(Backend.waitFor(() -> main.getString(R.string.put_on_showcase_successfully).equals(ShadowToast.getTextOfLatestToast())));
        // Torino's 3 credits are taken from mario's 5, leaving 2.
        assertEquals(2, balance("mario"));
        assertTrue(new JSONObject(Backend.asUser("mario", "password1", "GET", "users/me/ads/2", null)).getBoolean("in_showcase"));
        // Area 3 is Torino, and its showcase now lists the ad.
        assertTrue(Backend.asUser("mario", "password1", "GET", "showcase/geoareas/3/ads", null).contains("Bicicletta da corsa"));
    }

    @Test
    public void aShowcaseInAFullAreaIsRefusedAndCostsNothing() throws Exception {
        main = Screens.startSignedIn("mario", "password1");
        Backend.asUser("mario", "password1", "PUT", "promotions/redeem", "code=NATALE20");  // 25 credits
        // Six showcase orders at 3 credits each take 18 of the 25 credits, leaving 7.
        for (int i = 0; i < 6; i++) {  // Torino's six places taken, 3 credits each
            Backend.asUser("mario", "password1", "POST", "xtribestore/orders", "rif_xtribestore_prod=Showcase&rif_ad=1&rif_geo_area=3");
        }
        org.json.JSONArray areas = new JSONObject(Backend.asUser("mario", "password1", "GET", "showcase/geoareas?expand=products_showcase", null)).getJSONArray("items");
        com.nordabex.velvetor.model.XTGeoarea torino = null;
        for (int i = 0; i < areas.length(); i++) {
            // Only area 3 is kept, built with its products expanded as the dialog needs them.
            if (areas.getJSONObject(i).getLong("id") == 3) torino = new com.nordabex.velvetor.model.XTGeoarea(areas.getJSONObject(i));
        }
        XTAd bicycle = new XTAd(new JSONObject(Backend.asUser("mario", "password1", "GET", "users/me/ads/2", null)));
        com.nordabex.velvetor.ui.purchase.ShowcaseAdDialogFragment.newInstance(bicycle, torino, false).show(main.getSupportFragmentManager(), "showcase");
        DialogFragment dialog = Screens.shown(main.getSupportFragmentManager(), com.nordabex.velvetor.ui.purchase.ShowcaseAdDialogFragment.class);
        Backend.waitFor(() -> false, 100);
        dialog.requireView().findViewById(R.id.showcase_send).performClick();
        assertTrue(Backend.waitFor(() -> main.getString(R.string.showcase_slots_unavailable_message).equals(ShadowToast.getTextOfLatestToast())));
        // The refusal cost nothing: the balance is still 25 minus 18, that is 7.
        assertEquals(7, balance("mario"));
        // The ad was not placed in a showcase either.
        assertEquals(false, new JSONObject(Backend.asUser("mario", "password1", "GET", "users/me/ads/2", null)).getBoolean("in_showcase"));
    }

    /** The list of the area's showcase page (made again when the page comes back). */
    private static RecyclerView showcaseList(Fragment showcase) {
        // Returns null while the page has no loading list, which keeps the wait at its first use
        // polling.
        com.nordabex.velvetor.lib.LoadingRecyclerView list = Screens.find(showcase.requireView(), com.nordabex.velvetor.lib.LoadingRecyclerView.class);
        return list == null ? null : list.getRecyclerView();
    }

    /** Taps Publish; with no free slot left, the slot dialog's OK publishes again buying one. */
    private void publishBuyingASlot() {
        // When no free slot is left, the first publish ends in the slot dialog instead of creating
        // the ad.
        sell.requireView().findViewById(R.id.sell_public).performClick();
        runUploads();
        assertTrue(Backend.waitFor(() -> dialogSays(R.string.ad_slot_message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the publish that the dialog's OK started send its request
        // before the uploads are run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runUploads();
    }

    /** The sell screen filled for a private user's product ad at the device's position. */
    private void fillAd(String title) throws Exception {
        describeAd(title);
        yourLocation();
    }

    /** One more ad like luigi's ad, published through the app's Client as his other device would. */
    private void publishLike(long id) throws Exception {
        // Set only by onSuccess. A failure throws from inside the callback, and the wait below
        // then fails because the flag stays false.
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // The ad read from luigi's list is sent again as a new ad, together with one generated
        // picture.
        com.nordabex.velvetor.network.Client.getInstance().createAd(luigisAd(id), Collections.emptyList(), false, Uri.fromFile(png("more", 0xff33cc33)),
                new com.nordabex.velvetor.network.NetworkCallback<XTAd>() {
                    @Override
                    public void onSuccess(XTAd result) {
                        done.set(true);
                    }

                    @Override
                    public void onFailure(com.nordabex.velvetor.network.NetworkError error) {
                        throw new AssertionError("not published: " + error.getInternalCode());
                    }
                });
        assertTrue(Backend.waitFor(done::get));
    }

    private static boolean dialogSays(int message) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or the latest one is hidden, so a closed alert never matches.
        android.widget.TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text != null && RuntimeEnvironment.getApplication().getString(message).equals(text.getText().toString());
    }

    /** How many of luigi's ads are published (open, not expired). */
    private static int luigisPublishedAds() {
        try {
            return new JSONObject(Backend.asUser("luigi", "password3", "GET", "users/me", null)).getInt("ad_counter");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** mario's or luigi's credits. */
    private static int balance(String username) throws Exception {
        // The password is derived from the user name: luigi maps to password3 and any other name,
        // such as mario, to password1.
        return new JSONObject(Backend.asUser(username, "password" + ("luigi".equals(username) ? 3 : 1), "GET", "users/me/balance", null)).getInt("balance");
    }

    /** The list row under root that shows text. */
    private static View row(View root, String text) {
        // Depth-first search, where the first view whose parent is a RecyclerView and whose text
        // contains the given text is the whole row. The row is returned rather than an inner text
        // view inside it.
        if (root.getParent() instanceof RecyclerView && Screens.texts(root).contains(text)) return root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = row(((android.view.ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** One of luigi's ads as his ad list holds it. */
    private static XTAd luigisAd(long id) throws Exception {
        return new XTAd(new JSONObject(Backend.asUser("luigi", "password3", "GET", "users/me/ads/" + id, null)));
    }

    private static String values(org.json.JSONArray items, String key) throws Exception {
        org.json.JSONArray out = new org.json.JSONArray();
        // The values keep the order of the input array, which is why the tags check above accepts
        // either order.
        for (int i = 0; i < items.length(); i++) out.put(items.getJSONObject(i).getString(key));
        return out.toString();
    }

    /**
     * Checked exceptions become AssertionError, so this helper can be called inside waitFor
     * conditions.
     */
    private static String found(long adId, String what) {
        try {
            return Backend.asUser("luigi", "password3", "GET", "ads/" + adId + "/" + what, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- edit, clone and close an ad ----

    @Test
    public void anAdEditedFromItsPageIsSavedOnTheBackend() throws Exception {
        main = Screens.startSignedIn("mario", "password1");
        FragmentManager profile = myAds("iPhone 12 64GB");
        row(Screens.shown(profile, MyAdsListFragment.class).requireView(), "iPhone 12 64GB").performClick();
        AdDetailFragment detail = Screens.shown(profile, AdDetailFragment.class);
        assertTrue(Backend.waitFor(() -> detail.getView() != null && Screens.texts(detail.requireView()).contains("iPhone 12 64GB")));
        detail.requireView().findViewById(R.id.XTAd_edit).performClick();
        // Runs the pending transaction, so the edit form is the last fragment in the manager
        // before the ad it loads arrives.
        profile.executePendingTransactions();  // the edit form, before the ad it loads arrives
        sell = (SellFragment) profile.getFragments().get(profile.getFragments().size() - 1);
        // The Geocoder answer is set as soon as the form exists, so the lookup of the loaded ad's
        // place returns Milano.
        shadowOf(place().getGeocoder()).setFromLocation(Collections.singletonList(milano()));
        assertTrue(Backend.waitFor(() -> place().getLocation() != null));
        assertTrue(!sell.requireView().findViewById(R.id.sell_title).isEnabled());  // the title and price stay as published

        type(R.id.sell_description, "Batteria nuova, scatola originale e caricatore inclusi");
        sell.requireView().findViewById(R.id.sell_public).performClick();
        // The edit is saved as an update of ad 1, and the name stays as published.
        assertTrue(Backend.waitFor(() -> main.getString(R.string.ad_updated).equals(ShadowToast.getTextOfLatestToast())));
        JSONObject saved = new JSONObject(Backend.asUser("mario", "password1", "GET", "users/me/ads/1", null));
        assertEquals("Batteria nuova, scatola originale e caricatore inclusi", saved.getString("description"));
        assertEquals("iPhone 12 64GB", saved.getString("name"));
    }

    @Test
    public void anAdClonedFromMyAdsIsPublishedAsANewAdWithItsContent() throws Exception {
        main = Screens.startSignedIn("mario", "password1");
        FragmentManager profile = myAds("iPhone 12 64GB");
        row(Screens.shown(profile, MyAdsListFragment.class).requireView(), "iPhone 12 64GB").performLongClick();
        // The long click starts the adapter's action mode, which is held in a static field, and
        // the clone item is chosen from its menu.
        AdListRecyclerAdapter.actionMode.getMenu().performIdentifierAction(R.id.menu_myads_action_clone, 0);

        geocodeAfter(() -> {  // the sell screen copies the ad, its place too
            TestMediaStore.install();
            // A clone starts SellActivity as a plain activity, built here from that intent.
            activity = Robolectric.buildActivity(SellActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            sell = (SellFragment) activity.getSupportFragmentManager().getFragments().get(0);
        });
        pickTwoPictures();  // a clone takes neither the title nor the pictures
        type(R.id.sell_title, "iPhone 12 64GB come nuovo, secondo");
        sell.requireView().findViewById(R.id.sell_public).performClick();
        runUploads();
        assertTrue(Backend.waitFor(() -> activity.getString(R.string.ad_created_wait_other_images).equals(ShadowToast.getTextOfLatestToast())));
        runUploads();

        JSONObject original = new JSONObject(Backend.asUser("mario", "password1", "GET", "users/me/ads/1?expand=category", null));
        JSONObject clone = new JSONObject(Backend.asUser("luigi", "password3", "GET", "ads/search?lat=45.46&lng=9.19&text=secondo", null))
                .getJSONArray("items").getJSONObject(0).getJSONArray("ads").getJSONObject(0);
        // The clone is a new ad with its own id.
        assertTrue(clone.getLong("id") != 1);
        assertEquals(original.getString("description"), clone.getString("description"));
        assertEquals(original.get("conditions").toString(), clone.get("conditions").toString());
        // Price and position are copied within 0.0001. The key is passed as the message so a
        // mismatch names the field.
        for (String key : new String[]{"price", "lat", "lng"}) assertEquals(key, original.getDouble(key), clone.getDouble(key), 0.0001);
        // The clone's category is read in a separate request with the category expanded, because
        // the search result does not include it.
        assertEquals(original.getJSONObject("category").getString("id"),
                new JSONObject(Backend.asUser("luigi", "password3", "GET", "ads/" + clone.getLong("id") + "?expand=category", null)).getJSONObject("category").getString("id"));
    }

    @Test
    public void tagsChangedInAnEditFromMyAdsAreAddedAndRemoved() throws Exception {
        main = Screens.startSignedIn("mario", "password1");
        FragmentManager profile = myAds("iPhone 12 64GB");
        row(Screens.shown(profile, MyAdsListFragment.class).requireView(), "iPhone 12 64GB").performLongClick();
        // geocodeAfter returns the sell screen once its place is known, and the tags field is read
        // from that screen.
        VelvetorNachoTextView tags = geocodeAfter(() -> {
            AdListRecyclerAdapter.actionMode.getMenu().performIdentifierAction(R.id.XTAd_item_menu_edit, 0);
            sell = Screens.shown(profile, SellFragment.class);
            // The form is ready once it shows the ad's existing apple tag.
            assertTrue(Backend.waitFor(() -> sell.getView() != null && Screens.texts(sell.requireView()).contains("apple")));
        }).requireView().findViewById(R.id.nacho_text_view);

        // Replacing the tags removes apple and adds the two new ones.
        tags.setText(Arrays.asList("smartphone", "ricondizionato"));
        sell.requireView().findViewById(R.id.sell_public).performClick();
        // Polled until the server's tag list has the new tag and no longer has the old one.
        assertTrue(Backend.waitFor(() -> found(1, "tags").contains("ricondizionato") && !found(1, "tags").contains("apple")));
        assertTrue(found(1, "tags").contains("smartphone"));
    }

    /** The profile tab's my ads list, once it shows an ad; returns the profile's fragment manager. */
    private FragmentManager myAds(String showing) {
        main.findViewById(R.id.navigation_profile).performClick();
        assertTrue(Backend.waitFor(() -> main.getActive() instanceof ProfileFragment));
        FragmentManager profile = main.getActive().getChildFragmentManager();
        // The my-ads list opens from the profile page's button inside the same profile manager.
        Screens.shown(profile, ProfileDetailFragment.class).requireView().findViewById(R.id.profile_myads).performClick();
        View list = Screens.shown(profile, MyAdsListFragment.class).requireView();
        assertTrue(Backend.waitFor(() -> Screens.texts(list).contains(showing)));
        return profile;
    }

    /**
     * Opens the sell screen holding back its geocoding (AsyncTasks) until the Geocoder of its place,
     * which only exists once the form does, answers Milano; returns the sell screen.
     */
    private SellFragment geocodeAfter(Runnable open) {
        java.util.List<Runnable> geocoding = new java.util.ArrayList<>();
        // Each task the form starts is collected instead of being executed.
        ShadowPausedAsyncTask.overrideExecutor(geocoding::add);
        open.run();
        // At least one geocoding task must have been held, so the place exists and its lookup is
        // waiting.
        assertTrue(Backend.waitFor(() -> !geocoding.isEmpty()));
        // The default executor is restored before the held tasks run, so any tasks they start run
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(place().getGeocoder()).setFromLocation(Collections.singletonList(milano()));
        geocoding.forEach(Runnable::run);
        assertTrue(Backend.waitFor(() -> place().getLocation() != null));
        return sell;
    }

    @Test
    public void anEditSwappingADeliveryMethodStoresItAndTheAdsPageListsEachOnce() throws Exception {
        main = Screens.startSignedIn("mario", "password1");
        FragmentManager profile = myAds("iPhone 12 64GB");
        View myAds = Screens.shown(profile, MyAdsListFragment.class).requireView();
        row(myAds, "iPhone 12 64GB").performClick();  // by hand and by courier
        AdDetailFragment detail = Screens.shown(profile, AdDetailFragment.class);
        assertTrue(Backend.waitFor(() -> detail.getView() != null && Screens.texts(detail.requireView()).contains("Corriere")));
        detail.requireView().findViewById(R.id.XTAd_edit).performClick();
        sell = Screens.shown(profile, SellFragment.class);
        // The form has loaded the ad's delivery methods once this private field is set. Only after
        // that do the taps below toggle the stored choices.
        assertTrue(Backend.waitFor(() -> Screens.field(sell, "oldDeliveryMethods") != null));
        yourLocation();  // the Geocoder shadow has no address for the ad's own place
        // Each tap toggles a method: the courier is turned off and Posta on, so the ad moves from
        // HD and SH to HD and MAIL.
        deliveryMethods("Corriere", "Posta");
        sell.requireView().findViewById(R.id.sell_public).performClick();

        assertTrue(Backend.waitFor(() -> found(1, "delivery-methods?expand=delivery_method").matches("(?s).*\"HD\".*\"MAIL\".*")
                && !found(1, "delivery-methods?expand=delivery_method").contains("\"SH\"")));
        android.widget.TextView methods = detail.requireView().findViewById(R.id.delivery_methods_text);
        assertTrue(Backend.waitFor(() -> methods.getText().toString().contains("Posta")));  // the page has the saved ad
        // Fixed pause with a timeout of 500, so any late refresh of the page shows before the
        // exact text is checked. Each method must appear once.
        Backend.waitFor(() -> false, 500);
        assertEquals(main.getString(R.string.ad_detail_delivery_methods_description) + "\n\n- Consegna a mano\n- Posta\n",
                methods.getText().toString());
    }

    /** Taps these rows of the sell screen's delivery methods (each turns on or off) and applies them. */
    private void deliveryMethods(String... names) {
        // The methods dialog opens in the sell fragment's children. Its send button applies the
        // toggles.
        sell.requireView().findViewById(R.id.sell_shipping_container).performClick();
        com.nordabex.velvetor.ui.DeliveryMethodsDialogMultipleChoice methods = Screens.shown(sell.getChildFragmentManager(),
                com.nordabex.velvetor.ui.DeliveryMethodsDialogMultipleChoice.class);
        RecyclerView list = ((com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView) methods.requireView().findViewById(R.id.delivery_methods_multiple_choice_recycler)).getRecyclerView();
        for (String name : names) {
            assertTrue(Screens.listShows(list, name));
            list.getChildAt(Screens.rowIndex(list, name)).performClick();
        }
        methods.requireView().findViewById(R.id.delivery_methods_multiple_choice_send).performClick();
    }

    /** The device's position, as the sell screen's location row takes it. */
    private void yourLocation() {
        // Sets up the device's position: the permission is granted, GPS is turned on, and the
        // form's Geocoder answers Milano. Then the location mode dialog is asked for the device's
        // position and the information page that follows is confirmed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) sell.requireActivity().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(place().getGeocoder()).setFromLocation(Collections.singletonList(milano()));
        askForYourLocation();
        Screens.shown(sell.getChildFragmentManager(), InfoFragment.class).requireView().findViewById(R.id.info_fragment_positive_button).performClick();
        assertTrue(Backend.waitFor(() -> place().getLocation() != null));
    }

    /** The attributes form's field of a property (null until the form shows it). */
    private static com.velvetor.jessui.renderer.controls.ControlContainer attribute(com.velvetor.jessui.JessUiFragment form, String property) {
        // Null until the form has a last level with a view. The field is found by its tag, which
        // is Client.schemaAd followed by the path of the property under attributes.
        View level = form.getLastFragment() == null ? null : form.getLastFragment().getView();
        return level == null ? null : level.findViewWithTag(com.nordabex.velvetor.network.Client.schemaAd + "#/properties/attributes/properties/" + property);
    }

    /** Types into a field of the attributes form and waits for the form to apply it. */
    private static void attributeType(com.velvetor.jessui.JessUiFragment form, String property, String value) {
        // The focus is taken before the text is set and dropped after it, as happens when a user
        // leaves the field. The form's loader must then be gone before the next field is typed.
        View text = attribute(form, property).getControl();
        text.requestFocus();
        ((android.widget.TextView) text).setText(value);
        text.clearFocus();
        assertTrue(Backend.waitFor(() -> form.requireView().findViewById(com.velvetor.jessui.R.id.loader).getVisibility() == View.GONE));
    }

    // ---- the ad's location by GPS and by a map point ----

    @Test
    public void anAdPlacedOnTheMapCarriesThatPoint() throws Exception {
        openSell("mario", "password1");
        describeAd("Poltrona in velluto verde scuro");
        pickTorinoOnTheMap();

        // Published and then found by a word of its title.
        JSONObject ad = publish("velluto");
        assertEquals(1, ad.getInt("position_type"));  // a fixed place
        assertEquals(45.0703, ad.getDouble("lat"), 0.0001);
        assertEquals(7.6869, ad.getDouble("lng"), 0.0001);
        // The position text comes from the Geocoder's Torino answer.
        assertTrue(ad.getString("position_description"), ad.getString("position_description").contains("Torino"));
    }

    @Test
    public void anAdPlacedWhereTheDeviceIsMovesWithTheSellerFromItsGpsFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        openSell("mario", "password1");
        describeAd("Tavolo allungabile in rovere massello");

        // GPS switched off: the app asks for it, and the device's position is refused. (A device
        // builds the manifest's receiver for the broadcast, once the application runs; Robolectric
        // built it before: one built now holds the application's context, as there.)
        new GPSBroadcastReceiver();
        // Turning GPS off reaches the receiver built above, and the app answers with the
        // disabled-position prompt.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.access_position_disabled_message), ((android.widget.TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Asking for the device's position while GPS is off opens an information dialog. The test
        // dismisses it, and the started activities are cleared so that only the one the prompt
        // starts remains.
        askForYourLocation();
        Screens.shown(sell.getChildFragmentManager(), InfoLocationDialogFragment.class).dismiss();
        shadowOf(activity).clearNextStartedActivities();
        // The prompt's positive button opens the system location settings, once the looper has
        // run.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // the user turns GPS on in the settings and comes back; then the GPS has a fix in Torino
        leaveAndComeBack(() -> shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.0703);
        fix.setLongitude(7.6869);
        fix.setTime(System.currentTimeMillis());
        // After returning, a GPS reading in Torino and a Torino Geocoder answer are in place
        // before the position is asked for again.
        shadowOf(gps).simulateLocation(fix);
        shadowOf(place().getGeocoder()).setFromLocation(Collections.singletonList(torino()));
        askForYourLocation();
        Screens.shown(sell.getChildFragmentManager(), InfoFragment.class).requireView().findViewById(R.id.info_fragment_positive_button).performClick();
        assertTrue(Backend.waitFor(() -> place().getLocation() != null));
        // The location row shows the with_me text instead of an address, because the ad follows
        // the seller.
        assertEquals(activity.getString(R.string.with_me), place().getText().toString());

        JSONObject ad = publish("rovere");
        assertEquals(2, ad.getInt("position_type"));  // moves with the seller, whom the backend has at the fix
        // The server holds the seller, user 1, at the GPS reading's latitude.
        assertEquals(45.0703, sellerLatitude(), 0.0001);
    }

    @Test
    public void aPointPickedOnTheMapLeavesTheDevicesOwnPositionAlone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        openSell("mario", "password1");
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Leaving and coming back with GPS on gives the app a chance to send the device's
        // position.
        leaveAndComeBack(() -> { });
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);  // the device is in Milano
        fix.setLongitude(9.19);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        // The server's latitude for user 1 becomes the Milano reading.
        assertTrue(Backend.waitFor(() -> sellerLatitude() == 45.4642));

        pickTorinoOnTheMap();
        leaveAndComeBack(() -> { });  // back in the app, it sends the device's position again
        // assertFalse holds only if the latitude stays at the Milano value for the whole timeout
        // of 1000, so the map point is never sent as the device's position.
        assertFalse(Backend.waitFor(() -> sellerLatitude() != 45.4642, 1000));
    }

    /** The sell screen's "choose on the map": the user drags the map to Torino and saves. */
    private void pickTorinoOnTheMap() {
        sell.requireView().findViewById(R.id.sell_location_container).performClick();
        Screens.shown(sell.getChildFragmentManager(), LocationModeDialog.class).requireView().findViewById(R.id.sell_button_choose).performClick();
        LocationMapDialogCopy picker = Screens.shown(activity.getSupportFragmentManager(), LocationMapDialogCopy.class);
        // The picker's private MapManager is read from its field and given a map.
        MapManager manager = Screens.field(picker, "mMapManager");
        FakeGoogleMap map = mapReady(picker, manager);
        map.target = new LatLng(45.0703, 7.6869);
        shadowOf(manager.getGeocoder()).setFromLocation(Collections.singletonList(torino()));
        // Both Geocoders answer Torino: the picker's own and the one of the sell screen's place.
        shadowOf(place().getGeocoder()).setFromLocation(Collections.singletonList(torino()));
        // Calling onCameraIdle acts as the end of a drag, so the manager reads the new camera
        // target.
        manager.onCameraIdle();
        picker.requireView().findViewById(R.id.selection_map_save).performClick();
        assertTrue(Backend.waitFor(() -> place().getLocation() != null));
    }

    private static double sellerLatitude() {
        try {
            // optDouble returns NaN when lat is absent. NaN equals no number, so a wait for a
            // value keeps polling.
            return new JSONObject(Backend.asUser("luigi", "password3", "GET", "users/1", null)).optDouble("lat");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void askForYourLocation() {
        sell.requireView().findViewById(R.id.sell_location_container).performClick();
        Screens.shown(sell.getChildFragmentManager(), LocationModeDialog.class).requireView().findViewById(R.id.sell_button_yourLocation).performClick();
    }

    /**
     * The user leaves the app with the sell screen open and comes back. Robolectric starts no
     * process lifecycle (see Backend.start): the test moves it as its provider would.
     */
    private void leaveAndComeBack(Runnable meanwhile) {
        androidx.lifecycle.LifecycleRegistry process = (androidx.lifecycle.LifecycleRegistry) androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle();
        // The process is set to RESUMED first, so the move to CREATED below is a real transition
        // that its observers see.
        process.setCurrentState(androidx.lifecycle.Lifecycle.State.RESUMED);
        // performPause is called through reflection on the activity alone, with no change to the
        // controller.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        process.setCurrentState(androidx.lifecycle.Lifecycle.State.CREATED);
        meanwhile.run();
        process.setCurrentState(androidx.lifecycle.Lifecycle.State.RESUMED);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        // Fixed pause with a timeout of 200 so work triggered by the return can run.
        Backend.waitFor(() -> false, 200);
    }

    /** A publishable ad but for its location: two pictures, title, description, category, condition. */
    private void describeAd(String title) throws IOException {
        pickTwoPictures();
        type(R.id.sell_title, title);
        type(R.id.sell_description, "Usata pochissimo, sempre tenuta in casa");
        sell.requireView().findViewById(R.id.sell_category_container).performClick();
        pick("Elettronica");
        // The category loads its schema behind the loading dialog, which must close before the
        // condition is picked.
        assertTrue(Backend.waitFor(() -> !activity.getLoadingDialog().isAdded()));
        sell.requireView().findViewById(R.id.sell_condition_main_container).performClick();
        pick("Used");
    }

    /** Publishes the ad and returns it as others find it by text. */
    private JSONObject publish(String text) throws Exception {
        sell.requireView().findViewById(R.id.sell_public).performClick();
        // Runs only the first round of uploads, which is enough for the toast and for the ad to be
        // searchable.
        runUploads();
        assertTrue(Backend.waitFor(() -> activity.getString(R.string.ad_created_wait_other_images).equals(ShadowToast.getTextOfLatestToast())));
        // The search is by text only, with no position, and returns the first ad of the first
        // group.
        return new JSONObject(Backend.asUser("luigi", "password3", "GET", "ads/search?text=" + text, null))
                .getJSONArray("items").getJSONObject(0).getJSONArray("ads").getJSONObject(0);
    }

    /**
     * Hands the picker's MapManager a map as SupportMapFragment would once Play services drew one
     * (with the map's own location button, id 2 beside id 1, that initMap looks for).
     */
    private FakeGoogleMap mapReady(DialogFragment picker, MapManager manager) {
        // Two plain views with ids 1 and 2 are added under a frame inside the map fragment's view.
        android.widget.FrameLayout buttons = new android.widget.FrameLayout(activity);
        for (int id = 1; id <= 2; id++) {
            View button = new View(activity);
            button.setId(id);
            buttons.addView(button);
        }
        ((android.view.ViewGroup) picker.getChildFragmentManager().findFragmentById(R.id.selection_map).requireView()).addView(buttons);
        // The map starts at 0, 0 with zoom 5. The test then sets its target and reads it through
        // the manager.
        FakeGoogleMap map = new FakeGoogleMap(new LatLng(0, 0), 5);
        manager.onMapReady(map.map);
        return map;
    }

    private static Address torino() {
        return address(45.0703, 7.6869, "Torino", "Piazza Castello, Torino");
    }

    // ---- a store's ad with a video recorded on the sell screen ----

    @Test
    public void aVideoRecordedForANewAdIsTrimmedAndUploadedWithIt() throws Exception {
        // The store account negozio is used, since the ad belongs to a store.
        openSell("negozio", "password2");
        com.nordabex.velvetor.xtvideo.SellVideosTest.recordedAndTrimmed(sell);
        describeAd("Televisore 43 pollici con telecomando");
        ((EditText) sell.requireView().findViewById(R.id.sell_description)).append(" Spedizione in tutta Italia.");  // a store's takes 40 characters
        long id = publish("telecomando").getLong("id");

        // Runs the video upload jobs after publishing, and then the ad lists exactly one video.
        com.nordabex.velvetor.xtvideo.SellVideosTest.uploadJobsRun(activity);
        JSONObject ad = new JSONObject(Backend.asUser("luigi", "password3", "GET", "ads/" + id + "?expand=videos", null));
        assertEquals(1, ad.getJSONArray("videos").length());
        assertEquals("CL", ad.getJSONArray("videos").getJSONObject(0).getString("source_type"));
    }
}
