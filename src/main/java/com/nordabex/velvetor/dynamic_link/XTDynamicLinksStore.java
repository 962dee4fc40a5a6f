/*
 * Shows the store sharing dialog for the store id in a deep link, inside the fragment manager
 * given to setData. The id comes from XTDynamicLinkHandler.getId, which takes the last path
 * segment for store links. setData must come before run, since run checks nothing for null.
 */
package com.nordabex.velvetor.dynamic_link;

import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordabex.velvetor.share.StoreShareDialogFragment;

import java.util.List;

public class XTDynamicLinksStore extends XTDynamicLink {

    private FragmentManager childFragmentManager;
    private Uri deepLink;
    private DynamicLinkType type;


    @Override
    public void run() {
        openStore();
    }

    public void setData(FragmentManager childFragmentManager,
                        Uri deepLink,
                        DynamicLinkType type) {
        this.childFragmentManager = childFragmentManager;
        this.deepLink = deepLink;
        this.type = type;
    }

    private void openStore(){
        List<Fragment> frags = childFragmentManager.getFragments();
        // If the last fragment in the list is already a store dialog, it is dismissed first, so
        // repeated links replace the dialog instead of stacking another one.
        if (frags.size() > 0 && frags.get(frags.size() - 1) instanceof StoreShareDialogFragment) {
            ((StoreShareDialogFragment) frags.get(frags.size() - 1)).dismiss();
        }
        StoreShareDialogFragment.newInstance(XTDynamicLinkHandler.getInstance()
                .getId(deepLink, type))
                .show(childFragmentManager, StoreShareDialogFragment.class.getName());
    }
}
