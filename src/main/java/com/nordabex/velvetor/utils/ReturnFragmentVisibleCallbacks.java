/*
 * Tells an optional listener that the given fragment is again the last child fragment of what
 * MainActivity.getActive() returns, checking this each time a fragment detaches.
 */
package com.nordabex.velvetor.utils;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.ui.MainActivity;

import java.util.List;

public class ReturnFragmentVisibleCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    public interface OnFragmentReturnVisible{
        void onVisible();
    }

    private Activity activity;
    private Fragment fragment;
    private OnFragmentReturnVisible listener;

    public ReturnFragmentVisibleCallbacks(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void setOnFragmentReturnVisible(OnFragmentReturnVisible listener){
        this.listener = listener;
    }

    @Override
    public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentDetached(fm, f);
        // With any other activity nothing happens; the stored fragment is matched by identity
        // against the last child, and an empty list never matches.
        if (activity instanceof MainActivity){
            MainActivity mainActivity = ((MainActivity)activity);
            List<Fragment> fragments = mainActivity.getActive().getChildFragmentManager().getFragments();
            if (!fragments.isEmpty() && fragments.get(fragments.size() - 1) == fragment){
                if (listener != null) listener.onVisible();
            }
        }
    }

}
