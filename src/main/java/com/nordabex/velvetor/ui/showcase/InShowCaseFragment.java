/*
 * Hosts a showcase screen inside this root fragment's child container, with no toolbar name and an
 * empty options menu. When the view is created, it reuses a ShowcaseFragment that is already in
 * the container or registered under its class-name tag, and otherwise builds a new one. It adds
 * that fragment with a back-stack entry only when the fragment is not yet added. A tap from bottom
 * navigation looks at the first child's own first child, and when that child is a
 * MostInterestingFragment it calls connectionUp on the first child.
 */
package com.nordabex.velvetor.ui.showcase;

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
import com.nordabex.velvetor.ui.explore.MostInterestingFragment;
import com.nordabex.velvetor.ui.explore.ShowcaseFragment;

import java.util.List;

public class InShowCaseFragment extends RootFragment {


    /**
     * Each instance gets an empty argument bundle, so the fragment reads no arguments.
     */
    public static InShowCaseFragment newInstance() {
        InShowCaseFragment fragment = new InShowCaseFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getRootFragmentToolbarName() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items already placed in the shared menu, so this screen shows an empty
        // options menu.
        menu.clear();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        int currentContainerId = getContainerId();
        FragmentManager childFragmentManager = getChildFragmentManager();

        //get the fragment inside the container
        Fragment currentFragmentInContainer = childFragmentManager.findFragmentById(currentContainerId);

        //check first if current container holds a ShowcaseFragment
        if (!(currentFragmentInContainer instanceof ShowcaseFragment)) {
            //if not, search in fragment manager
            currentFragmentInContainer = childFragmentManager.findFragmentByTag(ShowcaseFragment.class.getName());
            //that fragment doesn't exist; create a new one!
            if (currentFragmentInContainer == null) {
                currentFragmentInContainer = ShowcaseFragment.newInstance();
            }
        }
        // When the fragment is already added, for example after the child manager has restored it,
        // the transaction is started but never committed, so nothing changes.
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        if (!currentFragmentInContainer.isAdded()) {
            fragmentTransaction.add(currentContainerId, currentFragmentInContainer);
            fragmentTransaction.addToBackStack(ShowcaseFragment.class.getName());
            fragmentTransaction.commit();
        }
    }

    public void onClickFromBottomNavigation() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // Calling get(0) on an empty list throws, so this must only run after onViewCreated has
        // added the child fragment, which must also have a child of its own.
        Fragment explore = fragments.get(0);
        List<Fragment> children = explore.getChildFragmentManager().getFragments();
        Fragment fragment = children.get(0);
        if (fragment instanceof MostInterestingFragment) {
            ((ShowcaseFragment)getChildFragmentManager().getFragments().get(0)).connectionUp();
        }
    }
}
