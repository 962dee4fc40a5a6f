/*
 * Drives MainActivity under Robolectric with the Backend helper through three starts. Without an
 * account it opens login for a result. With an account it shows the bottom navigation with explore
 * selected. After the server has dropped the token, the next request removes the account and
 * reopens login. Backend.resetSingletons runs around every test so one test's state cannot reach
 * the next.
 */
package com.nordabex.velvetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.PrivateAuthActivity;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.home.ExploreFragment;
import com.nordabex.velvetor.ui.login.LoginActivity;
import com.nordabex.velvetor.utils.AccountManagerWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The app's singletons go before and after each test: a Volley answer still in flight when a
     * test ends can rebuild one on the old Application.
     */
    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    @Test
    public void startWithoutAccountOpensLogin() {
        // Only start is called, without signIn, so there is no account when the activity is set
        // up.
        Backend.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(PrivateAuthActivity.RequestCode.CODE_AUTHENTICATION, login.requestCode);
    }

    @Test
    public void startWithAccountShowsTheFiveTabsExploreFirst() {
        Backend.signIn("mario", "password1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The active tab is set asynchronously, so the assertions wait for it before reading the
        // navigation.
        Backend.waitFor(() -> main.getActive() != null);
        BottomNavigationView navigation = main.findViewById(R.id.main_navigation);
        assertEquals(5, navigation.getMenu().size());
        assertTrue(main.getActive() instanceof ExploreFragment);
        assertEquals(R.id.navigation_explore, navigation.getSelectedItemId());
    }

    @Test
    public void requestAnsweredUnauthorizedRemovesTheAccountAndOpensLogin() throws Exception {
        Account account = Backend.signIn("mario", "password1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getActive() != null);
        // The backend forgets the token behind the app's back.
        HttpURLConnection logout = (HttpURLConnection) new URL(Client.getInstance().getBaseUrl() + "users/logout").openConnection();
        String token = AccountManagerWrapper.getInstance().getAccountAuthToken(account);
        // Basic authentication with the token as username and an empty password, encoded as the
        // token followed by a colon.
        logout.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((token + ":").getBytes()));
        assertEquals(200, logout.getResponseCode());

        // Opening the profile tab makes the app send a request with the stale token.
        main.findViewById(R.id.navigation_profile).performClick();

        assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        // No accounts of the app's type left shows the stale account was removed.
        assertEquals(0, AccountManager.get(main).getAccountsByType("com.nordabex.velvetor").length);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(PrivateAuthActivity.RequestCode.CODE_AUTHENTICATION, login.requestCode);
    }
}
