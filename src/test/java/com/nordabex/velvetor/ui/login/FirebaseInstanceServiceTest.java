/*
 * Checks two jobs of FirebaseInstanceService: a new push token is registered as a device of the
 * signed-in user, and a tapped push notification brings MainActivity to the activity tab, whether
 * the activity is being launched or is already running. Each test signs in through Backend first.
 * Singletons are reset before and after each test, and the push listener is cleared afterwards.
 * tappedNotification feeds a data message to a freshly created service and returns the intent
 * inside the notification it posts, which the tests then deliver as a launch intent or a new
 * intent.
 */
package com.nordabex.velvetor.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.activity.ActivityFragment;
import com.nordabex.velvetor.ui.home.ExploreFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseInstanceServiceTest {

    /**
     * A response still in flight from the previous test can rebuild a singleton on that test's
     * Application after its @After: they are dropped again.
     */
    @Before
    public void setUp() {
        Backend.resetSingletons();
    }

    @After
    public void tearDown() {
        // Clears the static push listener before the singletons are dropped, so the next test
        // starts without one.
        FirebaseInstanceService.setPushListener(null);
        Backend.resetSingletons();
    }

    @Test
    public void newTokenIsRegisteredAsADeviceOfTheSignedInUser() {
        Backend.signIn("mario", "password1");
        // The client's user id is a numeric string; the backend lists device tokens under the
        // parsed number.
        long me = Long.parseLong(Client.getInstance().getUserId());
        FirebaseInstanceService service = Robolectric.buildService(FirebaseInstanceService.class).create().get();

        service.onNewToken("fcm-token-mario");

        // The token reaches the backend asynchronously, so the test polls until it appears among
        // this user's device tokens.
        assertTrue(Backend.waitFor(() -> Backend.start().deviceTokens(me).contains("fcm-token-mario")));
    }

    @Test
    public void tappedPushNotificationOpensTheActivityTab() {
        Backend.signIn("mario", "password1");
        Intent tapped = tappedNotification();

        // The tapped intent is the launch intent here, so MainActivity reads it during setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();

        assertTrue(Backend.waitFor(() -> main.getActive() instanceof ActivityFragment));
        assertEquals(R.id.navigation_activity, ((BottomNavigationView) main.findViewById(R.id.main_navigation)).getSelectedItemId());
    }

    @Test
    public void pushNotificationTappedWhileTheAppRunsOpensTheActivityTab() {
        Backend.signIn("mario", "password1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the default tab first, so the later switch can only come from the new intent.
        assertTrue(Backend.waitFor(() -> controller.get().getActive() instanceof ExploreFragment));

        // newIntent hands the intent to the running activity rather than creating a new one.
        controller.newIntent(tappedNotification());

        assertTrue(Backend.waitFor(() -> controller.get().getActive() instanceof ActivityFragment));
    }

    /** A deal push reaches the service; returns what its notification opens when tapped. */
    private static Intent tappedNotification() {
        FirebaseInstanceService service = Robolectric.buildService(FirebaseInstanceService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("velvetor@fcm.googleapis.com").setData(Map.of(
                "title", "Velvetor", "body", "New offer", "category", "dealAction", "badge", "1",
                "target", "{\"type\":1}")).build());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow manager returns the notification posted under id 1410; if none was posted,
        // the next line fails on null.
        Notification notification = shadowOf(notifications).getNotification(1410);
        // The PendingIntent is not fired by Robolectric, so its saved intent is taken out and
        // started by the test itself.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
