package com.nordabex.velvetor.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.nordabex.velvetor.analytics.AppsFlyerWrapper;
import com.nordabex.velvetor.dynamic_link.XTFIAMDisplay;
import com.nordabex.velvetor.utils.XTBitmapCache;

/**
 * The application: keeps the application context for the many static callers, and reads the
 * application meta-data of the manifest (BASE_URL, OPENFIRE_*, FILE_PROVIDER_AUTHORITY...).
 */
public class VelveTorApplication extends Application {

    private static Context appContext;
    private static Bundle applicationMetadata;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // On a device FirebaseInitProvider has done this already; Robolectric starts no providers
        FirebaseApp.initializeApp(this);
        XTFIAMDisplay fiamDisplay = new XTFIAMDisplay();
        FirebaseInAppMessaging.getInstance().setMessageDisplayComponent(fiamDisplay);
        registerActivityLifecycleCallbacks(fiamDisplay);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        XTBitmapCache.getInstance().clearMemory();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
    }

    public static Bundle getApplicationMetadata() {
        if (applicationMetadata == null) {
            try {
                applicationMetadata = appContext.getPackageManager()
                        .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return applicationMetadata;
    }

    /**
     * Called once the CCPA choice is known: with tracking enabled AppsFlyer is initialised and
     * started, otherwise it is kept stopped.
     */
    public static void startAppsFlyer(Activity activity, boolean trackingEnabled) {
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        appsFlyer.stop(!trackingEnabled, appContext);
        if (trackingEnabled) {
            appsFlyer.init(AppsFlyerWrapper.AF_DEV_KEY, null, appContext);
            appsFlyer.start(activity);
        }
    }
}
