/*
 * Reports to a callback whether a fragment is the last one in its parent manager, or whether its
 * own children have dropped to an expected count. Registering adds a back-stack listener to the
 * parent manager and a lifecycle callback to the child manager, both stored in companion maps
 * keyed by the fragment. Call deregisterOnFragmentIsLast to detach them, since the maps hold the
 * fragment and its listeners until then.
 */
package com.nordabex.velvetor.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class FragmentsUtils {
    companion object {

        private val onBackStackChangedListenerMap =
            mutableMapOf<Fragment, FragmentManager.OnBackStackChangedListener>()

        private val ON_CHILD_BACK_STACK_CHANGED_LISTENER_MAP =
            mutableMapOf<Fragment, FragmentDetachCallback>()

        /**
         *
         * @param minChild: is the child count that you expect to have when the fragment is the
         * last of the fragments.
         */
        fun registerOnFragmentIsLast(
            fragment: Fragment,
            minChild: Int = 0,
            function: (isLast: Boolean) -> Unit
        ) {
            // Runs on every back-stack change of the parent manager and compares the fragment with
            // the last entry of that manager's fragment list; parentFragmentManager throws
            // IllegalStateException when the fragment has no manager, which is printed and
            // skipped.
            val listener = FragmentManager.OnBackStackChangedListener {
                try {
                    val isLast =
                        fragment == fragment.parentFragmentManager.fragments.last()
                    function(isLast)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
            val onChildBackStackChangedListener =
                FragmentDetachCallback(fragment, minChild, function)
            // Registration happens only when neither map holds the fragment, so a second call for
            // the same fragment is ignored and its function is never called.
            if (!onBackStackChangedListenerMap.containsKey(fragment) &&
                !ON_CHILD_BACK_STACK_CHANGED_LISTENER_MAP.containsKey(fragment)
            ) {
                onBackStackChangedListenerMap[fragment] = listener
                fragment.parentFragmentManager.addOnBackStackChangedListener(listener)

                ON_CHILD_BACK_STACK_CHANGED_LISTENER_MAP[fragment] =
                    onChildBackStackChangedListener
                // Passing false limits the callback to direct children of childFragmentManager,
                // not their descendants.
                fragment.childFragmentManager.registerFragmentLifecycleCallbacks(
                    onChildBackStackChangedListener, false
                )
            }
        }

        /**
         * Each listener is removed separately, and nothing happens for a fragment that was never
         * registered.
         */
        fun deregisterOnFragmentIsLast(fragment: Fragment) {
            onBackStackChangedListenerMap[fragment]?.let {
                onBackStackChangedListenerMap.remove(fragment)
                fragment.parentFragmentManager.removeOnBackStackChangedListener(it)
            }
            ON_CHILD_BACK_STACK_CHANGED_LISTENER_MAP[fragment]?.let {
                ON_CHILD_BACK_STACK_CHANGED_LISTENER_MAP.remove(fragment)
                fragment.childFragmentManager.unregisterFragmentLifecycleCallbacks(it)
            }
        }

        /**
         * Reading viewLifecycleOwner throws IllegalStateException when the fragment has no view,
         * so this returns false before the view is created or after it is destroyed.
         */
        fun hasLifecycleOwner(fragment: Fragment): Boolean {
            return try {
                fragment.viewLifecycleOwner
                true
            } catch (e: IllegalStateException) {
                false
            }
        }
    }

    /**
     * On each child detach, reports whether only [minChild] children remain
     * while [fragment] is still added.
     */
    private class FragmentDetachCallback(
        val fragment: Fragment,
        val minChild: Int,
        val function: (isLast: Boolean) -> Unit
    ) : FragmentManager.FragmentLifecycleCallbacks() {

        override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
            super.onFragmentDetached(fm, f)
            // fm is the manager the callback is registered on; with minChild 0, detaching the last
            // child of an added fragment leaves size 0 and reports true.
            function(fm.fragments.size == minChild && fragment.isAdded)
        }
    }
}
