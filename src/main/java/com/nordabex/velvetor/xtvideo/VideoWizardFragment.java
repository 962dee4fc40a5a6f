/*
 * Base for the video wizard screens. It resolves the host activity and, only for MyVideosFragment
 * instances, hides the toolbar and bottom navigation on creation and shows them again on
 * destruction. It also provides popBackStackTo, which converts a fragment's index in the list into
 * its back-stack entry.
 */
package com.nordabex.velvetor.xtvideo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;

import java.util.List;

public class VideoWizardFragment extends RootFragment {

    /**
     * Falls back to the last displayed activity when getActivity() returns null in onCreate.
     */
    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity();
        // Hiding in onCreate and showing in onDestroy pair up, so the bars come back when the
        // screen is destroyed.
        if (shouldHandleToolbarAndNavigation()){
            handleToolbarVisibility(false);
            handleNavigationBarVisibility(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shouldHandleToolbarAndNavigation()){
            handleNavigationBarVisibility(true);
            handleToolbarVisibility(true);
        }
    }

    private void handleToolbarVisibility(boolean show){
        if (activity instanceof MainActivity){
            activity.findViewById(R.id.main_toolbar).setVisibility(show ? View.VISIBLE : View.GONE);
        }else{
            activity.findViewById(R.id.sell_toolbar).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void handleNavigationBarVisibility(boolean show){
        if (activity instanceof MainActivity){
            activity.findViewById(R.id.main_navigation).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private boolean shouldHandleToolbarAndNavigation(){
        return this instanceof MyVideosFragment;
    }

    /**
     * Pops fm's back stack down to the entry that added fragments.get(position), which stays (no
     * inclusive flag). The tab's first fragments (explore's list and map) have no entry.
     */
    static void popBackStackTo(FragmentManager fm, List<Fragment> fragments, int position) {
        // Fragments without a back-stack entry come first in the list: with 5 fragments and 3
        // entries, position 3 maps to entry 3 - (5 - 3) = 1.
        int entry = position - (fragments.size() - fm.getBackStackEntryCount());
        fm.popBackStack(fm.getBackStackEntryAt(entry).getId(), 0);
    }

    @Override
    public String getRootFragmentToolbarName() {
        return null;
    }
}
