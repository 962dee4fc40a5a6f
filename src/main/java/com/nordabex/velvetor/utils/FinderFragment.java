/*
 * Collects the fragments of a given class or its subclasses from a FragmentManager and from the
 * child managers of its fragments, searching two levels deep.
 */
package com.nordabex.velvetor.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class FinderFragment {

    private final FragmentManager fragmentManager;

    public FinderFragment(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    //lista con tutti i frammenti di tipo T contenuti in fragmentManager
    public <T> List<T> find(Class<T> cls) {
        List<T> list = new ArrayList<>();
        // Only direct children of each top-level fragment are searched, not grandchildren; the
        // unchecked casts hold because isInstance has already matched.
        for (Fragment fragment: fragmentManager.getFragments()) {
            if (isFragmentInstanceOf(fragment, cls)) list.add((T) fragment);

            for (Fragment childFragment: fragment.getChildFragmentManager().getFragments()) {
                if (isFragmentInstanceOf(childFragment, cls)) list.add((T) childFragment);
            }
        }
        return list;
    }

    private <T> boolean isFragmentInstanceOf(Fragment fragment, Class<T> cls) {
        return cls.isInstance(fragment);
    }
}
