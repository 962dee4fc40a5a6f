/*
 * Activity that hosts the ad-selling flow fragments in sell_container and manages the ad-type
 * switch through a static AdTypeSwitchContentManager. It also reacts to whole-process pause and
 * resume for consent, location and GPS prompts, and routes back navigation. onCreate adds the
 * first SellFragment and registers the switch manager's fragment callbacks. pushFragment stacks
 * further screens such as the attribute editor. onBackStackChanged then shows the switch only
 * while the top fragment is an AdTypeListenerFragment. Static fields are shared by every instance
 * and outlive the activity.
 */
package com.nordabex.velvetor.ui.sell;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.AdTypeSwitchContentManager;
import com.nordabex.velvetor.CCPA.CCPAHandler;
import com.nordabex.velvetor.Globals;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.PrivateAuthActivity;
import com.nordabex.velvetor.location.GPSBroadcastReceiver;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.XTTag;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.AdTypeListenerFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.OnBackPressed;
import com.nordabex.velvetor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SellActivity extends PrivateAuthActivity implements AdTypeSwitchContentManager.AdTypeStateWatcher, LifecycleObserver, FragmentManager.OnBackStackChangedListener {

    /**
     * Armed on each process pause unless that pause came from the camera; onResume shows the GPS
     * dialog only when it is set and GPS is off.
     */
    public static boolean shouldShowGpsDialog;
    public static final String AD_ID = "__ad_identifier";
    public static final int REQUEST_CODE_LOGOUT = 111;
    public static final int REQUEST_CODE_CAMERA = 113;
    public static final int REQUEST_CODE_CROP = 114;
    public static final int REQUEST_CODE_CHOOSE_IMAGE = 115;
    public static final int REQUEST_CODE_CHOOSE_VIDEO = 116;

    /**
     * Consumed and reset on the next process pause, so a pause caused by returning from the camera
     * does not arm the GPS dialog.
     */
    public static boolean isComingFromCamera = false;

    /**
     * Static and shared; emptied on every onCreate.
     */
    public static List<XTTag> listToPass = new ArrayList<XTTag>();

    private OnBackPressed backPressedListener;
    private BottomNavigationView bottomNavigation;
    private ProgressBar mProgressBar;
    private boolean isMoveToBackground = false;
    private String adToClone;

    /**
     * Static so that changeAdType can reach it without an instance; each onCreate replaces it.
     */
    private static AdTypeSwitchContentManager mAdTypeSwitchManager;
    private Bundle sis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setSupportActionBar((Toolbar)findViewById(R.id.sell_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Observes the process lifecycle, not this activity's, so ON_PAUSE means the whole app
        // went to the background; removed again in onDestroy.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Built from savedInstanceState so a restored activity keeps the previously selected ad
        // type.
        mAdTypeSwitchManager = new AdTypeSwitchContentManager(this, savedInstanceState);

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("MyAdsListFragment_AdListRecyclerAdapter_Clone_This_Ad")) {

            adToClone =  getIntent().getExtras().getString("MyAdsListFragment_AdListRecyclerAdapter_Clone_This_Ad");

        }

        // The initial SellFragment is added only when the AD_ID extra is absent or 0 and no state is
        // being restored. The clone id is passed only when it is non-empty.
        long toPass = getIntent().getLongExtra(AD_ID, 0);
        listToPass.clear();
        if(toPass == 0) {
            if (savedInstanceState != null) {
                // On restore the framework re-adds the fragments itself, so only the switch
                // manager's callbacks are registered again, recursively, to include child
                // fragments.
                getSupportFragmentManager().registerFragmentLifecycleCallbacks(mAdTypeSwitchManager, true);
            } else if (adToClone != null && adToClone.length() > 0) {
                addFragment(SellFragment.newInstance(toPass, adToClone));
            } else {
                addFragment(SellFragment.newInstance(toPass));
            }
        }

        sis = savedInstanceState;
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // For a share-link intent, every SellFragment present saves its draft, and the activity
        // then finishes with RESULT_OK, passing the intent back as the result.
        if (intent != null &&
                intent.getData() != null &&
                intent.getData().toString().contains(Globals.ShareFirebase.DOMAIN_URI_PREFIX) &&
                !getSupportFragmentManager().getFragments().isEmpty()) {

            List<Fragment> frs = getSupportFragmentManager().getFragments();
            for (int i = 0; i < frs.size(); i++) {
                if (frs.get(i) instanceof SellFragment) {
                    ((SellFragment) frs.get(i)).saveDraftAd();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The switch is hidden before the listeners are detached.
        findViewById(R.id.adtype_switch).setVisibility(View.GONE);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onMoveToBackground() {
        isMoveToBackground = true;
        if(!isComingFromCamera) shouldShowGpsDialog = true;
        isComingFromCamera = false;
        CCPAHandler.getInstance().resetCanStartFlow();
    }

    @Override
    protected void onLogin() {
    }

    @Override
    protected void onLogout() {
        Intent intent = new Intent();
        intent.putExtra("__sellactivity_logout_code", REQUEST_CODE_LOGOUT);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onUserFound(Account account) {}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAdTypeSwitchManager.saveInstanceState(outState);
    }

    /**
     * Adds f when the container is empty and otherwise replaces its content. Both the tag and the
     * back-stack name are the class name. The switch manager's callbacks are moved from the
     * current fragment's manager to f's manager before the commit.
     */
    private void addFragment(final Fragment f) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.sell_container);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (currentFragment == null) {
            transaction.add(R.id.sell_container, f, f.getClass().getName());
        } else {
            transaction.replace(R.id.sell_container, f, f.getClass().getName());
        }

        transaction.addToBackStack(f.getClass().getName());

        if (currentFragment != null)
            currentFragment.getParentFragmentManager().unregisterFragmentLifecycleCallbacks(mAdTypeSwitchManager);
        f.getParentFragmentManager().registerFragmentLifecycleCallbacks(mAdTypeSwitchManager, true);
        transaction.commit();
    }

    /**
     * Stacks frag on top of the current fragment, which stays underneath, with slide animations
     * and a back-stack entry. The last element of getFragments is taken as the top fragment.
     */
    public void pushFragment(final Fragment frag) {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment curFrag = fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
        // Two fragments of the same class name on top of each other are never pushed, so a
        // repeated tap does not stack duplicates.
        if(curFrag.getClass().getSimpleName().equals(frag.getClass().getSimpleName())) return; //evita doppio push

        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_x_in, R.anim.slide_x_out, R.anim.slide_x_in, R.anim.slide_x_out)
                .addToBackStack(frag.getClass().getName());

        transaction.add(R.id.sell_container, frag);
        transaction.commit();
    }

    public void setOnBackPressed(OnBackPressed listener) {
        this.backPressedListener = listener;
    }

    public void clearOnBackPressed() {
        this.backPressedListener = null;
    }

    @Override
    public void onBackPressed() {
        // A listener that returns true consumes the press. With a single back-stack entry,
        // MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP instead of popping the last
        // fragment.
        if (backPressedListener != null && backPressedListener.backPressed()) return;
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        (new Utils()).handleIntentFilters(this);

        // Runs only after a process pause. The CCPA flow resumes when no choice is recorded,
        // starting AppsFlyer with tracking as the user chose, and the location is resent.
        if(isMoveToBackground) {
            isMoveToBackground = false;
            if(CCPAHandler.getInstance().getOptinResult().equals(CCPAHandler.OptinChoices.empty)) {
                CCPAHandler.getInstance().enterForeground((isOptIn) -> VelveTorApplication.startAppsFlyer(this, isOptIn));
            }
            VelvetorLocationManager.getInstance().sendUpdateLocation();
        }
        // Recorded so code without a live activity reference, such as JessHelper when its fragment
        // is detached, can find this host.
        Client.getInstance().setLastActivityDisplayed(this);

        GPSBroadcastReceiver.checkPresentDialogOnNewActivity();
        boolean isGPSEnabled = GPSBroadcastReceiver.isGPSEnabled();
        if(!isGPSEnabled && shouldShowGpsDialog) GPSBroadcastReceiver.showDialogForGPSEnabled();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                // Returns false even though the press was handled by onBackPressed.
                return false;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    /*
     *
     * ad type switch
     *
     * */

    @Override
    public AdType getCurrentAdType() {
        return mAdTypeSwitchManager.getCurrentAdType();
    }

    /**
     * Acts on the manager of the most recently created SellActivity, since the field is static.
     */
    public static void changeAdType(int adType) {
        mAdTypeSwitchManager.manualChangeToAdType(adType);
    }

    @Override
    public void onBackStackChanged() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Only the top fragment decides; the title is hidden whenever the switch is shown.
        if (fragments.get(fragments.size() - 1) instanceof AdTypeListenerFragment) {
            setToolbarTitleGone();
            setAdTypeSwitchVisibility(View.VISIBLE);
        } else {
            setAdTypeSwitchVisibility(View.GONE);
        }
    }

    public void setAdTypeSwitchVisibility(int visibility) {
        View switcher = findViewById(R.id.adtype_switch);
        if (switcher == null)
            return;
        switcher.setVisibility(visibility);
    }

    public void setToolbarTitleGone() {
        View title = findViewById(R.id.main_title);
        if (title == null)
            return;
        title.setVisibility(View.GONE);
    }

    public void setCustomToolbarTitle(String title) {
        // A null title leaves the current title and its visibility unchanged.
        if (title == null)
            return;
        TextView textView = findViewById(R.id.main_title);
        if (textView == null)
            return;
        textView.setVisibility(View.VISIBLE);
        textView.setText(title);
    }
}
