/*
 * Hosts a stack of child fragments inside one container and keeps the MainActivity toolbar in step
 * with whichever child is on top. pushFragment adds a child to the child back stack, tagged and
 * named by its fully qualified class name, then sets the toolbar title, bell, close button and
 * ad-type switch from the new child's type. onBackPressed pops one entry and restyles the toolbar
 * for the child that becomes visible. The back-stack listener registered in onActivityCreated
 * shows the up arrow only while more than one entry is stacked, and triggers the screen tutorials.
 */
package com.nordabex.velvetor.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.FragmentWithToolbarImage;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.share.SharedAdFragment;
import com.nordabex.velvetor.ui.AdTypeListenerFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ToolbarHandler;
import com.nordabex.velvetor.ui.activity.ActivityFragment;
import com.nordabex.velvetor.ui.activity.ActivityTabFragment;
import com.nordabex.velvetor.ui.activity.chat.PrivateChatFragment;
import com.nordabex.velvetor.ui.ad.AdDetailFragment;
import com.nordabex.velvetor.ui.home.ExploreFragment;
import com.nordabex.velvetor.ui.home.ExploreListFragment;
import com.nordabex.velvetor.ui.home.ExploreMapFragment;
import com.nordabex.velvetor.ui.list.AdListFragment;
import com.nordabex.velvetor.ui.login.LoginActivity;

import java.util.List;
import java.util.Objects;

public abstract class RootFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, RootFragmentToolbarName {

    /**
     * Returns true when it popped an entry. When it returns false, the caller has to handle back
     * itself: at most one entry is stacked, or the child manager was not available.
     */
    public boolean onBackPressed(){
        hideKeyboard();
        FragmentManager fragmentManager;
        try {
            fragmentManager = getChildFragmentManager();
        } catch(IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        MainActivity activity = (MainActivity)this.getActivity();
        final ToolbarHandler toolbarHandler = activity.toolbarHandler;

        if (shouldAllowBackNavigation()) {
            // popBackStack runs asynchronously, so the fragment list still holds the fragment
            // being popped. Index size-2 is the one it uncovers; with fragments [A, B, C], f is B.
            fragmentManager.popBackStack();

            int size = fragmentManager.getFragments().size();
            final Fragment f = fragmentManager.getFragments().get(size - 2);

            // previous is a old fragment type -> AdType switcher is visible
            toolbarHandler.removeRightImage();
            toolbarHandler.setPrivateChatPartVisible(false);
            if (f instanceof AdTypeListenerFragment) {
                toolbarHandler.removeTitle();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolbarHandler.removeRightImage();
                    }
                });
                ((AdTypeListenerFragment)f).setAdTypeVisibility(View.VISIBLE);

                if (f instanceof AdListFragment) {
                    toolbarHandler.setRightImage(null);
                }

                if (f instanceof ExploreMapFragment || f instanceof ExploreListFragment) {
                    toolbarHandler.setNotificationBellVisible(true);
                }
            }
            else {
                toolbarHandler.setNotificationBellVisible(false);
                getActivity().findViewById(R.id.adtype_switch).setVisibility(View.GONE);
                // previous is a new fragment type -> AdType switcher is invisible
                if (f instanceof RootFragment) {
                    RootFragment rootFragment = (RootFragment)f;
                    String fragmentTitle = rootFragment.getRootFragmentToolbarName() == null  ? "" :  rootFragment.getRootFragmentToolbarName();
                    if (fragmentTitle == null || fragmentTitle.isEmpty()){
                        if (!(f instanceof FragmentWithToolbarImage)) {
                            toolbarHandler.removeTitle();
                        }
                    }
                    else toolbarHandler.setTitle(fragmentTitle);
                    if (f instanceof FragmentWithToolbarImage) ((FragmentWithToolbarImage)f).selfSetToolbar();
                }
                else if (f instanceof ActivityTabFragment){
                    int resid = R.string.vc_title_default;
                    // Tab positions 0, 1 and 2 pick the chat, activities and notifications titles.
                    // Any other position keeps the default title.
                    switch (ActivityTabFragment.tabLayout.getSelectedTabPosition()) {
                        case 0:
                            resid = R.string.vc_title_chat;
                            break;
                        case 1:
                            resid = R.string.vc_title_activities;
                            break;
                        case 2:
                            resid = R.string.vc_title_notifications;
                            break;
                    }
                    toolbarHandler.setTitle(getResources().getString(resid));
                }
                else {
                    toolbarHandler.removeTitle();
                }
            }
        }
        // Because the pop has not run yet, the count is unchanged, so this repeats the earlier
        // check. With 3 entries it returns true; with 1 entry it returns false.
        return shouldAllowBackNavigation();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an action bar, the back-stack listener is not registered either.
        if (((AppCompatActivity) this.getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(shouldAllowBackNavigation());

            FragmentManager fragmentManager = getChildFragmentManager();
            fragmentManager.removeOnBackStackChangedListener(this);// remove before adding to be sure you have only one listener
            fragmentManager.addOnBackStackChangedListener(this);
        }
    }

    protected boolean shouldAllowBackNavigation() {
        // The first entry is treated as the root and never counts as poppable. With 1 entry the
        // result is false, and with 2 it is true.
        return getChildFragmentManager().getBackStackEntryCount() > 1;
    }

    /**
     * Invoked when the child back stack changes
     */
    @Override
    public void onBackStackChanged() {
        boolean shouldAllowBackNavigation = shouldAllowBackNavigation();
        AppCompatActivity appCompatActivity = (AppCompatActivity) requireActivity();

        FragmentManager fragmentManager = getChildFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        // A SharedAdFragment on top always hides the up arrow. Any other top fragment, or an empty
        // list, uses the back-stack rule.
        if (fragments.isEmpty() || !(fragments.get(fragments.size() - 1) instanceof SharedAdFragment)) {
            Objects.requireNonNull(appCompatActivity.getSupportActionBar()).setDisplayHomeAsUpEnabled(shouldAllowBackNavigation);
        }
        else {
            ActionBar actionbarObject = appCompatActivity.getSupportActionBar();
            Objects.requireNonNull(actionbarObject).setDisplayHomeAsUpEnabled(false);
        }

        // Tutorials are shown only inside MainActivity and are checked again on every back-stack
        // change.
        if (this instanceof ExploreFragment && requireActivity() instanceof MainActivity) ((ExploreFragment)this).showTutorial(((MainActivity)requireActivity()));
        if (this instanceof ActivityFragment && requireActivity() instanceof MainActivity) ((ActivityFragment)this).showTutorial(((MainActivity)requireActivity()));
        if (fragments.get(fragments.size() - 1) instanceof AdDetailFragment && requireActivity() instanceof MainActivity) ((AdDetailFragment)fragments.get(fragments.size() - 1)).showTutorial(((MainActivity)requireActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.root_fragment, container, false);
    }

    public void pushFragment(Fragment f, boolean ignoreMultiTap) {
        hideKeyboard();
        int containerId = this.getContainerId();
        FragmentManager fragmentManager = this.getChildFragmentManager();

        Fragment currentFragment = fragmentManager.findFragmentById(containerId);
        // Pushing the instance already shown in the container does nothing.
        if (currentFragment == f) return;

        List<Fragment> fragments = fragmentManager.getFragments();


        // Blocks a second push of a fragment whose simple class name matches the last fragment in
        // the manager, so a double tap on the same entry adds it once. ignoreMultiTap bypasses
        // this check.
        if (!(fragments.get(fragmentManager.getFragments().size() - 1).getClass().getSimpleName()
                .equals(f.getClass().getSimpleName())) || ignoreMultiTap) { //no double push of the same fragment
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_x_in, R.anim.slide_x_out, R.anim.slide_x_in, R.anim.slide_x_out)
                    .add(containerId, f, f.getClass().getName())
                    .addToBackStack(f.getClass().getName())
                    .commit();

            // LoginActivity has no MainActivity toolbar, so the push happens there without any
            // toolbar changes.
            if (this.getActivity() instanceof LoginActivity) return;

            MainActivity activity = (MainActivity) this.getActivity();
            final ToolbarHandler toolbarHandler = activity.toolbarHandler;

            toolbarHandler.removeRightImage();

            if (f instanceof SharedAdFragment) {
                toolbarHandler.setOnlyCloseVisible(true);
            }
            else toolbarHandler.hideClose();

            if (f instanceof AdTypeListenerFragment) {
                toolbarHandler.removeTitle();
                ((AdTypeListenerFragment) f).setAdTypeVisibility(View.VISIBLE);

                toolbarHandler.setNotificationBellVisible(f instanceof ExploreMapFragment || f instanceof ExploreListFragment);
            } else {
                toolbarHandler.setNotificationBellVisible(false);
                getActivity().findViewById(R.id.adtype_switch).setVisibility(View.GONE);
                if (f instanceof RootFragment) {
                    RootFragment rootFragment = (RootFragment) f;
                    String fragmentTitle = rootFragment.getRootFragmentToolbarName() == null ? ""
                            : rootFragment.getRootFragmentToolbarName();
                    if (fragmentTitle == null || fragmentTitle.isEmpty()) {
                        // An AdDetailFragment with no name gets a single-space title instead of
                        // having its title removed.
                        if (f instanceof AdDetailFragment)
                            toolbarHandler.setTitle(" ");
                        else
                            toolbarHandler.removeTitle();
                    } else toolbarHandler.setTitle(fragmentTitle);
                }

                // Applied after the generic title logic, so a private chat always ends with no
                // title, the chat part visible and no right image.
                if (f instanceof PrivateChatFragment) {
                    toolbarHandler.setPrivateChatPartVisible(true);
                    toolbarHandler.removeTitle();
                    toolbarHandler.setRightImage(null);
                }
            }
        }
    }

    /**
     * A bare push with no animation, no keyboard hiding, no repeat-class check and no toolbar
     * update. Only the same-instance check applies.
     */
    public void pushFragmentNoAnimation(Fragment f) {
        int containerId = this.getContainerId();
        FragmentManager fragmentManager = this.getChildFragmentManager();

        Fragment currentFragment = fragmentManager.findFragmentById(containerId);
        if (currentFragment == f) return;

            fragmentManager
                    .beginTransaction()
                    .add(containerId, f, f.getClass().getName())
                    .addToBackStack(f.getClass().getName())
                    .commit();
    }

    /**
     * Finds a child added by either push method, since both tag it with the fully qualified class
     * name. Returns null when none is found.
     */
    public Fragment findFragmentOfClass(Class<? extends Fragment> clazz) {
        FragmentManager fragmentManager = this.getChildFragmentManager();

        return fragmentManager.findFragmentByTag(clazz.getName());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reapplies the up-arrow rule when this fragment is shown again, because another fragment
        // may have changed it while this one was hidden.
        if (!hidden) {
            boolean shouldAllowBackNavigation = shouldAllowBackNavigation();

            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(shouldAllowBackNavigation);
        }
    }

    private void hideKeyboard() {
        // When the fragment is detached, it falls back to the last activity displayed, as tracked
        // by Client.
        InputMethodManager inputMethodManager = (InputMethodManager) (this.getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : this.getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {

            boolean hasFocusedView = (this.getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : this.getActivity()).getCurrentFocus() != null;

            // The keyboard is hidden only when a view has focus, because its window token is
            // needed. HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
            if (hasFocusedView) {
                inputMethodManager.hideSoftInputFromWindow((this.getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : this.getActivity()).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }
    }

    /**
     * Defines the resource id of the element that contains the child fragments.
     */
    protected int getContainerId() {
        // Subclasses override this when their layout uses a different container.
        return R.id.root_container;
    }
}
