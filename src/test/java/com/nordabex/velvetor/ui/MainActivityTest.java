package com.nordabex.velvetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.PrivateAuthActivity;
import com.nordabex.velvetor.ui.home.ExploreFragment;
import com.nordabex.velvetor.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        Backend.resetSingletons();
    }

    @Test
    public void startWithoutAccountOpensLogin() {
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
        Backend.waitFor(() -> main.getActive() != null, 2000);
        BottomNavigationView navigation = main.findViewById(R.id.main_navigation);
        assertEquals(5, navigation.getMenu().size());
        assertTrue(main.getActive() instanceof ExploreFragment);
        assertEquals(R.id.navigation_explore, navigation.getSelectedItemId());
    }
}
