package com.nordabex.velvetor;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.vending.billing.InAppBillingService;
import com.nordabex.velvetor.CCPA.CCPAHandler;
import com.nordabex.velvetor.tutorial.Coach;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.adapters.DialogListCustomAdapter;
import com.nordabex.velvetor.chat.handlers.CarbonCopyIncomingMessageChat;
import com.nordabex.velvetor.chat.handlers.ChatImageURLsHandler;
import com.nordabex.velvetor.chat.handlers.IncomingMessageChat;
import com.nordabex.velvetor.chat.handlers.OutgoingMessageChat;
import com.nordabex.velvetor.chat.handlers.XTChatArchiveHandler;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.chat.handlers.XTChatPrivacyListHandler;
import com.nordabex.velvetor.chat.handlers.XTChatPrivateStorageHandler;
import com.nordabex.velvetor.chat.handlers.XTLocalStorageChatImage;
import com.nordabex.velvetor.chat.handlers.XTChatManager;
import com.nordabex.velvetor.chat.handlers.XTRosterManager;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.dynamic_link.XTDynamicLinkHandler;
import com.nordabex.velvetor.iap.BillingManager;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.version_control.XTVersionControl;
import com.nordabex.velvetor.chat.service.XMPPService;
import com.nordabex.velvetor.network.AuthenticationData;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.utils.AccountManagerWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/**
 * Test support: the backend stand-in on the port of the manifest's BASE_URL, started once for the
 * test run, and a wait that keeps the main looper running while the app talks to it.
 */
public final class Backend {

    private static BackendServer server;

    private Backend() {
    }

    /**
     * Null when another backend already listens on that port (e.g. one started by hand). Starts
     * the chat server too.
     */
    public static synchronized BackendServer start() {
        if (server == null) {
            // The app's process is in the foreground (the chat reconnects only then). On a device
            // the process lifecycle learns it through its provider; Robolectric starts none.
            ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).setCurrentState(Lifecycle.State.STARTED);
            startChat();
            int port = Uri.parse(VelveTorApplication.getApplicationMetadata().getString("BASE_URL")).getPort();
            try {
                server = BackendServer.start(port);
                server.setPlayPurchases(InAppBillingService::paid);
            } catch (UncheckedIOException alreadyListening) {
                return null;
            }
        }
        return server;
    }

    /**
     * The chat server stand-in (stubs/ejabberd) on OPENFIRE_HOST/OPENFIRE_PORT, stopped when the
     * JVM ends, unless one already listens there; the JVM trusts its certificate.
     */
    private static void startChat() {
        Bundle meta = VelveTorApplication.getApplicationMetadata();
        try (Socket taken = new Socket(meta.getString("OPENFIRE_HOST"), meta.getInt("OPENFIRE_PORT"))) {
            // started by hand
        } catch (IOException free) {
            run("stubs/ejabberd/start");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> run("stubs/ejabberd/stop")));
        }
        System.setProperty("javax.net.ssl.trustStore", new File("target/ejabberd/truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Stops the chat server at once, as a crashing server would. */
    public static void stopChat() {
        run("stubs/ejabberd/stop", "--now");
    }

    /** Starts the chat server again with its certificate; what it had not saved is lost. */
    public static void restartChat() {
        run("stubs/ejabberd/start", "--keep");
    }

    /** Has the running chat server take this configuration (target/ejabberd/ejabberd.yml) at once. */
    public static void reloadChat(String config) throws IOException {
        Files.write(Paths.get("target/ejabberd/ejabberd.yml"), config.getBytes(StandardCharsets.UTF_8));
        run("-c", "ejabberdctl --ctl-config target/ejabberd/ejabberdctl.cfg --spool /tmp --logs /tmp --node velvetor@localhost reload_config");
    }

    private static void run(String script, String... args) {
        List<String> command = new ArrayList<>(List.of("bash", script));
        command.addAll(List.of(args));
        try {
            // its output goes to a file: surefire's channel to the test JVM is its standard output
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/ejabberd-scripts.log"))).start();
            if (process.waitFor() != 0) throw new AssertionError(script + " failed, see target/ejabberd-scripts.log");
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(script, e);
        }
    }

    /**
     * Signs a seeded user in through the app's own Client and stores the account as LoginActivity
     * does; returns the account.
     */
    public static Account signIn(String username, String password) {
        start();
        bindChatService();
        AtomicReference<AuthenticationData> auth = new AtomicReference<>();
        Client.getInstance().login(username, password, new NetworkCallback<AuthenticationData>() {
            @Override
            public void onSuccess(AuthenticationData result) {
                auth.set(result);
            }

            @Override
            public void onFailure(NetworkError error) {
                throw new AssertionError("login failed: " + error.getInternalCode());
            }
        });
        if (!waitFor(() -> auth.get() != null)) throw new AssertionError("no answer to login");
        AtomicReference<Account> account = new AtomicReference<>();
        AccountManagerWrapper.getInstance().createAccount(username, "com.nordabex.velvetor", password, auth.get(), null,
                new AccountManagerWrapper.OnAccountCreatedListener() {
                    @Override
                    public void onNewAccountCreated(Account created, Bundle result) {
                        account.set(created);
                    }

                    @Override
                    public void onAccountObtained(Account obtained) {
                        account.set(obtained);
                    }
                });
        return account.get();
    }

    /**
     * Registers a new user through the app's Client (e-mail username@example.com, born 1990-05-17
     * in Italy) and signs it in: for tests that change the account.
     */
    public static Account signUp(String username, String password) {
        start();
        AtomicReference<Object> answer = new AtomicReference<>();
        Client.getInstance().signup(username, username + "@example.com", password, "1990-05-17", "IT", "F", new NetworkCallback<User>() {
            @Override
            public void onSuccess(User result) {
                answer.set(result);
            }

            @Override
            public void onFailure(NetworkError error) {
                throw new AssertionError("sign-up failed: " + error.getInternalCode());
            }
        });
        if (!waitFor(() -> answer.get() != null)) throw new AssertionError("no answer to sign-up");
        return signIn(username, password);
    }

    /**
     * Each test gets a new Application from Robolectric, but the app's singletons (and
     * LocalBroadcastManager, with the receivers of earlier tests' activities) would keep the
     * previous one's context and state: they are dropped after each test. The backend stand-in
     * goes too (with the chat accounts it made), so the next start is back at its seed: what one
     * test changed there (a closed ad, a favourite, a follow) is not seen by the next.
     */
    public static synchronized void resetSingletons() {
        for (Class<?> singleton : new Class<?>[]{AccountManagerWrapper.class, Client.class, CCPAHandler.class,
                VelvetorLocationManager.class, XTVersionControl.class, ConnectionUtils.class, ChatDatabase.class,
                XTChatConnectionManager.class, XTRosterManager.class, XTChatManager.class, XTChatPrivacyListHandler.class,
                XTChatPrivateStorageHandler.class, XTChatArchiveHandler.class, IncomingMessageChat.class,
                CarbonCopyIncomingMessageChat.class, OutgoingMessageChat.class, DialogListCustomAdapter.class,
                ChatImageURLsHandler.class, XTLocalStorageChatImage.class, LocalBroadcastManager.class,
                XTDynamicLinkHandler.class, BillingManager.class, InAppBillingService.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                // the singleton, and the chat handlers' listener sets
                if (Modifier.isStatic(field.getModifiers()) && (field.getType() == singleton || field.getType() == Set.class)) {
                    try {
                        field.setAccessible(true);
                        // the previous test's requests and chat connection end with it
                        Object old = field.get(null);
                        if (old instanceof Client) ((Client) old).getRequestQueue().cancelAll(request -> true);
                        if (old instanceof XTChatConnectionManager && ((XTChatConnectionManager) old).getConnection() != null) {
                            // without its listener, which would connect it again
                            ((XTChatConnectionManager) old).getConnection().removeConnectionListener((XTChatConnectionManager) old);
                            ((XTChatConnectionManager) old).getConnection().instantShutdown();
                        }
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // Coach (a Kotlin object) keeps the preferences of the app that first touched it, and its status
        Coach.INSTANCE.resetTutorials();
        try {
            Field status = Coach.class.getDeclaredField("status");
            status.setAccessible(true);
            status.set(null, Coach.TutorialStatus.HIDE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (server != null) {
            server.dropChatAccounts();
            server.stop();
            server = null;
        }
    }

    /**
     * Robolectric hands a bound service's binder only when told which one: the chat service.
     */
    public static void bindChatService() {
        XMPPService service = Robolectric.buildService(XMPPService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), XMPPService.class), service.onBind(null));
    }

    /**
     * Runs the main looper until the condition holds, for as long as a busy machine may need for
     * something that is to happen (the wait ends as soon as it holds); returns the condition. A
     * wait that is to see that nothing happens gives its own short time.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 30000);
    }

    /**
     * Runs the main looper until the condition holds or the time is up; returns the condition.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /** A request of another user of the backend, as their own app would send it (body: form text or null); its 2xx answer. */
    public static String asUser(String username, String password, String method, String path, String body) throws Exception {
        java.net.HttpURLConnection login = (java.net.HttpURLConnection) new java.net.URL(Client.getInstance().getBaseUrl() + "users/login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write(("username=" + username + "&password=" + password).getBytes());
        String token = new org.json.JSONObject(new String(login.getInputStream().readAllBytes())).getString("access_token");
        java.net.HttpURLConnection call = (java.net.HttpURLConnection) new java.net.URL(Client.getInstance().getBaseUrl() + path).openConnection();
        call.setRequestMethod(method);
        call.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((token + ":").getBytes()));
        if (body != null) {
            call.setDoOutput(true);
            call.getOutputStream().write(body.getBytes());
        }
        if (call.getResponseCode() / 100 != 2) throw new AssertionError(method + " " + path + ": " + call.getResponseCode());
        return new String(call.getInputStream().readAllBytes());
    }
}
