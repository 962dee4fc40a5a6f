// Stand-in for ConnectionBuddy, which cannot be had here; written from the app's callers only.
package com.zplesac.connectionbuddy;

import android.content.Context;

/** Holds the application context ConnectionBuddy works with. */
public final class ConnectionBuddyConfiguration {
    final Context context;

    private ConnectionBuddyConfiguration(Context context) { this.context = context.getApplicationContext(); }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }
        public ConnectionBuddyConfiguration build() { return new ConnectionBuddyConfiguration(context); }
    }
}
