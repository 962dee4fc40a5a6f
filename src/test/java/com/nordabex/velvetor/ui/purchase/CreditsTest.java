/*
 * Tests buying credits through the real Play Billing library. A billing service is registered on
 * the Robolectric application, and InAppBillingService.checkout produces the purchase results. The
 * first test runs the full path from the credits screen: the price tap starts
 * ProxyBillingActivity, the test runs the checkout on the intent that activity starts, and then
 * hands the result back to it. The second test skips the UI and sends orders straight to the
 * server's playstore/orders endpoint to check which purchase tokens it credits. Balances are
 * compared both on the screen and through Backend.asUser.
 */
package com.nordabex.velvetor.ui.purchase;

import static com.nordabex.velvetor.Screens.listShows;
import static com.nordabex.velvetor.Screens.rowIndex;
import static com.nordabex.velvetor.Screens.rows;
import static com.nordabex.velvetor.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.billing.InAppBillingService;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.profile.ProfileDetailFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The credits screen from the profile tab, the real Play Billing library talking to the Play
 * Store's billing stand-in (InAppBillingService) and the backend stand-in checking its tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

    private MainActivity main;

    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    /** The device has the Play Store: its billing service resolves and binds to the stand-in. */
    static void installPlayStore() {
        // The package manager must resolve the billing bind intent to a service, and the shadow
        // application must return the binder when bindService is called with that intent and the
        // resolved component set. Both registrations are made here.
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = InAppBillingService.PACKAGE;
        info.serviceInfo.name = InAppBillingService.class.getName();
        Intent bind = new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.PACKAGE);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        ComponentName play = new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(play), play, InAppBillingService.binder(app));
    }

    @Test
    public void buyCreditsPaidAndUnpaid() {
        // The Play Store is installed before MainActivity starts, so any billing connection made
        // while the screen opens already finds the service.
        installPlayStore();
        main = Screens.startSignedIn("mario", "password1");
        main.findViewById(R.id.navigation_profile).performClick();
        ProfileDetailFragment profile = shown(main.getActive().getChildFragmentManager(), ProfileDetailFragment.class);
        profile.requireView().findViewById(R.id.profile_credits_button).performClick();
        CreditsFragment credits = shown(profile.getChildFragmentManager(), CreditsFragment.class);
        RecyclerView items = credits.requireView().findViewById(R.id.credits_recycler);
        RecyclerView history = ((VelvetorLoadingRecyclerView) credits.requireView().findViewById(R.id.credits_summary_recycler)).getRecyclerView();
        // The product list comes from the billing service and shows the 50-credit row. Its first
        // row is the 10-credit product.
        assertTrue(listShows(items, "50 crediti 3,99 €"));
        assertTrue(rows(items).get(0).contains("10 crediti 0,99 €"));
        assertTrue(listShows(history, "Crediti di benvenuto"));
        // mario starts at 5 credits, with the welcome credits listed in the history.
        assertTrue(balanceIs(credits, "5"));

        // Only the next checkout is granted as paid, so 5 plus the 50 bought gives 55.
        InAppBillingService.grantNextPurchase();
        buy(items, "50 crediti");
        assertTrue(balanceIs(credits, "55"));

        buy(items, "10 crediti");   // nothing granted: pending, refused by the backend
        assertTrue(Backend.waitFor(() -> "The purchase could not be verified.".equals(ShadowToast.getTextOfLatestToast())));
        // The refused purchase leaves the server balance at 55, as well as the one shown on
        // screen.
        assertEquals("55", balanceFromBackend());
        assertTrue(balanceIs(credits, "55"));
    }

    /** The backend credits a Play order only for a paid token Google Play issued for that product, once. */
    @Test
    public void playOrdersNeedAPaidTokenUsedOnce() throws Exception {
        Backend.start();
        // Builds the billing service's binder on the application. No screen is started in this
        // test; the checkouts below are called directly.
        InAppBillingService.binder(RuntimeEnvironment.getApplication());
        InAppBillingService.grantNextPurchase();
        JSONObject paid = purchase("credits_10");
        // The first order with a paid token for credits_10 is answered with the 10 credits it
        // adds.
        assertEquals(10, new JSONObject(order(paid.getString("productId"), paid.getString("orderId"), paid.getString("purchaseToken"))).getInt("credits"));
        // Sending the same order and token again is refused, so a token credits only once.
        assertRefused(paid.getString("productId"), paid.getString("orderId"), paid.getString("purchaseToken"));
        // A token that no checkout issued is refused.
        assertRefused("credits_10", "GPA.0000-0000-0000-99999", "made-up-token");
        InAppBillingService.grantNextPurchase();
        JSONObject other = purchase("credits_10");
        // A paid token bought for credits_10 but sent as credits_120 is refused, because the
        // product must match the token.
        assertRefused("credits_120", other.getString("orderId"), other.getString("purchaseToken"));
        // Only the first order was credited, so mario's 5 credits became 15.
        assertEquals("15", balanceFromBackend());
    }

    private static JSONObject purchase(String productId) throws Exception {
        // The checkout intent names the app's package and the product. The purchase JSON comes
        // back in the INAPP_PURCHASE_DATA extra.
        Intent buy = new Intent(InAppBillingService.CHECKOUT_ACTION).putExtra("packageName", "com.nordabex.velvetor").putExtra("productId", productId);
        return new JSONObject(InAppBillingService.checkout(buy).getStringExtra("INAPP_PURCHASE_DATA"));
    }

    private static String order(String productId, String orderId, String token) throws Exception {
        // Sent as mario with a form-encoded body. rif_user=1 is the id the balance helpers read as
        // mario's.
        return Backend.asUser("mario", "password1", "POST", "playstore/orders",
                "rif_user=1&google_product_id=" + productId + "&google_transaction_id=" + orderId + "&google_purchase_token=" + token);
    }

    /**
     * Backend.asUser reports a failed request as an AssertionError whose message ends with the
     * status. Only a 400 counts as the expected refusal; any other status fails the assertion. A
     * request that succeeds falls through to the error below.
     */
    private static void assertRefused(String productId, String orderId, String token) throws Exception {
        try {
            order(productId, orderId, token);
        } catch (AssertionError refused) {
            assertTrue(refused.getMessage(), refused.getMessage().endsWith(": 400"));
            return;
        }
        throw new AssertionError("credited: " + token);
    }

    /** Taps the row's price; the Play checkout runs to its end and hands its result back. */
    private void buy(RecyclerView items, String row) {
        // The price view of the row whose text contains the given label is tapped, so the row is
        // found by its text, not by its position.
        items.getChildAt(rowIndex(items, row)).findViewById(R.id.buy_credit_price).performClick();
        Intent proxy = next();
        assertEquals(ProxyBillingActivity.class.getName(), proxy.getComponent().getClassName());
        // Robolectric does not run started activities, so the proxy activity is built from the
        // intent the library started. That activity then starts the checkout, and the next started
        // intent is the checkout request.
        ActivityController<ProxyBillingActivity> billing = Robolectric.buildActivity(ProxyBillingActivity.class, proxy).setup();
        Intent result = InAppBillingService.checkout(next());
        // The checkout result is delivered to the proxy activity under the request code of its
        // last IntentSender request, the one the library is waiting on.
        shadowOf(billing.get()).callOnActivityResult(shadowOf(billing.get()).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
    }

    private Intent next() {
        // The array holds the value across the lambda. Each poll calls getNextStartedActivity,
        // which removes the intent it returns, so the first non-null intent is kept and returned
        // here.
        Intent[] next = new Intent[1];
        assertTrue(Backend.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return next[0];
    }

    private static boolean balanceIs(CreditsFragment credits, String balance) {
        TextView shown = credits.requireView().findViewById(R.id.credits_available_credits);
        // Polls the shown balance as text, so 55 means the string 55 in the available-credits
        // view.
        return Backend.waitFor(() -> balance.equals(shown.getText().toString()));
    }

    /**
     * Checked exceptions are turned into AssertionError, so this helper can be called inside
     * assertEquals without a throws clause.
     */
    private static String balanceFromBackend() {
        try {
            return String.valueOf(new JSONObject(Backend.asUser("mario", "password1", "GET", "users/1/balance", null)).getInt("balance"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
