/*
 * Base fragment that delivers local broadcasts from the ad type switch to subclasses through
 * onAdTypeChanged. Each instance owns one receiver for the adtype.switch action. The receiver is
 * registered on resume and when the options menu is built, and unregistered on pause. A static
 * field remembers the fragment whose menu was built most recently, and building a new menu
 * unregisters that fragment's receiver, moving the broadcasts to the newer fragment. On creation
 * the fragment also hides the soft keyboard and, when MainActivity was the last activity shown,
 * switches the ad type to PRODUCT.
 */
package com.nordabex.velvetor.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.AdTypeSwitchContentManager;
import com.nordabex.velvetor.AdTypeSwitchListener;
import com.nordabex.velvetor.network.Client;

/*
This class is a simple fragment class with boilerplate code for the change of the value of the
adtype switch. The classes that need this extend this and override onAdTypeChanged
to perform tasks
 */
public abstract class AdTypeListenerFragment extends Fragment implements AdTypeSwitchListener {
    private AdTypeSwitchReceiver mReceiver;
    private final IntentFilter mFilter = new IntentFilter("com.nordabex.velvetor.ACTION.adtype.switch");
    /**
     * Static, so all instances of every subclass share it; onDestroy clears it only while it still
     * points to the destroyed instance.
     */
    private static Fragment lastFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, where the activity is attached; getActivity() is dereferenced without
        // a null check.
        hideKeyboard();
        // The receiver holds this fragment as its listener and must exist before
        // onCreateOptionsMenu or onResume registers it.
        mReceiver = new AdTypeSwitchReceiver(this);
        setHasOptionsMenu(true);
        Activity lastActivity = Client.getInstance().getLastActivityDisplayed();
        // Each time a subclass is created, the switch is reset to PRODUCT if Client's last
        // recorded activity is MainActivity.
        if(lastActivity instanceof MainActivity){
            ((MainActivity) lastActivity).getAdTypeSwitchContentManager().manualChangeToAdType(AdType.PRODUCT.toInt());
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(lastFragment != null){
            // The cast holds because lastFragment is private and only ever set to an
            // AdTypeListenerFragment or null.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(((AdTypeListenerFragment)lastFragment).mReceiver);
        }
        addReceiver();
        // Remembered so the next fragment that builds a menu can unregister this one's receiver.
        lastFragment = this;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    public AdType getCurrentAdType(){
        try {
            AdTypeSwitchContentManager.AdTypeStateWatcher lifecycleActivity = (AdTypeSwitchContentManager.AdTypeStateWatcher) getActivity();
            // A detached fragment gets PRODUCT. An attached activity that is not an
            // AdTypeStateWatcher fails the cast, and the failure is rethrown as
            // IllegalArgumentException naming the activity's class.
            return lifecycleActivity != null ? lifecycleActivity.getCurrentAdType() : AdType.PRODUCT;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(getActivity().getClass().getName() + " must implement AdTypeStateWatcher");
        }
    }

    private void removeReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
    }

    private void addReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        // LocalBroadcastManager adds a new entry on every register, and addReceiver runs from both
        // onCreateOptionsMenu and onResume. Unregistering first keeps one broadcast from being
        // delivered twice.
        manager.unregisterReceiver(mReceiver);
        manager.registerReceiver(mReceiver, mFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        addReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops delivery while paused; onResume registers again.
        removeReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lastFragment == this) {
            // A newer fragment's entry is left in place.
            lastFragment = null;
        }
    }

    public void setAdTypeVisibility(int visibility) {
        // Acts on the static switch view held by AdTypeSwitchContentManager, not on a view of this
        // fragment.
        AdTypeSwitchContentManager.mAdTypeSwitch.setVisibility(visibility);
    }

    private void hideKeyboard() {
        InputMethodManager mInput = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (mInput != null && getActivity().getCurrentFocus() != null) {
            mInput.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private static class AdTypeSwitchReceiver extends BroadcastReceiver {

        private final AdTypeSwitchListener listener;

        public AdTypeSwitchReceiver(AdTypeSwitchListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing __adtype extra gives null, which is passed to the listener unchanged.
            AdType adType = (AdType) intent.getSerializableExtra("__adtype");
            listener.onAdTypeChanged(adType);
        }
    }
}
