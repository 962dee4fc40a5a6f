package com.nordabex.velvetor.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.PrivateAuthActivity;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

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
    public void logoutFromSettingsRemovesTheAccountAndOpensLogin() {
        Backend.signIn("mario", "password1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getActive() != null, 2000);
        main.findViewById(R.id.navigation_profile).performClick();
        assertTrue(Backend.waitFor(() -> page(main, ProfileDetailFragment.class) != null, 5000));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertTrue(Backend.waitFor(() -> page(main, SettingsFragment.class) != null, 2000));

        page(main, SettingsFragment.class).findViewById(R.id.settings_logout).performClick();

        assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000));
        assertEquals(0, AccountManager.get(main).getAccountsByType("com.nordabex.velvetor").length);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(PrivateAuthActivity.RequestCode.CODE_AUTHENTICATION, login.requestCode);
    }

    /** The view of the profile tab's page of that class, once it has one. */
    static View page(MainActivity main, Class<? extends Fragment> type) {
        if (!(main.getActive() instanceof ProfileFragment)) return null;
        for (Fragment page : main.getActive().getChildFragmentManager().getFragments()) {
            if (type.isInstance(page) && page.getView() != null) return page.getView();
        }
        return null;
    }
}
