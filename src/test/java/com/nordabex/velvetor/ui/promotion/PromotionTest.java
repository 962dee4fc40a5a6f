/*
 * Redeems promotion codes through the profile page's promotion screen and checks the result twice:
 * by the toast the screen shows, and by the balance the server reports for the signed-in user
 * through Backend.asUser. redeem opens a fresh promotion screen for each code and waits until it
 * is gone again, so repeated redemptions do not reuse a screen.
 */
package com.nordabex.velvetor.ui.promotion;

import static com.nordabex.velvetor.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.profile.ProfileDetailFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Redeeming promotion codes from the profile tab against the backend stand-in's seeded codes. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    private MainActivity main;

    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    @Test
    public void aValidCodeAddsItsCreditsOnceAnUnknownIsRefused() throws Exception {
        main = Screens.startSignedIn("mario", "password1");
        main.findViewById(R.id.navigation_profile).performClick();

        redeem("NATALE20", "Coupon redeemed.");
        assertEquals(25, balance());
        // Redeeming the same code a second time is refused with the same text as an unknown code,
        // and the balance stays at 25.
        redeem("NATALE20", "This coupon is not valid.");
        redeem("NOPE", "This coupon is not valid.");
        assertEquals(25, balance());
    }

    /** Opens the redeem screen from the profile page, sends the code; waits for the toast. */
    private void redeem(String code, String toast) {
        ProfileDetailFragment profile = shown(main.getActive().getChildFragmentManager(), ProfileDetailFragment.class);
        assertTrue(Backend.waitFor(profile::isResumed));
        profile.requireView().findViewById(R.id.profile_promotion_button).performClick();
        PromotionFragment promotion = shown(main.getActive().getChildFragmentManager(), PromotionFragment.class);
        assertTrue(Backend.waitFor(() -> promotion.getView() != null));
        ((EditText) promotion.requireView().findViewById(R.id.coupon_code)).setText(code);
        // The refusal text is the same twice in a row, so the toast record is cleared before
        // sending. Without this, the earlier toast would end the wait before the new answer
        // arrived.
        ShadowToast.reset();
        promotion.requireView().findViewById(R.id.coupon_send).performClick();
        assertTrue(Backend.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
        // The screen may close by itself after an answer. Back is pressed only if it is still
        // there, and the wait makes sure it is removed before the next redeem looks for a new one.
        if (promotion.isAdded()) main.onBackPressed();
        assertTrue(Backend.waitFor(() -> !promotion.isAdded()));
    }

    private static int balance() throws Exception {
        // Reads user 1's balance from the server as mario, not from the screen.
        return new JSONObject(Backend.asUser("mario", "password1", "GET", "users/1/balance", null)).getInt("balance");
    }
}
