/*
 * Base fragment for rendered screens. It inflates the shared jessui_main_fragment layout, keeps
 * that view in rootView, and sends push requests up to the nearest ancestor JessUiFragment, which
 * carries out the push.
 */
package com.velvetor.jessui.renderer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.velvetor.jessui.JessUiFragment
import com.velvetor.jessui.R

abstract class ContainerFragment : Fragment() {
    internal var rootView: View? = null
    internal var rootScope:String = ""
    internal var label:String = ""


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // the container is passed only so the layout gets parent layout params.
        rootView = inflater.inflate(R.layout.jessui_main_fragment, container, false)
        return rootView
    }

    internal fun push(fragment: ContainerFragment, callback: FragmentManager.OnBackStackChangedListener){
        // Walk up the parent chain until the hosting JessUiFragment is found
        var jessUiFragment:Fragment? = parentFragment
        // Climbs one parent fragment per step and stops at the first JessUiFragment, so nested
        // container fragments all push through the same host.
        while (jessUiFragment !is JessUiFragment) {
                jessUiFragment = jessUiFragment!!.parentFragment
        }

        jessUiFragment.push(fragment,callback)
    }



}
