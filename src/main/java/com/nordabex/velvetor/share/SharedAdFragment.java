/*
 * Shows one ad's detail as a page by hosting an AdDetailFragment in this fragment's own child
 * fragment manager, with the shared share_dialog layout's toolbar hidden. newInstance puts the ad
 * id in the arguments, and onViewCreated reads it back when it has to build the child. The host
 * MainActivity's bottom navigation is hidden from onCreate until onDestroy shows it again. The
 * child reports a private chat tap through SharedAdListener, and this fragment then pops its
 * parent fragment's child back stack and restores the activity toolbar.
 */
package com.nordabex.velvetor.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;

public class SharedAdFragment extends RootFragment implements SharedAdListener {
    /**
     * Argument key for the id of the ad this instance shows.
     */
    private static final String ADID_KEY = "__adid";

    /**
     * Stores the id in the fragment's arguments, so call this rather than the constructor.
     */
    public static SharedAdFragment newInstance(long idAd) {
        SharedAdFragment fragment = new SharedAdFragment();
        Bundle args = new Bundle();
        args.putLong(ADID_KEY, idAd);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must be MainActivity, or the cast throws ClassCastException; the bottom
     * navigation hidden here stays hidden until onDestroy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) requireActivity()).hideBottomNavigation();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout_* attributes of the layout's root are not applied from the
        // container.
        return inflater.inflate(R.layout.share_dialog, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View mToolbar = view.findViewById(R.id.share_toolbar);
        // The layout's own toolbar is never shown by this fragment.
        mToolbar.setVisibility(View.GONE);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Reuses a detail fragment already registered under the class name as tag; otherwise
        // builds one for the ad id in the arguments. One already added is not added again.
        Fragment mFragment = getChildFragmentManager().findFragmentByTag(AdDetailFragment.class.getName());
        if (mFragment == null) {
            mFragment = AdDetailFragment.newInstance(requireArguments().getLong(ADID_KEY));
        }
        ((AdDetailFragment) mFragment).setSharedAdListener(this);
        if (!mFragment.isAdded()) {
            ft.add(R.id.share_container, mFragment, AdDetailFragment.class.getName());
            // commit schedules the add to run later rather than at once.
            ft.commit();
        }
    }

    @Override
    public void onPrivateChatClicked() {
        // requireParentFragment throws IllegalStateException when this fragment is not nested
        // inside another fragment.
        requireParentFragment().getChildFragmentManager().popBackStack();
        ((MainActivity) requireActivity()).toolbarHandler.restorePreviousState();
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // transit and nextAnim are ignored, so these two vertical slides replace any animation the
        // transaction asked for.
        if (enter) {
            return AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_y_in);
        } else
            return AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_y_out);
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate's hiding of the bottom navigation and restores the toolbar, even when
        // onPrivateChatClicked has already restored it.
        super.onDestroy();
        ((MainActivity) requireActivity()).showBottomNavigation();
        ((MainActivity) requireActivity()).toolbarHandler.restorePreviousState();
    }

    @Override
    public String getRootFragmentToolbarName() {
        // No toolbar name is supplied to RootFragment for this screen.
        return null;
    }
}
