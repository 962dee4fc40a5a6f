package com.nordabex.velvetor;

/**
 * App-wide constants.
 */
public final class Globals {

    private Globals() {
    }

    /**
     * Firebase Dynamic Links used to share ads and stores; the manifest's filter_dlink_* aliases
     * open links of this domain.
     */
    public static final class ShareFirebase {
        public static final String DOMAIN_URI_PREFIX = "https://links.velvetor.example";
        public static final String IOS_BUNDLE_ID = "com.nordabex.velvetor";
        public static final String IOS_APP_STORE_ID = "0";
    }
}
