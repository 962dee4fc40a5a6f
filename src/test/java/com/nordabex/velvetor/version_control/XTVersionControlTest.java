package com.nordabex.velvetor.version_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.home.ExploreFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class XTVersionControlTest {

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
        // Set back before the reset so the next test's first version check meets no warning or
        // block.
        Backend.start().setVersionMode("NONE");
        // The flag is static and outlives the activity, so it is restored here instead of being
        // left at whatever the last version answer set.
        Client.isVersionOK = true;
        Backend.resetSingletons();
    }

    @Test
    public void warningFromTheBackendShowsItsDialogOverExplore() {
        Backend.start().setVersionMode("WARNING");
        MainActivity main = signedInMain();

        // The version answer arrives asynchronously, so the dialog is polled for rather than
        // looked up once.
        assertTrue(Backend.waitFor(() -> versionDialog(main) != null));
        InfoFragment dialog = versionDialog(main);
        assertTrue(dialog.getParentFragment() instanceof ExploreFragment);
        assertEquals(main.getString(R.string.versionControlWarningDescription), dialog.mBodyTextView.getText().toString());
        assertTrue(dialog.isCancelable());
        assertTrue(Client.isVersionOK);
    }

    @Test
    public void blockShowsAFixedDialogAndStopsFurtherRequests() {
        Backend.start().setVersionMode("BLOCK");
        MainActivity main = signedInMain();

        assertTrue(Backend.waitFor(() -> versionDialog(main) != null));
        InfoFragment dialog = versionDialog(main);
        assertEquals(main.getString(R.string.versionControlBlockDescription), dialog.mBodyTextView.getText().toString());
        assertFalse(dialog.isCancelable());
        // Refused at once, without a round trip to the backend.
        AtomicReference<NetworkError> refused = new AtomicReference<>();
        Client.getInstance().verifyPreSignup("nuovo", "nuovo@example.com", new NetworkCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFailure(NetworkError error) {
                refused.set(error);
            }
        });
        // verifyPreSignup fails inside the call itself, so refused is already set here. Had it
        // gone to the backend, refused would still be null and this line would throw.
        assertEquals(100, refused.get().getInternalCode());
    }

    @Test
    public void liftedBlockClosesTheDialogAndRebuildsExplore() {
        Backend.start().setVersionMode("BLOCK");
        MainActivity main = signedInMain();
        assertTrue(Backend.waitFor(() -> versionDialog(main) != null));
        // Remembered so that the wait below can tell when the blocked explore has been replaced by
        // a new instance.
        Fragment blockedExplore = main.getActive();

        Backend.start().setVersionMode("NONE");
        // Triggers the check directly after the mode change instead of waiting for the app's next
        // check.
        XTVersionControl.getInstance().checkVersion();

        assertTrue(Backend.waitFor(() -> versionDialog(main) == null && main.getActive() != blockedExplore));
        assertTrue(Client.isVersionOK);
        assertTrue(main.getActive() instanceof ExploreFragment && main.getActive().isVisible());
        // Exactly one ExploreFragment shows that the rebuild replaced the old screen rather than
        // adding a second one.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ExploreFragment).count());
    }

    /**
     * On a device AccountManager posts the account check that leads to version/check, so its
     * answer finds MainActivity resumed, known to Client as the screen on display. Robolectric
     * runs that check inside onStart: the requests wait until the activity is up.
     */
    private static MainActivity signedInMain() {
        Backend.signIn("mario", "password1");
        RequestQueue queue = Client.getInstance().getRequestQueue();
        // Stopping the queue holds the sign-in responses until setup() has taken the activity to
        // resumed. Restarting it at 177 then lets the version answer find the activity on display.
        queue.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        queue.start();
        return main;
    }

    /** The version dialog XTVersionControl put in a fragment of the activity, once it shows. */
    private static InfoFragment versionDialog(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                // A null mBodyTextView means the dialog's view isn't created yet. Skipping such
                // dialogs lets callers read its text as soon as one is returned.
                if (child instanceof InfoFragment && ((InfoFragment) child).mBodyTextView != null) return (InfoFragment) child;
            }
        }
        return null;
    }
}
