/*
 * Robolectric tests that open the settings page from MainActivity's profile tab and check each of
 * its actions: logout, the version and privacy link, resetting tutorials, changing the e-mail and
 * changing the password. openSettings signs in through Backend, builds MainActivity and keeps its
 * controller and activity in fields that the other helpers and tests read, so it must run first in
 * every test. Pages are looked up with page and pageFragment. These search only the child
 * fragments of the active ProfileFragment and return null until a match has a view, which lets
 * Backend.waitFor poll for them. Outcomes are checked on screen through toasts, started intents
 * and AccountManager, and on the server through signsIn, which logs in again through the app's own
 * Client.
 */
package com.nordabex.velvetor.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.PrivateAuthActivity;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.network.AuthenticationData;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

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

    /**
     * Kept as a field so a test can move the activity through pause, stop, start and resume after
     * the settings are open.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Opens the settings from the profile tab's menu, signed in as that user. */
    private View openSettings(String username, String password) {
        Backend.signIn(username, password);
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // views exist for the click below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Backend.waitFor(() -> main.getActive() != null);
        main.findViewById(R.id.navigation_profile).performClick();
        // the user is bound once the profile shows the username
        assertTrue(Backend.waitFor(() -> page(main, ProfileDetailFragment.class) != null && username.contentEquals(
                ((TextView) page(main, ProfileDetailFragment.class).findViewById(R.id.profile_username)).getText())));
        // The menu item goes through the activity's options handling, and the settings page then
        // shows up among the profile tab's child fragments, which the next line polls for.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertTrue(Backend.waitFor(() -> page(main, SettingsFragment.class) != null));
        return page(main, SettingsFragment.class);
    }

    /**
     * Taps the settings row with the given id and returns the view of the page it opens, failing
     * the test if no fragment of that type gets a view in the profile tab.
     */
    private View open(View settings, int id, Class<? extends Fragment> type) {
        settings.findViewById(id).performClick();
        assertTrue(Backend.waitFor(() -> page(main, type) != null));
        return page(main, type);
    }

    /** The next activity the app starts for a result, once it has. */
    private ShadowActivity.IntentForResult startedForResult() {
        // The peek leaves the intent queued, so polling does not use it up, and the get below then
        // takes that same intent off the queue.
        assertTrue(Backend.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Puts the whole text in at once instead of typing it key by key.
     */
    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Whether the backend lets this user in, through the app's Client (a refusal ends in a logout). */
    private static boolean signsIn(String username, String password) {
        // A null value means no callback has run yet, so the wait below ends only once onSuccess
        // or onFailure has stored true or false. If neither runs, the assertion at the end of the
        // wait fails.
        AtomicReference<Boolean> answer = new AtomicReference<>();
        Client.getInstance().login(username, password, new NetworkCallback<AuthenticationData>() {
            @Override
            public void onSuccess(AuthenticationData result) {
                answer.set(true);
            }

            @Override
            public void onFailure(NetworkError error) {
                answer.set(false);
            }
        });
        assertTrue(Backend.waitFor(() -> answer.get() != null));
        return answer.get();
    }

    @Test
    public void logoutFromSettingsRemovesTheAccountAndOpensLogin() {
        View settings = openSettings("mario", "password1");

        settings.findViewById(R.id.settings_logout).performClick();

        ShadowActivity.IntentForResult login = startedForResult();
        // After logout, AccountManager holds no account of the app's type, so the stored login is
        // gone as well as the screen.
        assertEquals(0, AccountManager.get(main).getAccountsByType("com.nordabex.velvetor").length);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login screen is started for a result with the authentication request code, so its
        // answer returns to the calling activity.
        assertEquals(PrivateAuthActivity.RequestCode.CODE_AUTHENTICATION, login.requestCode);
    }

    @Test
    public void settingsShowTheVersionOpenTheLinksAndResetTheTutorials() {
        View settings = openSettings("mario", "password1");
        // The version row shows the text 1.0 as soon as the page opens, without waiting.
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.settings_version_value)).getText().toString());
        settings.findViewById(R.id.settings_privacy).performClick();
        // Opening the privacy row starts a plain ACTION_VIEW intent whose data is the URL from the
        // privacy_url string resource.
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(main.getString(R.string.privacy_url), privacy.getDataString());
        // The tutorial reset asks first. Pressing the dialog's positive button confirms, and the
        // success toast is polled because it may come later than the click.
        settings.findViewById(R.id.settings_restart_tutorial).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.waitFor(() -> main.getString(R.string.tutorial_restart_success).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void changedEmailSignsOutAsksToSignInAgainAndIsTheNewLogin() {
        Backend.signUp("daisy_settings", "password4");
        View settings = openSettings("daisy_settings", "password4");
        // screens made meanwhile for another user change nothing here
        User luigi = new User();
        // This second user's address differs from the signed-in one, so the check on the old
        // e-mail below would catch any screen that picked it up.
        luigi.email = "luigi@example.com";
        SettingsFragment.newInstance(luigi);
        settings.findViewById(R.id.settings_changemail).performClick();
        ChangeEmailFragment.newInstance(luigi);
        assertTrue(Backend.waitFor(() -> page(main, ChangeEmailFragment.class) != null));
        View email = page(main, ChangeEmailFragment.class);
        // The old address shown belongs to the signed-in user daisy_settings, not to the user
        // built above, although fragments were created for that user both before and after the
        // tap.
        assertEquals("E-mail: daisy_settings@example.com", ((TextView) email.findViewById(R.id.change_email_old_email)).getText().toString());
        type(email, R.id.change_email_new_email, "daisy.new@example.com");
        // Sending asks for confirmation in an AlertDialog, and the line below presses its positive
        // button.
        email.findViewById(R.id.change_email_send).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowActivity.IntentForResult login = startedForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login screen is told through the hasEmailChanged extra why it opened, and the
        // account is removed as with a logout.
        assertTrue(login.intent.getBooleanExtra("hasEmailChanged", false));
        assertEquals(0, AccountManager.get(main).getAccountsByType("com.nordabex.velvetor").length);
        // The changed address is now a valid login name with the unchanged password, checked on
        // the server through the app's Client.
        assertTrue(signsIn("daisy.new@example.com", "password4"));
    }

    @Test
    public void changedPasswordRefusesDifferingRepetitionsAndIsTheNewLogin() {
        // A newly signed-up user is used here, so the password change touches no login the other
        // tests rely on.
        Backend.signUp("peach_settings", "password4");
        View settings = openSettings("peach_settings", "password4");
        View password = open(settings, R.id.settings_changepassword, ChangePasswordFragment.class);
        type(password, R.id.settings_changepassword_old, "password4");
        type(password, R.id.settings_changepassword_new, "password44");
        // The repeat differs from the new password, so the submit is refused locally. The
        // code_1010 toast is asserted at once, with no wait, because no request is made.
        type(password, R.id.settings_changepassword_repeat, "password45");
        password.findViewById(R.id.settings_changepassword_submit).performClick();
        assertEquals(main.getString(R.string.code_1010), ShadowToast.getTextOfLatestToast());

        // Only the repeat is corrected. The old and new fields keep what was typed above.
        type(password, R.id.settings_changepassword_repeat, "password44");
        password.findViewById(R.id.settings_changepassword_submit).performClick();
        assertTrue(Backend.waitFor(() -> main.getString(R.string.change_psw_successfull).equals(ShadowToast.getTextOfLatestToast())));
        // On success the password page closes itself, so it no longer appears among the profile
        // tab's pages.
        assertTrue(Backend.waitFor(() -> page(main, ChangePasswordFragment.class) == null));
        assertTrue(signsIn("peach_settings", "password44"));
    }

    @Test
    public void changedPasswordIsSentWithoutTheSpacesAroundIt() {
        // submitNewPassword always types the repeat as password44. Here the new value is
        // password44 followed by a space, so it only matches the repeat, and the change only
        // succeeds, once the surrounding spaces are removed. The login check below confirms that
        // the trimmed form was stored.
        submitNewPassword("toad_settings", "password44 ");
        assertTrue(Backend.waitFor(() -> main.getString(R.string.change_psw_successfull).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(signsIn("toad_settings", "password44"));
    }

    @Test
    public void changedPasswordAnsweredAfterLeavingTheScreenStillToasts() {
        submitNewPassword("luigi_settings", "password44");
        // Back leaves the password page before the server answers. The toast must still appear,
        // and the settings page under it stays.
        main.onBackPressed();
        assertTrue(Backend.waitFor(() -> main.getString(R.string.change_psw_successfull).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(page(main, SettingsFragment.class) != null);
    }

    @Test
    public void changedPasswordAnsweredInTheBackgroundClosesTheScreenOnReturn() {
        submitNewPassword("mario_settings", "password44");
        // Stopping the activity makes the answer arrive while it is in the background. The toast
        // still shows, but the page may only close once the activity is started and resumed again.
        controller.pause().stop();
        assertTrue(Backend.waitFor(() -> main.getString(R.string.change_psw_successfull).equals(ShadowToast.getTextOfLatestToast())));
        controller.start().resume();
        // After returning, the password page is gone and the settings page is again the one
        // showing.
        assertTrue(Backend.waitFor(() -> page(main, ChangePasswordFragment.class) == null && page(main, SettingsFragment.class) != null));
    }

    /** Signs up the user with password4, opens its password screen and submits that new password, repeated as password44. */
    private void submitNewPassword(String user, String newPassword) {
        // Every caller starts from password4. This is also the old password typed below.
        Backend.signUp(user, "password4");
        View password = open(openSettings(user, "password4"), R.id.settings_changepassword, ChangePasswordFragment.class);
        type(password, R.id.settings_changepassword_old, "password4");
        type(password, R.id.settings_changepassword_new, newPassword);
        type(password, R.id.settings_changepassword_repeat, "password44");
        password.findViewById(R.id.settings_changepassword_submit).performClick();
    }

    /** The view of the profile tab's page of that class, once it has one. */
    static View page(MainActivity main, Class<? extends Fragment> type) {
        Fragment page = pageFragment(main, type);
        return page == null ? null : page.getView();
    }

    static Fragment pageFragment(MainActivity main, Class<? extends Fragment> type) {
        // Settings pages live in the child fragment manager of the profile tab's ProfileFragment.
        // Any other active tab means no page.
        if (!(main.getActive() instanceof ProfileFragment)) return null;
        for (Fragment page : main.getActive().getChildFragmentManager().getFragments()) {
            // A fragment without a view counts as absent, so a page still being created or already
            // torn down does not satisfy a wait.
            if (type.isInstance(page) && page.getView() != null) return page;
        }
        return null;
    }
}
