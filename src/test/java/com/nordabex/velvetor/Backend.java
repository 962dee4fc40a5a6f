package com.nordabex.velvetor;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.nordabex.velvetor.application.VelveTorApplication;

import java.io.UncheckedIOException;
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
     * Null when another backend already listens on that port (e.g. one started by hand).
     */
    public static synchronized BackendServer start() {
        if (server == null) {
            int port = Uri.parse(VelveTorApplication.getApplicationMetadata().getString("BASE_URL")).getPort();
            try {
                server = BackendServer.start(port);
            } catch (UncheckedIOException alreadyListening) {
                return null;
            }
        }
        return server;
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
}
