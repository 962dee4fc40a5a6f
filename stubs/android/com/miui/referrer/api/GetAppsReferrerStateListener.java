// Stand-in for Xiaomi's GetApps install-referrer API (com.miui.referrer), which no registry serves here;
// written from the calls AppsFlyer makes. There is no GetApps store on this machine.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
