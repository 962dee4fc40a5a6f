/*
 * Drives the offer chain of the ad page under Robolectric. Each test signs in, searches the
 * explore list down to one ad, taps an offer button, then walks the dialog steps, each opened as a
 * child of the one before, until the confirmation sends the offer. The result is checked on screen
 * and then through a raw deals request made as the other party. The helpers share the activity
 * field that openAd sets. resetSingletons runs before and after every test, so each test starts
 * with cleared search text and cleared Backend singletons. step fetches the next dialog from the
 * current one's child manager and lays it out at a phone size.
 */
package com.nordabex.velvetor.ui.ad;

import static com.nordabex.velvetor.Screens.exploreList;
import static com.nordabex.velvetor.Screens.find;
import static com.nordabex.velvetor.Screens.listShows;
import static com.nordabex.velvetor.Screens.rowIndex;
import static com.nordabex.velvetor.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.model.XTCountryLocale;
import com.nordabex.velvetor.ui.FormAddressFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.home.ExploreFragment;
import com.nordabex.velvetor.ui.picker.PickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Offers from an ad through the offer chain, against the backend stand-in: mario buys from the store negozio. */
@RunWith(RobolectricTestRunner.class)
public class OfferFlowTest {

    /**
     * Set by startSignedIn, either inside openAd or directly by a test; the two-argument openAd
     * and the final string lookups read it, so it must be assigned before either is used.
     */
    private MainActivity main;

    /**
     * Runs on both sides of each test: the explore filter is a static field that outlives the
     * activity, so a search left by one test would otherwise narrow the next test's list.
     */
    @Before
    @After
    public void resetSingletons() {
        ExploreFragment.mFilterData = null;   // the searched text
        Backend.resetSingletons();
    }

    /** The ad's page from the explore list: a store's row holds its ads side by side, a private seller's row is the ad. */
    private AdDetailFragment openAd(String user, String password, String row, String title) {
        // Stores the activity in the field so that the two-argument overload, called next, can
        // reach its explore list.
        main = Screens.startSignedIn(user, password);
        return openAd(row, title);
    }

    /**
     * Assumes main is already started; the service test calls it directly after switching the ad
     * type, without signing in again.
     */
    private AdDetailFragment openAd(String row, String title) {
        RecyclerView list = exploreList(main);
        // searched for, so the ad's row (or its store's) is the only one
        EditText search = find(((ExploreFragment) main.getActive()).getFilterTextSearch(), EditText.class);
        search.setText(title);
        // The editor action with IME_ACTION_SEARCH submits the query the way the keyboard's search
        // key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for exactly one row containing the row label, so a list still showing unfiltered
        // results cannot hand rowIndex a stale row.
        assertTrue(Backend.waitFor(() -> Screens.rows(list).size() == 1 && Screens.rows(list).get(0).contains(row)));
        // rowIndex is used as a child index of the list view, so it must point at an attached row;
        // with a single row that is the one matched above.
        View found = list.getChildAt(rowIndex(list, row));
        RecyclerView ads = found.findViewById(R.id.store_list_recycler);
        // A store row nests its own list of ads; a private seller's row has none, so findViewById
        // returns null and the row itself is clicked.
        if (ads != null) {
            assertTrue(listShows(ads, title));
            found = ads.getChildAt(rowIndex(ads, title));
        }
        found.performClick();
        // The click places the detail in the active tab fragment's child manager, so the lookup
        // happens there.
        return shown(main.getActive().getChildFragmentManager(), AdDetailFragment.class);
    }

    /** Taps an offer button of the ad's page once the ad is there; the chain's first step. */
    private static SendOfferFragmentKotlin startOffer(AdDetailFragment detail, int button) {
        View view = detail.requireView().findViewById(button);
        // performClick on a view without a listener does nothing, so the wait requires the button
        // to be visible, wired and enabled before the one tap.
        assertTrue(Backend.waitFor(() -> view.isShown() && view.hasOnClickListeners() && view.isEnabled()));
        view.performClick();
        // The offer dialog lives in the detail fragment's child manager, not the activity's.
        return shown(detail.getChildFragmentManager(), SendOfferFragmentKotlin.class);
    }

    /** The next step of a chain, shown in the step before it, laid out as on a phone. */
    public static <T extends DialogFragment> T step(DialogFragment from, Class<T> type) {
        // Each step dialog is opened inside its predecessor, so the lookup must use the previous
        // step's child manager.
        T next = shown(from.getChildFragmentManager(), type);
        View root = next.requireView();
        // Measures and lays out at exactly 1080 by 1920 pixels, so views that depend on their
        // measured size get a real one before the test reads or taps them.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return next;
    }

    /** Taps a button as a finger does, which a disabled button ignores. */
    private static void press(View root, int id) {
        View button = root.findViewById(id);
        // performClick runs the listener even on a disabled view, so this assertion stands in for
        // the touch a disabled button would ignore.
        assertTrue(button.isEnabled());
        button.performClick();
    }

    /**
     * Sets the text directly with no focus or key events; text listeners still fire, but nothing
     * checks that the view is enabled.
     */
    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** A purchase offer on the store's sofa (courier only): price, an address added, edited, one deleted, a payment method, sent. */
    @Test
    public void purchaseOfferGoesThroughDeliveryAddressAndPaymentToTheSeller() throws Exception {
        // The sofa is reached through the nested ad list inside the store's row.
        AdDetailFragment detail = openAd("mario", "password1", "Negozio Demo", "Divano");
        SendOfferFragmentKotlin offer = startOffer(detail, R.id.XTAd_makeoffer);
        // No price is typed here, yet the deal is later expected at 799, so the value sent comes
        // from what the form already holds.
        press(offer.requireView(), R.id.send_offer_send);

        DeliveryMethodsFragment delivery = step(offer, DeliveryMethodsFragment.class);
        // Delivery methods arrive after the step opens, so the wait for the courier label comes
        // before the press.
        assertTrue(Backend.waitFor(() -> ((TextView) delivery.requireView().findViewById(R.id.delivery_methods_label)).getText().toString().contains("Corriere")));
        press(delivery.requireView(), R.id.delivery_methods_send);

        SelectAddressOfferFragment address = step(delivery, SelectAddressOfferFragment.class);
        // Tapping the container opens the address list as a child of the address step.
        address.requireView().findViewById(R.id.select_address_offer_container).performClick();
        MyAddressesFragment mine = step(address, MyAddressesFragment.class);
        // Two addresses are added so that deleting one still leaves one to edit and then select.
        addAddress(mine, "Mario Rossi", "Via Roma 1");
        addAddress(mine, "Mario Bianchi", "Via Po 2");
        RecyclerView rows = mine.requireView().<RecyclerView>findViewById(R.id.my_addresses_recyclerview);
        assertTrue(listShows(rows, "Via Po 2"));
        // The long click selects the row that the toolbar's delete action then acts on.
        rows.getChildAt(rowIndex(rows, "Via Po 2")).performLongClick();
        mine.requireView().findViewById(R.id.my_addresses_toolbar_delete).performClick();
        // Both conditions are needed: the remaining address must still be listed while the deleted
        // one is gone.
        assertTrue(Backend.waitFor(() -> Screens.rows(rows).toString().matches(".*Via Roma 1.*") && !Screens.rows(rows).toString().contains("Via Po 2")));
        rows.getChildAt(rowIndex(rows, "Via Roma 1")).performLongClick();
        mine.requireView().findViewById(R.id.my_addresses_toolbar_edit).performClick();
        // Edit opens the address form again; only the first line is retyped before sending.
        FormAddressFragment form = step(mine, FormAddressFragment.class);
        type(form.requireView(), R.id.new_address_line1, "Via Roma 10");
        form.requireView().findViewById(R.id.new_address_send).performClick();
        assertTrue(listShows(rows, "Via Roma 10"));
        // A plain click on the edited row picks it for the offer; the address step beneath then
        // takes the send.
        rows.getChildAt(rowIndex(rows, "Via Roma 10")).performClick();
        press(address.requireView(), R.id.select_address_offer_send);

        SelectPaymentMethodFragment payment = step(address, SelectPaymentMethodFragment.class);
        View paymentContainer = payment.requireView().findViewById(R.id.select_payment_container);
        TextView description = payment.requireView().findViewById(R.id.select_payment_description);
        // The description is compared with contentEquals because getText returns a CharSequence
        // that may be styled rather than a String.
        assertTrue(Backend.waitFor(() -> paymentContainer.isShown()
                && payment.getString(R.string.select_payment_method_description).contentEquals(description.getText())));  // the seller's methods loaded
        paymentContainer.performClick();
        // The method picker is a child of the payment step; find takes a RecyclerView out of its
        // view.
        RecyclerView methods = find(step(payment, PickerDialog.class).requireView(), RecyclerView.class);
        assertTrue(listShows(methods, "PayPal"));
        methods.getChildAt(rowIndex(methods, "PayPal")).performClick();
        press(payment.requireView(), R.id.select_payment_send);

        ConfirmSendOfferDialogFragmentKotlin confirm = step(payment, ConfirmSendOfferDialogFragmentKotlin.class);
        press(confirm.requireView(), R.id.confirm_offer_send);
        // The toast is the signal that the send finished; ShadowToast reports the most recent
        // toast shown during the test.
        assertTrue(Backend.waitFor(() -> main.getString(R.string.send_offer_successfully).equals(ShadowToast.getTextOfLatestToast())));
        // the ad, reloaded with its active deal, shows the offer sent and takes no other
        View banner = detail.requireView().findViewById(R.id.XTAd_deal_container);
        assertTrue(Backend.waitFor(banner::isShown));
        assertTrue(Screens.texts(banner).contains(main.getString(R.string.buy_offer_sent_title)));
        assertFalse(detail.requireView().findViewById(R.id.XTAd_makeoffer).isEnabled());
        // the seller sees it as the deal's offer: Divano, 799, by courier to the edited address, PayPal
        String deals = Backend.asUser("negozio", "password2", "GET", "users/me/deals?expand=ad,last_action", null);
        assertTrue(deals, deals.contains("\"name\":\"Divano tre posti\"") && deals.contains("\"actions_to_read\":1"));
        // The response is passed as the assertion message so a failure prints it. Purchase expects
        // type 1, barter 3 and rent 2, and the trailing comma keeps "type":1 from matching 10 or
        // 12.
        assertTrue(deals, deals.contains("\"type\":1,") && deals.contains("\"price\":799") && deals.contains("Via Roma 10") && deals.contains("\"code\":\"PAYPAL\""));
    }

    /** A purchase offer on mario's lessons, a private seller's service: no delivery step; payment, with nothing to pick, then the confirmation. */
    @Test
    public void serviceOfferFromAPrivateSellerGoesThroughPaymentToTheConfirmation() {
        // Signs in directly, not through openAd, so the ad type can be switched before searching.
        main = Screens.startSignedIn("luigi", "password3");
        main.findViewById(R.id.adtype_switch).performClick();
        // The switch's popup is a member of its content manager and is read through Screens.field
        // by its name.
        PopupWindow popup = Screens.field(main.getAdTypeSwitchContentManager(), "mPopupWindow");
        popup.getContentView().findViewById(R.id.ad_switch_services_container).performClick();
        // Uses the overload that skips sign-in, now on the services list; the private seller's ad
        // is its own row, so no nested list is involved.
        SendOfferFragmentKotlin offer = startOffer(openAd("Ripetizioni", "Ripetizioni"), R.id.XTAd_makeoffer);
        press(offer.requireView(), R.id.send_offer_send);
        // With no delivery step, payment is looked up straight in the offer dialog's child
        // manager.
        SelectPaymentMethodFragment payment = step(offer, SelectPaymentMethodFragment.class);
        // Waits for the main container rather than a picker, since there is nothing to pick; the
        // press then requires send to be enabled already.
        assertTrue(Backend.waitFor(() -> payment.requireView().findViewById(R.id.main_container).isShown()));
        press(payment.requireView(), R.id.select_payment_send);
        // Only checks that the confirmation opens; nothing is sent in this test.
        step(payment, ConfirmSendOfferDialogFragmentKotlin.class);
    }

    /** A barter for luigi's Vespa with one of mario's own ads, picked in the list of his ads. */
    @Test
    public void barterOfferTakesOneOfMyAds() throws Exception {
        SendOfferFragmentKotlin barter = startOffer(openAd("mario", "password1", "Vespa", "Vespa"), R.id.XTAd_barter);
        barter.requireView().findViewById(R.id.barter_offer_select_container).performClick();
        // The own-ads list is fetched with shown rather than step, so it is not laid out at phone
        // size.
        BarterListFragment mine = shown(barter.getChildFragmentManager(), BarterListFragment.class);
        // The loading wrapper holds the list, reached through getRecyclerView.
        RecyclerView ads = ((VelvetorLoadingRecyclerView) mine.requireView().findViewById(R.id.XTAd_list_recycler)).getRecyclerView();
        assertTrue(listShows(ads, "iPhone 12"));
        ads.getChildAt(rowIndex(ads, "iPhone 12")).performClick();
        // Choosing an ad writes its title into the selector text; the wait covers that round trip
        // before sending.
        assertTrue(Backend.waitFor(() -> ((TextView) barter.requireView().findViewById(R.id.barter_offer_select_text)).getText().toString().contains("iPhone 12")));
        press(barter.requireView(), R.id.barter_offer_send);
        ConfirmSendOfferDialogFragmentKotlin confirm = step(barter, ConfirmSendOfferDialogFragmentKotlin.class);
        press(confirm.requireView(), R.id.confirm_offer_send);
        // The barter dialog leaving its manager marks a completed send here, in place of the toast
        // used in the purchase test.
        assertTrue(Backend.waitFor(() -> !barter.isAdded()));
        String deals = Backend.asUser("luigi", "password3", "GET", "users/me/deals?expand=ad", null);
        // A barter deal must reference an offered ad with id 1, which the test takes to be the
        // phone picked above.
        assertTrue(deals, deals.contains("\"type\":3,") && deals.contains("\"other_ad\":{\"id\":1,"));
    }

    /** A rent of mario's bicycle from one day to the next; the end's picker offers no day before the start. */
    @Test
    public void rentOfferWithDatesRefusesAnEndBeforeTheStart() throws Exception {
        SendOfferFragmentKotlin rent = startOffer(openAd("luigi", "password3", "Bicicletta", "Bicicletta"), R.id.XTAd_rent);
        View root = rent.requireView();
        type(root, R.id.send_rent_price, "15");
        Calendar start = Calendar.getInstance();
        // Starts ten days ahead so both days lie in the future whatever the run date; Calendar.add
        // rolls the month over, so a run on the 25th starts on the 5th of the next month.
        start.add(Calendar.DAY_OF_MONTH, 10);
        pickDate(rent, R.id.rent_date_start, start);
        // Cloned because Calendar is mutable; adding a day to end leaves start untouched.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        // the end's picker offers no day before the start
        Calendar first = Calendar.getInstance();
        // pickDate returns the end picker's minimum date; comparing day of year checks that it is
        // the start day whatever the time of day.
        first.setTimeInMillis(pickDate(rent, R.id.rent_date_end, end));
        assertEquals(start.get(Calendar.DAY_OF_YEAR), first.get(Calendar.DAY_OF_YEAR));
        // a picker re-created from its saved state, without the callback of the screen that opened it, closes
        root.findViewById(R.id.rent_date_end).performClick();
        // Opens the end picker again to get a live instance whose arguments and state are copied.
        DatePickerFragment picker = shown(rent.getChildFragmentManager(), DatePickerFragment.class);
        // The copy gets the same arguments and the saved state of the open picker but is never
        // given the rent screen's callback.
        DatePickerFragment restored = new DatePickerFragment();
        restored.setArguments(picker.getArguments());
        restored.setInitialSavedState(rent.getChildFragmentManager().saveFragmentInstanceState(picker));
        // The original is dismissed first so only the copy is shown under the tag.
        picker.dismiss();
        restored.show(rent.getChildFragmentManager(), "datePicker");
        // Runs the queued show at once, so the copy's creation and its closing happen before the
        // check.
        rent.getChildFragmentManager().executePendingTransactions();
        assertFalse(restored.isAdded());
        press(root, R.id.send_rent_send);
        ConfirmSendOfferDialogFragmentKotlin confirm = step(rent, ConfirmSendOfferDialogFragmentKotlin.class);
        press(confirm.requireView(), R.id.confirm_offer_send);
        assertTrue(Backend.waitFor(() -> !rent.isAdded()));
        String deals = Backend.asUser("mario", "password1", "GET", "users/me/deals", null);
        // Formatted as yyyy-MM-dd in Locale.US so the digits are ASCII whatever the default
        // locale; the check needs each date field only to start with that day, so a time part may
        // follow.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(start.getTime());
        String next = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end.getTime());
        assertTrue(deals, deals.contains("\"type\":2,") && deals.contains("\"start_date\":\"" + day) && deals.contains("\"end_date\":\"" + next));
    }

    /** Taps a date of the rent form, picks the day in its picker and confirms; the picker's first day. */
    private static long pickDate(SendOfferFragmentKotlin rent, int field, Calendar day) {
        rent.requireView().findViewById(field).performClick();
        DatePickerFragment picker = shown(rent.getChildFragmentManager(), DatePickerFragment.class);
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // updateDate moves the dialog to the wanted day; the positive button then reports it
        // through the dialog's listener.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Read before confirming, since the dialog is dismissed afterwards.
        long first = dialog.getDatePicker().getMinDate();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the picker to leave so the next tap on a date field opens a fresh one.
        assertTrue(Backend.waitFor(() -> !picker.isAdded()));
        return first;
    }

    /** Adds an address in Milano, Italy through the addresses list's form. */
    public static void addAddress(MyAddressesFragment mine, String name, String line) {
        // The container opens a blank form as a child of the addresses list.
        mine.requireView().findViewById(R.id.my_addresses_container).performClick();
        FormAddressFragment form = step(mine, FormAddressFragment.class);
        View root = form.requireView();
        type(root, R.id.new_address_full_name, name);
        type(root, R.id.new_address_line1, line);
        type(root, R.id.new_address_city, "Milano");
        type(root, R.id.new_address_region, "MI");
        type(root, R.id.new_address_postal_code, "20100");
        type(root, R.id.new_address_phone, "0212345");
        // The country field opens a picker dialog above the form.
        root.findViewById(R.id.new_address_country_container).performClick();
        RecyclerView countries = find(step(form, PickerDialog.class).requireView(), RecyclerView.class);
        List<XTCountryLocale> all = XTCountryLocale.getAllCountries();
        // Scrolls to the IT entry first, because a RecyclerView has children only for rows near
        // the visible window; findFirst().get() throws if no country has that id.
        countries.scrollToPosition(all.indexOf(all.stream().filter(c -> "IT".equals(c.getId())).findFirst().get()));
        // Rows show the name from getValueFromKey, not the code, so the row is matched by that
        // name.
        String italy = XTCountryLocale.getValueFromKey("IT");
        assertTrue(listShows(countries, italy));
        countries.getChildAt(rowIndex(countries, italy)).performClick();
        // Clicked directly rather than through press, so the send button's enabled state is not
        // asserted here.
        root.findViewById(R.id.new_address_send).performClick();
        // Either flag counts: when checked, the form may still be in its removal or already
        // detached.
        assertTrue(Backend.waitFor(() -> form.isRemoving() || !form.isAdded()));
    }
}
