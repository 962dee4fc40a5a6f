/*
 * Drives LoginActivity through its screens as a user would: intro slides, email sign-in, sign-up
 * with profiling, Facebook and Google sign-in, and password recovery and replacement. Each test
 * checks what the UI shows and what ends up in AccountManager or on the backend. Backend is
 * started before the activity is built, and singletons are reset before and after every test. tap
 * and type idle the main looper so posted UI work runs. Network answers arrive asynchronously, so
 * their outcomes are polled with Backend.waitFor. Several tests pause, stop or destroy the
 * activity through an ActivityController while a request is in flight, then check that the answer
 * still toasts or moves the flow on once the user returns.
 */
package com.nordabex.velvetor.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.network.AuthenticationData;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.picker.CountryDialog;
import com.nordabex.velvetor.ui.picker.GenderDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;

/**
 * The login jobs through LoginActivity and its fragments, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Account type under which accounts are stored; with "USER" appended it also names the auth
     * token type read in assertBackendAcceptsToken.
     */
    private static final String TYPE = "com.nordabex.velvetor";

    /**
     * Runs both before and after each test, so no singleton bound to another test's Application
     * survives into this one.
     */
    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    @Test
    public void introSlidesThenButtonsOpenTheFlowInTheirMode() {
        LoginActivity login = startLogin();
        ViewPager2 pager = login.findViewById(R.id.intro_pager);
        String[] titles = login.getResources().getStringArray(R.array.intro_slide_titles);
        assertEquals(5, pager.getAdapter().getItemCount());
        // Through the slides and back again, so that pages are recycled on the way.
        for (int page : new int[]{0, 1, 2, 3, 4, 3, 2, 1, 0}) {
            pager.setCurrentItem(page, false);
            idle();
            // The pager's first child is its inner RecyclerView; the holder for the page exists
            // only once layout has run, which the idle above ensures.
            View shown = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(page).itemView;
            // The title view is looked up inside the item's first child, so a recycled page must
            // show its own title after the back-and-forth.
            assertEquals(titles[page], text(((ViewGroup) shown).getChildAt(0), R.id.intro_item_title));
        }

        TextView signIn = login.findViewById(R.id.intro_signin);
        TextView signUp = login.findViewById(R.id.intro_signup);
        assertEquals(login.getString(R.string.vc_title_login), signIn.getText().toString());
        assertEquals(login.getString(R.string.vc_title_register), signUp.getText().toString());

        tap(signIn);
        // Tapping an intro button puts SignInFlowFragment in the login container; the sign-in
        // screen is its child, and the flow's title tells which mode it opened in.
        assertTrue(flowChild(login) instanceof SignInFragment);
        assertEquals(login.getString(R.string.vc_title_login), text(login, R.id.signin_flow_title));

        // Back from the flow must return to the intro.
        login.onBackPressed();
        idle();
        assertTrue(top(login) instanceof IntroFragment);
        tap(login.findViewById(R.id.intro_signup));
        assertTrue(flowChild(login) instanceof SignUpFragment);
        assertEquals(login.getString(R.string.vc_title_register), text(login, R.id.signin_flow_title));
    }

    @Test
    public void signInWithEmailAndPasswordStoresTheAccount() {
        LoginActivity login = openFlow(R.id.intro_signin);
        signIn(login, "mario@example.com", "password1");

        // Sign-in completes asynchronously; success finishes the activity with RESULT_OK.
        assertTrue(Backend.waitFor(login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account[] accounts = AccountManager.get(login).getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals("mario@example.com", accounts[0].name);
        // The user id is stored as account user data and must match the backend's id for this
        // user, 1 here.
        assertEquals("1", AccountManager.get(login).getUserData(accounts[0], "__VELVETOR_USER_ID__"));
        assertBackendAcceptsToken(accounts[0]);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNoAccount() {
        LoginActivity login = openFlow(R.id.intro_signin);
        signIn(login, "mario@example.com", "wrong-password");

        // The toast arrives with the failed answer, so its presence marks that the answer has been
        // handled.
        assertTrue(Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(login.getString(R.string.code_1005), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals(0, AccountManager.get(login).getAccountsByType(TYPE).length);
        // The form is usable again for another try.
        assertTrue(login.findViewById(R.id.signin_submit).isEnabled());
    }

    @Test
    public void signUpThenProfilingShowsConfirmEmailAndRegistersTheUser() {
        LoginActivity login = openFlow(R.id.intro_signup);
        type(login, R.id.signup_email, "peach.login@example.com");
        type(login, R.id.signup_username, "peach_login");
        type(login, R.id.signup_password, "password9");
        type(login, R.id.signup_verify_password, "password9");
        tap(login.findViewById(R.id.signup_submit));
        // Profiling opens only after the backend accepts the sign-up.
        assertTrue(Backend.waitFor(() -> flowChild(login) instanceof ProfilingFragment));

        tap(login.findViewById(R.id.profiling_fragment_date_birth_container));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 here is May and the chosen birth date is
        // 1990-05-17.
        date.updateDate(1990, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(login.findViewById(R.id.profiling_fragment_gender_container));
        // Gender and country are picked from their dialogs' lists, taking the first row of each.
        pickFirst(flowChild(login), GenderDialog.class);
        tap(login.findViewById(R.id.profiling_fragment_country_container));
        pickFirst(flowChild(login), CountryDialog.class);
        tap(login.findViewById(R.id.profiling_fragment_policy));
        // Accepting only the policy leaves submit disabled; the terms must be accepted too.
        assertFalse(login.findViewById(R.id.profiling_fragment_signup_submit).isEnabled());
        tap(login.findViewById(R.id.profiling_fragment_terms));
        tap(login.findViewById(R.id.profiling_fragment_signup_submit));

        // Registration is answered asynchronously; the confirm-email dialog marks its success.
        assertTrue(Backend.waitFor(() -> infoDialog(login) != null));
        View info = infoDialog(login).requireView();
        assertEquals(login.getString(R.string.popup_confirm_email_after_registration_title), text(info, R.id.info_fragment_title));
        tap(info.findViewById(R.id.info_fragment_send_button));
        // The dialog's send button dismisses it, and the flow has returned to the intro.
        assertNull(infoDialog(login));
        // Signed up, the flow closes: the user signs in once the e-mail is confirmed.
        assertTrue(top(login) instanceof IntroFragment);

        AtomicReference<Object> answer = new AtomicReference<>();
        // Signing in through Client directly shows that the new user reached the backend,
        // independently of the UI.
        Client.getInstance().login("peach_login", "password9", callback(answer));
        assertTrue(Backend.waitFor(() -> answer.get() != null));
        assertTrue(answer.get() instanceof AuthenticationData);
    }

    @Test
    public void signUpFormShowsItsRulesAndTheTakenNameOrEmail() {
        LoginActivity login = openFlow(R.id.intro_signup);
        View submit = login.findViewById(R.id.signup_submit);
        type(login, R.id.signup_email, "mario-at-example.com");
        // Each field is checked as it is typed, so errors show before any submit.
        assertEquals(login.getString(R.string.code_1004), text(login, R.id.signup_email_error));
        type(login, R.id.signup_username, "mario rossi");
        assertEquals(login.getString(R.string.code_1003), text(login, R.id.signup_username_error));
        type(login, R.id.signup_password, "short");
        assertEquals(login.getString(R.string.short_password), text(login, R.id.signup_password_error));
        // The two passwords differ ("short" against "shorter"), so the confirm field reports the
        // mismatch.
        type(login, R.id.signup_verify_password, "shorter");
        assertEquals(login.getString(R.string.code_1010), text(login, R.id.signup_confirm_password_error));
        // Submit stays disabled while any field is invalid.
        assertFalse(submit.isEnabled());

        type(login, R.id.signup_email, "rossi.login@example.com");
        // The form is now valid, but the username already exists; that error comes from the
        // server, so the test waits for it.
        type(login, R.id.signup_username, "mario");
        type(login, R.id.signup_password, "password9");
        type(login, R.id.signup_verify_password, "password9");
        tap(submit);
        assertTrue(Backend.waitFor(() -> !text(login, R.id.signup_username_error).isEmpty()));
        assertEquals(login.getString(R.string.code_1001), text(login, R.id.signup_username_error));

        type(login, R.id.signup_username, "rossi_login");
        // Now the email is the one already taken.
        type(login, R.id.signup_email, "mario@example.com");
        tap(submit);
        assertTrue(Backend.waitFor(() -> !text(login, R.id.signup_email_error).isEmpty()));
        assertEquals(login.getString(R.string.code_1002), text(login, R.id.signup_email_error));
        // A rejected sign-up stays on the sign-up screen.
        assertTrue(flowChild(login) instanceof SignUpFragment);
    }

    @Test
    public void facebookSignInOfKnownUserLogsIn() {
        LoginActivity login = openFlow(R.id.intro_signin);
        // The current Facebook token is set beforehand; the backend already knows the user behind
        // this token, so the flow finishes without a further screen.
        setFacebookToken("facebook-luigi");
        tap(login.findViewById(R.id.facebook_login_container));

        assertTrue(Backend.waitFor(login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account[] accounts = AccountManager.get(login).getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals("facebook", AccountManager.get(login).getUserData(accounts[0], "__VELVETOR_USER_PROVIDER__"));
        assertBackendAcceptsToken(accounts[0]);
    }

    /**
     * Google's sign-in screen can't run here (no Play services): its answer, an account with the
     * server auth code and the id token, is handed back as the SDK's own result intent.
     */
    @Test
    public void googleSignInOfKnownUserLogsIn() throws Exception {
        LoginActivity login = openFlow(R.id.intro_signin);
        tap(login.findViewById(R.id.login_with_google_container));
        // Robolectric records the started activity instead of running it, so the request code can
        // be checked and the result sent back by hand.
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.GOOGLE_LOGIN_RC, google.requestCode);

        // The account is built from a JSON string holding the id token and server auth code, with
        // a far-future expiry.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject()
                .put("id", "1").put("email", "mario@example.com").put("tokenId", "google-mario")
                .put("serverAuthCode", "code-mario").put("expirationTime", Long.MAX_VALUE / 1000)
                .put("obfuscatedIdentifier", "mario").put("grantedScopes", new JSONArray()).toString());
        Intent answer = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Delivers the answer to LoginActivity's onActivityResult, as the SDK's own screen would.
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, answer);

        assertTrue(Backend.waitFor(login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account[] accounts = AccountManager.get(login).getAccountsByType(TYPE);
        assertEquals("google", AccountManager.get(login).getUserData(accounts[0], "__VELVETOR_USER_PROVIDER__"));
        assertBackendAcceptsToken(accounts[0]);
    }

    @Test
    public void facebookSignInOfUnknownUserRegistersOnTheThirdPartScreen() {
        LoginActivity login = openFlow(R.id.intro_signin);
        setFacebookToken("facebook-toad-login");
        tap(login.findViewById(R.id.facebook_login_container));
        // A token the backend doesn't know leads to the third-party screen, where a username and
        // password are chosen.
        assertTrue(Backend.waitFor(() -> flowChild(login) instanceof ThirdPartLoginFragment));

        // This username is already taken, so the server reports an error under the username field.
        type(login, R.id.thirdpart_username, "mario");
        type(login, R.id.thirdpart_password, "password8");
        type(login, R.id.thirdpart_verify_password, "password8");
        tap(login.findViewById(R.id.thirdpart_submit));
        assertTrue(Backend.waitFor(() -> !text(login, R.id.thirdpart_username_error).isEmpty()));
        assertEquals(login.getString(R.string.code_1001), text(login, R.id.thirdpart_username_error));

        type(login, R.id.thirdpart_username, "toad_login");
        // a language-only locale has no country, so no currency: the account is made without one
        Locale.setDefault(Locale.ITALIAN);
        tap(login.findViewById(R.id.thirdpart_submit));

        assertTrue(Backend.waitFor(login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account[] accounts = AccountManager.get(login).getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        // The account is named by the chosen username, not by an email.
        assertEquals("toad_login", accounts[0].name);
        assertEquals("facebook", AccountManager.get(login).getUserData(accounts[0], "__VELVETOR_USER_PROVIDER__"));
    }

    @Test
    public void recoveredPasswordIsReplacedWithTheCodeAndSignsIn() {
        // Holding the server lets the test read the recovery code it issues.
        BackendServer server = Backend.start();
        // Creates the user through Client before the UI starts.
        registerUser("daisy_login", "daisy.login@example.com", "password7");
        LoginActivity login = openFlow(R.id.intro_signin);
        tap(login.findViewById(R.id.signin_forgot));
        assertTrue(flowChild(login) instanceof RecoverPasswordFragment);
        type(login, R.id.password_recovery_email, "daisy.login@example.com");
        tap(login.findViewById(R.id.password_recovery_submit));
        assertTrue(Backend.waitFor(() -> flowChild(login) instanceof ReplacePasswordFragment));

        // The code the server issued for this email.
        type(login, R.id.replace_password_code, server.lastRecoveryCode("daisy.login@example.com"));
        type(login, R.id.replace_password_new_password, "password6");
        type(login, R.id.replace_password_password_repeat, "password6");
        tap(login.findViewById(R.id.replace_password_submit));
        // A successful replacement returns to the sign-in screen with a success toast; the new
        // password then signs in.
        assertTrue(Backend.waitFor(() -> flowChild(login) instanceof SignInFragment));
        assertEquals(login.getString(R.string.recover_psw_successfully), ShadowToast.getTextOfLatestToast());

        signIn(login, "daisy.login@example.com", "password6");
        assertTrue(Backend.waitFor(login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void recoveryReportsAnUnknownEmailAndAWrongCode() {
        LoginActivity login = openFlow(R.id.intro_signin);
        tap(login.findViewById(R.id.signin_forgot));
        type(login, R.id.password_recovery_email, "nobody@example.com");
        tap(login.findViewById(R.id.password_recovery_submit));
        assertTrue(Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        // An unknown email shows the code_5001 error and stays on the recovery screen.
        assertEquals(login.getString(R.string.code_5001), ShadowToast.getTextOfLatestToast());
        assertTrue(flowChild(login) instanceof RecoverPasswordFragment);

        type(login, R.id.password_recovery_email, "luigi@example.com");
        tap(login.findViewById(R.id.password_recovery_submit));
        assertTrue(Backend.waitFor(() -> flowChild(login) instanceof ReplacePasswordFragment));
        type(login, R.id.replace_password_code, "wrong");
        type(login, R.id.replace_password_new_password, "password6");
        type(login, R.id.replace_password_password_repeat, "password6");
        tap(login.findViewById(R.id.replace_password_submit));
        // Waits for this exact text: the successful recovery request has already left a toast, so
        // waiting for any toast would pass too early.
        assertTrue(Backend.waitFor(() -> login.getString(R.string.code_5002).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(flowChild(login) instanceof ReplacePasswordFragment);
    }

    @Test
    public void recoveryAnsweredAfterTheLoginScreenWasDestroyedStillToasts() {
        ActivityController<LoginActivity> controller = startLoginControlled();
        LoginActivity login = controller.get();
        askRecovery(login);
        // The activity is destroyed before the answer arrives; the toast must still appear.
        controller.pause().stop().destroy();
        assertTrue(Backend.waitFor(() -> login.getString(R.string.recover_code_successfully).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void recoveryAnsweredInTheBackgroundMovesOnOnReturn() {
        ActivityController<LoginActivity> controller = startLoginControlled();
        LoginActivity login = controller.get();
        askRecovery(login);
        controller.pause().stop();
        // While stopped, the toast appears but the screen does not change yet.
        assertTrue(Backend.waitFor(() -> login.getString(R.string.recover_code_successfully).equals(ShadowToast.getTextOfLatestToast())));
        controller.start().resume();
        // The move to the replace screen happens once the activity is resumed.
        assertTrue(Backend.waitFor(() -> flowChild(login) instanceof ReplacePasswordFragment));
    }

    @Test
    public void signUpAnsweredInTheBackgroundOpensProfilingOnReturn() {
        ActivityController<LoginActivity> controller = startLoginControlled();
        LoginActivity login = controller.get();
        tap(login.findViewById(R.id.intro_signup));
        type(login, R.id.signup_email, "peach.away@example.com");
        type(login, R.id.signup_username, "peach_away");
        type(login, R.id.signup_password, "password9");
        type(login, R.id.signup_verify_password, "password9");
        // performClick skips tap's idle, so the activity is paused and stopped while the request
        // is still in flight.
        login.findViewById(R.id.signup_submit).performClick();
        controller.pause().stop();
        // Unlike recovery, the profiling screen appears while the activity is still stopped.
        assertTrue(Backend.waitFor(() -> flowChild(login) instanceof ProfilingFragment));
        controller.start().resume();
        idle();
        // After returning and running pending work, profiling must still be shown.
        assertTrue(flowChild(login) instanceof ProfilingFragment);
    }

    @Test
    public void replacedPasswordAnsweredAfterTheLoginScreenWasDestroyedStillToasts() {
        ActivityController<LoginActivity> controller = startLoginControlled();
        LoginActivity login = controller.get();
        askReplacement(login);
        controller.pause().stop().destroy();
        assertTrue(Backend.waitFor(() -> login.getString(R.string.recover_psw_successfully).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void replacedPasswordAnsweredInTheBackgroundReturnsToSignIn() {
        ActivityController<LoginActivity> controller = startLoginControlled();
        LoginActivity login = controller.get();
        askReplacement(login);
        controller.pause().stop();
        assertTrue(Backend.waitFor(() -> login.getString(R.string.recover_psw_successfully).equals(ShadowToast.getTextOfLatestToast())));
        controller.start().resume();
        assertTrue(Backend.waitFor(() -> flowChild(login) instanceof SignInFragment));
    }

    @Test
    public void replaceScreensShowTheEmailTheyWereMadeFor() {
        LoginActivity login = openFlow(R.id.intro_signin);
        ReplacePasswordFragment luigi = ReplacePasswordFragment.newInstance("luigi@example.com");
        // A second instance, made for another email after the first, must not change what the
        // first one shows.
        ReplacePasswordFragment.newInstance("mario@example.com");
        login.pushFragment(luigi);
        idle();
        // The screen shows the email label, a colon and the address it was created for.
        assertEquals(login.getString(R.string.email) + ": luigi@example.com", text(luigi.requireView(), R.id.replace_password_email_title));
    }

    // ---- helpers ----

    /** Replaces luigi's password with the code sent to him; the answer is still to come. */
    private static void askReplacement(LoginActivity login) {
        askRecovery(login);
        assertTrue(Backend.waitFor(() -> flowChild(login) instanceof ReplacePasswordFragment));
        // Uses Backend.start() to reach the server and read the code sent to luigi.
        type(login, R.id.replace_password_code, Backend.start().lastRecoveryCode("luigi@example.com"));
        type(login, R.id.replace_password_new_password, "password6");
        type(login, R.id.replace_password_password_repeat, "password6");
        // performClick without idling, so the caller can change the activity's lifecycle before
        // the answer is handled.
        login.findViewById(R.id.replace_password_submit).performClick();
    }

    private static ActivityController<LoginActivity> startLoginControlled() {
        Backend.start();
        // Backend is started before the activity is built.
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Asks for a recovery code for luigi from the sign-in flow; the answer is still to come. */
    private static void askRecovery(LoginActivity login) {
        tap(login.findViewById(R.id.intro_signin));
        tap(login.findViewById(R.id.signin_forgot));
        type(login, R.id.password_recovery_email, "luigi@example.com");
        // performClick without idling, so the answer is still pending when this returns.
        login.findViewById(R.id.password_recovery_submit).performClick();
    }

    private static LoginActivity startLogin() {
        Backend.start();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static LoginActivity openFlow(int introButton) {
        LoginActivity login = startLogin();
        tap(login.findViewById(introButton));
        return login;
    }

    private static void signIn(LoginActivity login, String email, String password) {
        type(login, R.id.signin_email, email);
        type(login, R.id.signin_password, password);
        tap(login.findViewById(R.id.signin_submit));
    }

    private static void idle() {
        // Runs all work queued on the main looper, such as fragment transactions and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user taps only what is enabled and, for a text button, what shows a label. */
    private static void tap(View view) {
        // The resource entry name only labels assertion failures; getResourceEntryName throws if
        // the view has no id.
        String name = view.getResources().getResourceEntryName(view.getId());
        assertTrue("enabled: " + name, view.isEnabled());
        // Checkboxes and switches are CompoundButtons and are exempt from the label check.
        if (view instanceof TextView && !(view instanceof CompoundButton)) {
            assertFalse("label: " + name, ((TextView) view).getText().toString().isEmpty());
        }
        view.performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // Focuses the field before setting text, as a user would, then idles so the form's
        // reaction runs.
        field.requestFocus();
        field.setText(text);
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Fragment top(LoginActivity login) {
        // The screen in the login container: the intro or the sign-in flow.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }

    /** The screen on top inside the sign-in flow. */
    private static Fragment flowChild(LoginActivity login) {
        Fragment flow = top(login);
        // Fails unless the sign-in flow is on top; the current screen is then taken from its child
        // container.
        assertTrue(flow instanceof SignInFlowFragment);
        return flow.getChildFragmentManager().findFragmentById(R.id.signin_flow_container);
    }

    private static InfoFragment infoDialog(LoginActivity login) {
        for (Fragment f : allFragments(login.getSupportFragmentManager())) {
            // Only an added dialog counts, so a dismissed one yields null.
            if (f instanceof InfoFragment && f.isAdded()) return (InfoFragment) f;
        }
        return null;
    }

    private static List<Fragment> allFragments(FragmentManager fm) {
        List<Fragment> all = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            all.add(f);
            // Walks child fragment managers depth-first, so dialogs nested in flow screens are
            // found.
            all.addAll(allFragments(f.getChildFragmentManager()));
        }
        return all;
    }

    private static void pickFirst(Fragment host, Class<? extends DialogFragment> pickerClass) {
        DialogFragment picker = null;
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            // If several pickers match, the last one listed is used.
            if (pickerClass.isInstance(f)) picker = (DialogFragment) f;
        }
        assertNotNull(pickerClass.getSimpleName(), picker);
        RecyclerView list = picker.getDialog().findViewById(R.id.recyclerView);
        list.measure(0, 0);
        // The list in a dialog is not laid out by the test runner; an explicit measure and layout
        // creates the first row's holder, which would otherwise be null.
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    /** The stored token opens the stored user's profile on the backend. */
    private static void assertBackendAcceptsToken(Account account) {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // peekAuthToken returns the stored token without prompting, or null when none is stored.
        String token = accounts.peekAuthToken(account, TYPE + "USER");
        String id = accounts.getUserData(account, "__VELVETOR_USER_ID__");
        assertNotNull(token);
        try {
            HttpURLConnection get = (HttpURLConnection) new URL(Backend.start().baseUrl() + "users/" + id).openConnection();
            // Basic authentication with the token as the username and an empty password.
            get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((token + ":").getBytes(StandardCharsets.UTF_8)));
            assertEquals(200, get.getResponseCode());
        } catch (IOException e) {
            // A connection failure counts as a test failure.
            throw new AssertionError(e);
        }
    }

    private static void setFacebookToken(String token) {
        // The Facebook user id is derived from the token string and only the email permission is
        // granted; the remaining fields are left null.
        AccessToken.setCurrentAccessToken(new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user-" + token,
                Collections.singletonList("email"), null, null, null, null, null, null));
    }

    /**
     * Success and failure both go into the same reference, so non-null means some answer arrived;
     * the caller tells them apart by type.
     */
    private static <T> NetworkCallback<T> callback(AtomicReference<Object> answer) {
        return new NetworkCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answer.set(result);
            }

            @Override
            public void onFailure(NetworkError error) {
                answer.set(error);
            }
        };
    }

    private static void registerUser(String username, String email, String password) {
        AtomicReference<Object> answer = new AtomicReference<>();
        // Fixed profile values: birth date 1990-05-17, country IT, gender F.
        Client.getInstance().signup(username, email, password, "1990-05-17", "IT", "F", callback(answer));
        assertTrue(Backend.waitFor(() -> answer.get() != null));
        // The error, if any, becomes the assertion message.
        assertFalse(String.valueOf(answer.get()), answer.get() instanceof NetworkError);
    }
}
