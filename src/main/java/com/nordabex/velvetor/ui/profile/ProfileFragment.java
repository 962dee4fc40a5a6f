/*
 * Root fragment of the profile area that fills its container with a ProfileDetailFragment through
 * the child fragment manager. It reuses the fragment already in the container or one found by
 * class-name tag, and creates a new one only when neither exists. A fragment already added is left
 * in place, so recreating the view does not stack copies; otherwise the add goes on the back stack
 * under the detail class name.
 */
package com.nordabex.velvetor.ui.profile;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nordabex.velvetor.lib.RootFragment;

public class ProfileFragment extends RootFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static final String TAG = ProfileFragment.class.getName();

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // getContainerId comes from RootFragment and names where child screens go.
        int containerId = getContainerId();
        FragmentManager childFragmentManager = getChildFragmentManager();
        // After recreation the child manager restores its fragments, so the container is checked
        // first.
        Fragment currentFragmentInContainer = childFragmentManager.findFragmentById(containerId);
        String currentTag;
        Fragment mCurrentFragment;
        if (currentFragmentInContainer instanceof ProfileDetailFragment) {
            mCurrentFragment = currentFragmentInContainer;
        } else {
            currentTag = ProfileDetailFragment.class.getName();
            mCurrentFragment = childFragmentManager.findFragmentByTag(currentTag);
            if (mCurrentFragment == null) {
                mCurrentFragment = ProfileDetailFragment.newInstance();
            }
        }
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // Returning here drops the transaction uncommitted, leaving the existing fragment as is.
        if (mCurrentFragment.isAdded()) {
            return;
        }
        transaction.add(containerId, mCurrentFragment);
        transaction.addToBackStack(ProfileDetailFragment.class.getName());
        transaction.commit();
    }

    @Override
    public String getRootFragmentToolbarName() {
        // No toolbar title is given for this root.
        return null;
    }

}
