/*
 * Shows a user's page as a full-screen dialog by hosting a UserDetailFragment, built from the id
 * that newInstance puts into the arguments. The close button dismisses the dialog. On dismiss it
 * sends a back press to GdoActivity if Client recorded that as the last activity shown. Then, only
 * if an options menu was captured, it clears that menu and has MainActivity's toolbar handler set
 * the title from the fragment just below this one. The menu is captured by onCreateOptionsMenu,
 * which can run because onStart enables the options menu.
 */
package com.nordabex.velvetor.share;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.UserDetailFragment;

public class StoreShareDialogFragment extends DialogFragment {
    /**
     * Stays null until onCreateOptionsMenu runs; while null, onDismiss skips clearing the menu and
     * setting the title.
     */
    private Menu mMenu;
    /**
     * Argument key for the id of the user whose page this instance shows.
     */
    private static final String ID_KEY = "__id";

    public static StoreShareDialogFragment newInstance(long id) {
        StoreShareDialogFragment fragment = new StoreShareDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ID_KEY, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so onCreateOptionsMenu can hand over the menu that onDismiss later
        // clears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Runs before the menu check, so the back press is sent even when no menu was captured.
        if (Client.getInstance().getLastActivityDisplayed() instanceof GdoActivity) {
            ((GdoActivity) Client.getInstance().getLastActivityDisplayed()).onBackPressed();
        }
        if (mMenu == null) {
            return;
        }
        mMenu.clear();

        // IllegalStateException from getParentFragmentManager or requireActivity, thrown when
        // detached, is swallowed and leaves the toolbar title as it was.
        try {
            FragmentManager fragmentManager = getParentFragmentManager();
            // Picks the second-to-last fragment: with fragments [Home, List, this dialog], size is
            // 3 and index 1 gives List, whose title the toolbar then shows.
            Fragment lastFragment = fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 2);
            ((MainActivity) (requireActivity())).toolbarHandler.setTitleFromBottomNavigation(lastFragment);
        }catch(IllegalStateException e){

        }
     }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Kept so onDismiss can clear it.
        mMenu = menu;
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same layout as SharedAdFragment; the null root means the layout_* attributes of the
        // layout's root are not applied from the container.
        return inflater.inflate(R.layout.share_dialog, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View mCloseBtn = view.findViewById(R.id.share_button_close);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss leads to onDismiss, which does the GdoActivity and toolbar work.
                dismiss();
            }
        });
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Reuses a detail fragment registered under the class name as tag, else creates one for
        // the id in the arguments. One already added is not added again.
        UserDetailFragment mFragment = (UserDetailFragment) getChildFragmentManager().findFragmentByTag(UserDetailFragment.class.getName());
        if (mFragment == null) {
            mFragment = (UserDetailFragment) UserDetailFragment.newInstance(requireArguments().getLong(ID_KEY));
        }
        if (!mFragment.isAdded()) {
            ft.add(R.id.share_container, mFragment, UserDetailFragment.class.getName());
            ft.commit();
        }
    }

    @Override
    public int getTheme() {
        // Full-screen style for the dialog that DialogFragment builds.
        return R.style.FullScreenDialog;
    }
}
