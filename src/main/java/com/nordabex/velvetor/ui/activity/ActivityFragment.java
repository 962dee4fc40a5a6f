/*
 * Root tab that hosts one ActivityTabFragment in its child fragment manager and clears the
 * activity badge on its bottom-menu entry. onViewCreated reuses the child already in the container
 * or one found by tag, creating one only when neither exists, and adds it once with a back-stack
 * entry. showTutorial forwards to that child when it is the top child of MainActivity's active
 * fragment.
 */
package com.nordabex.velvetor.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.ui.MainActivity;

import java.util.List;

public class ActivityFragment extends RootFragment {

    public static final String TAG = ActivityFragment.class.getName();

    /**
     * Holds the hosted ActivityTabFragment after onViewCreated; showTutorial casts it.
     */
    private Fragment mFragment;

    public static ActivityFragment newInstance() {
        ActivityFragment fragment = new ActivityFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final @NonNull Menu menu, final @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every item already in the shared options menu, so no option items show while this
        // tab is displayed.
        menu.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        int containerId = getContainerId();
        FragmentManager fragmentManager = getChildFragmentManager();
        mFragment = fragmentManager.findFragmentById(containerId);

        // The container may be empty or hold another fragment, so a lookup by the class-name tag
        // comes next.
        if (!(mFragment instanceof ActivityTabFragment)) {
            mFragment = fragmentManager.findFragmentByTag(ActivityTabFragment.class.getName());
            if (mFragment == null) {
                mFragment = ActivityTabFragment.newInstance();
            }
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A child restored after recreation is already added; returning avoids adding it twice,
        // though it also skips the badge removal below, which onResume still performs.
        if (mFragment.isAdded()) {
            return;
        }

        fragmentTransaction.add(containerId, mFragment);
        // The child back stack records the entry under the class name.
        fragmentTransaction.addToBackStack(ActivityTabFragment.class.getName());
        fragmentTransaction.commit();

        final MainActivity activity = (MainActivity) getActivity();

        // getActivity is null once detached; the cast assumes a MainActivity host.
        if (activity != null && activity.menuButtonBadge != null) {
            activity.removeBadgeAtBottomNavigation(MainActivity.BottomMenu.BtmActivity.getType(), activity.menuButtonBadge);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // requireActivity throws when the fragment is not attached; repeating the removal on each
        // resume clears badges added while the tab was away.
        final MainActivity activity = (MainActivity) requireActivity();

        //Remove Badge at bottom navigation menu
        if (activity.menuButtonBadge != null) {
            activity.removeBadgeAtBottomNavigation(MainActivity.BottomMenu.BtmActivity.getType(), activity.menuButtonBadge);
        }
    }

    public void showTutorial(MainActivity activity){
        // Does nothing unless the activity's active fragment is an added ActivityFragment whose
        // last child is an ActivityTabFragment.
        if(!(activity.active instanceof ActivityFragment)) return;
        if(!activity.active.isAdded()) return;
        List<Fragment> fragments = activity.active.getChildFragmentManager().getFragments();
        if(fragments.isEmpty()) return;
        if(fragments.get(fragments.size() - 1) instanceof ActivityTabFragment){
            ((ActivityTabFragment) mFragment).showTutorial();
        }
    }

    @Override
    public String getRootFragmentToolbarName() {
        return null;
    }
}
