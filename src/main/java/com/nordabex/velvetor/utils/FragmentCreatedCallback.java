/*
 * Fires a one-shot callback the first time a fragment of typeClass, or a subclass, is created in a
 * given FragmentManager. The constructor registers the object itself, so creating it is enough to
 * start listening, and it unregisters on the first match, so the listener runs at most once.
 */
package com.nordabex.velvetor.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentCreatedCallback extends FragmentManager.FragmentLifecycleCallbacks {

    private final FragmentManager fragmentManager;
    private final Class<? extends Fragment> typeClass;
    private final OnFragmentCreatedListener callback;

    public FragmentCreatedCallback(FragmentManager fragmentManager, Class<? extends Fragment> typeClass, OnFragmentCreatedListener callback) {
        this.fragmentManager = fragmentManager;
        this.typeClass = typeClass;
        this.callback = callback;
        // With recursive false, fragments created in the child managers of this manager's
        // fragments are not reported.
        fragmentManager.registerFragmentLifecycleCallbacks(this, false);
    }

    @Override
    public void onFragmentCreated(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, @Nullable Bundle savedInstanceState) {
        super.onFragmentCreated(fragmentManager, fragment, savedInstanceState);
        // This matches when the fragment's class is typeClass or a subclass of it. A fragment
        // whose class is a supertype of typeClass does not match.
        if (typeClass.isAssignableFrom(fragment.getClass())) {
            // Unregistering before the callback means a listener that creates another matching
            // fragment does not trigger this object again.
            this.fragmentManager.unregisterFragmentLifecycleCallbacks(this);
            callback.onFragmentCreated();
        }
    }

    public interface OnFragmentCreatedListener {
        void onFragmentCreated();
    }
}
