/*
 * Hosts the screens of one sponsored campaign. It is started with a dynamic link and the campaign
 * JSON as extras, builds the campaign and its theme manager, hands the link to
 * XTDynamicLinkHandler, and themes the status bar and toolbar. Fragments are stacked in one
 * container by pushFragment, with a single shared GdoLoadingDialog that fragments such as
 * BigPlayerMapFragment show and hide through enableLoading, disableLoading and
 * enableLoadingRefresh. While it lives, Firebase in-app messages are suppressed; onDestroy
 * restores them, drops the campaign logo from the bitmap cache and resets the status bar color.
 */
package com.nordabex.velvetor.big_player.ui;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.nordabex.velvetor.CCPA.CCPAHandler;
import com.nordabex.velvetor.Globals;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.big_player.GdoThemeManager;
import com.nordabex.velvetor.big_player.model.GdoCampaign;
import com.nordabex.velvetor.dynamic_link.DynamicLinkType;
import com.nordabex.velvetor.dynamic_link.XTDynamicLinkHandler;
import com.nordabex.velvetor.lib.PrivateAuthActivity;
import com.nordabex.velvetor.location.GPSBroadcastReceiver;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.GdoLoadingDialog;
import com.nordabex.velvetor.utils.Utils;
import com.nordabex.velvetor.utils.XTBitmapCache;

import org.json.JSONException;
import org.json.JSONObject;

public class GdoActivity extends PrivateAuthActivity implements LifecycleObserver {

    private final FragmentManager supportFragmentManager = getSupportFragmentManager();
    /**
     * One loading dialog is reused for the whole activity; pushFragment tags it by class name, so
     * at most one copy is added at a time.
     */
    private final GdoLoadingDialog loadingDialog = new GdoLoadingDialog();
    private RelativeLayout toolbar;
    private GdoCampaign gdoCampaign;
    private GdoThemeManager gdoThemeManager;
    /**
     * Set by onMoveToBackground and cleared in onResume, so the consent check there runs once per
     * return from the background.
     */
    private boolean isMoveToBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.big_player_activity);
        toolbar = findViewById(R.id.big_player_toolbar);

        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        Bundle extra = getIntent().getExtras();

        String dlink = extra.getString("_DLink");
        String campaign = extra.getString("_campaign");
        if (dlink == null || campaign == null) {
            finish();
        }

        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(true);

        try {
            gdoCampaign = new GdoCampaign(new JSONObject(campaign));
            // A campaign without a theme throws NullPointerException here, which the catch below
            // turns into finish().
            gdoThemeManager = new GdoThemeManager(gdoCampaign.theme.properties);

            loadingDialog.setCampaign(gdoCampaign);
            Uri uriData = Uri.parse(dlink);
            DynamicLinkType dLinkType = XTDynamicLinkHandler.getInstance().getDLType(uriData);

            // Each link type needs its redirect data set in a different form before runDL below
            // executes the link; other types go straight to runDL.
            switch (dLinkType) {
                case INTERNAL_GDO_LIST:
                    XTDynamicLinkHandler.getInstance().getFactory().setDataForInternalRedirect(uriData);
                    break;
                case INTERNAL_GDO_DETAIL:
                    XTDynamicLinkHandler.getInstance().getFactory().setDataForInternalRedirect(uriData, 1);
                    break;
                case INTERNAL_AD:
                case INTERNAL_GDO_VELVETOR_STORE:
                    XTDynamicLinkHandler.getInstance().getFactory().setDataForInternalRedirect(getSupportFragmentManager(), uriData);
                    break;

                default:
                    break;
            }


            XTDynamicLinkHandler.getInstance().getFactory().runDL(this, dLinkType);
            setStatusBarColor(gdoThemeManager.getThemeStatusBar());
            GdoThemeManager.IGdoThemeElements toolbarDetails = gdoThemeManager.getThemeForActivity();
            // Only a GdoToolbar theme element colors the toolbar; any other element hides it.
            if (toolbarDetails instanceof GdoThemeManager.GdoToolbar) {
                GdoThemeManager.GdoToolbar gdoToolbar = (GdoThemeManager.GdoToolbar) toolbarDetails;
                customizeToolbarColor(gdoToolbar.tint_color, gdoToolbar.toolbar_color);
            } else {
                setToolbarGone();
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            finish();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        new Utils().handleIntentFilters(this);
        Client.getInstance().setLastActivityDisplayed(this);
        if (!GPSBroadcastReceiver.isGPSEnabled()) {
            // Ask the user to enable the GPS when it is turned off
            GPSBroadcastReceiver.showDialogForGPSEnabled();
        }
        GPSBroadcastReceiver.checkPresentDialogOnNewActivity();

        // The consent flow is re-entered only after coming back from the background while the
        // opt-in is still empty; AppsFlyer tracks only with the user's opt-in.
        if (isMoveToBackground) {
            isMoveToBackground = false;
            if (CCPAHandler.getInstance().getOptinResult().equals(CCPAHandler.OptinChoices.empty)) {
                CCPAHandler.getInstance().enterForeground(isOptIn -> {
                    VelveTorApplication.startAppsFlyer(GdoActivity.this, isOptIn);
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link from the app's share domain is returned to the caller as the result instead of
        // being handled here.
        if (intent != null && intent.getData() != null && intent.getData().toString().contains(Globals.ShareFirebase.DOMAIN_URI_PREFIX)) {
            this.setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final String logoUrl;
        if (gdoCampaign != null) {
            // Removes the bitmap stored under the key getLogoKey derives from the campaign image;
            // the key is null when the campaign has no image.
            logoUrl = gdoCampaign.getLogoKey();
            XTBitmapCache.getInstance().removeBitmap(logoUrl);
        }
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(false);
        setStatusBarColor(getResources().getColor(R.color.colorAccent));

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onMoveToBackground() {
        isMoveToBackground = true;
        CCPAHandler.getInstance().resetCanStartFlow();
    }

    @Override
    protected void onUserFound(Account acc) {
    }

    @Override
    protected void onLogin() {
    }

    @Override
    protected void onLogout() {
        Intent intent = new Intent();
        // The caller can tell a logout apart from other RESULT_OK results by this extra, 111.
        intent.putExtra("__gdoactivity_logout_code", 111);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Parses two hex colors with Color.parseColor, such as "#1E88E5" or "#CC1E88E5", and applies
     * the first to the title text and the second to the toolbar background. Each is skipped when
     * null and only logged when unparsable, so one bad value does not block the other.
     */
    public void customizeToolbarColor(final String tintColorHex, final String backgroundColorHex) {
        if (toolbar == null)
            return;

        if (tintColorHex != null) {
            try {
                int tintColor = Color.parseColor(tintColorHex);
                TextView titleText = toolbar.findViewById(R.id.big_player_title);
                titleText.setTextColor(tintColor);
            } catch (IllegalArgumentException exception) {
                Log.e(getClass().getSimpleName(), "string cannot be parsed in color");
            }
        }

        if (backgroundColorHex != null) {
            try {
                int backgroundColor = Color.parseColor(backgroundColorHex);
                toolbar.setBackgroundColor(backgroundColor);
            } catch (IllegalArgumentException exception) {
                Log.e(getClass().getSimpleName(), "string cannot be parsed in color");
            }
        }


    }

    public void customizeToolbarTitle(final String title) {
        if (toolbar == null)
            return;

        if (title != null) {
            TextView titleText = toolbar.findViewById(R.id.big_player_title);
            titleText.setText(title);
        }
    }

    /**
     * Hides the toolbar.
     */
    public void setToolbarGone() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Takes a resolved color int (onDestroy passes getColor's result), not a resource id;
     * setSystemUiVisibility(0) first clears flags such as a light status bar.
     */
    public void setStatusBarColor(int colorRes) {
        getWindow().getDecorView().setSystemUiVisibility(0);
        getWindow().setStatusBarColor(colorRes);
    }

    public void pushFragment(final Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // Fragments are looked up by simple class name, so pushing a second instance of a class
        // already present does nothing. New ones are added over the current one rather than
        // replacing it, and each add is a back stack entry.
        final Fragment fragmentView = supportFragmentManager.findFragmentByTag(fragment.getClass().getSimpleName());
        if (fragmentView == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.big_player_fragment_container, fragment, fragment.getClass().getSimpleName())
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();
        }
    }

    /**
     * The top fragment is taken as the last one in getFragments(). If it is the loading dialog, it
     * is popped and back handling runs again: with [map, loading] the dialog goes first, then
     * onBackPressed sees one fragment and finishes.
     */
    private void popFragment() {
        final int backStackEntryCount = supportFragmentManager.getFragments().size();
        final Fragment fragment = supportFragmentManager.getFragments().get(backStackEntryCount - 1);

        if (fragment instanceof GdoLoadingDialog) { // it's on top
            supportFragmentManager.popBackStackImmediate();
            onBackPressed();
        } else {
            supportFragmentManager.popBackStack();
        }
    }

    public void enableLoading() {
        pushFragment(loadingDialog);
    }

    public void disableLoading() {

        // With system animations off, the dialog is removed at once; otherwise removal waits for
        // the end of the current logo loop.
        if (new Utils().hasDisabledAnimations()) {
            int size = supportFragmentManager.getFragments().size();
            if (size > 0) {
                Fragment gdoLoadingDialog = supportFragmentManager.getFragments().get(size - 1);
                // Popping only when the loading dialog is on top keeps this from removing a
                // fragment that was pushed over it.
                if (gdoLoadingDialog instanceof GdoLoadingDialog) {// it's on top
                    supportFragmentManager.popBackStackImmediate();
                }
            }
        } else {
            loadingDialog.setLogoLoopListener(new GdoLoadingDialog.LogoLoopListener() {
                @Override
                public void onLoopEnd() {
                    int size = supportFragmentManager.getFragments().size();
                    if (size > 0) {
                        Fragment gdoLoadingDialog = supportFragmentManager.getFragments().get(size - 1);
                        if (gdoLoadingDialog instanceof GdoLoadingDialog) {// it's on top
                            supportFragmentManager.popBackStackImmediate();
                        }
                    }
                }
            });
        }

    }

    public void enableLoadingRefresh(GdoLoadingDialog.RequestRefreshListener requestRefreshListener) {
        // Only stores the listener in the loading dialog; BigPlayerMapFragment passes one that
        // repeats its PDV request.
        loadingDialog.setPullToRefreshListener(requestRefreshListener);
    }

    @Override
    public void onBackPressed() {
        // Back with more than one fragment pops through popFragment; with one or none the activity
        // closes.
        if (supportFragmentManager.getFragments().size() > 1) {
            popFragment();
        } else {
            finish();
        }
    }

    public GdoThemeManager getGdoThemeManager() {
        // Null if onCreate ended in the catch before the theme manager was built.
        return gdoThemeManager;
    }

    public GdoCampaign getGdoCampaign() {
        return gdoCampaign;
    }
}
