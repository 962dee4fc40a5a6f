/*
 * Puts the host activity's window into full-screen, translucent-status mode while this wizard
 * fragment's view exists, and undoes both changes when the view is destroyed. The parent
 * VideoWizardFragment builds the view itself.
 */
package com.nordabex.velvetor.xtvideo;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nordabex.velvetor.network.Client;

public class FullScreenVideoWizardFragment extends VideoWizardFragment {
    protected Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Falls back to Client's last displayed activity when the fragment has no activity yet.
        activity = getActivity() == null?Client.getInstance().getLastActivityDisplayed():getActivity();

        // Put the parent activity's window in full screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            // On API 28 and later, content may extend into the display cutout on the short edges;
            // onDestroyView resets this to the default.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attrs);
        }

        // Passing the same value as flag and mask sets just that flag and leaves the others
        // unchanged.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The window changes are made before the parent inflates the view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resolved again because by this point the fragment may already be detached from its
        // activity.
        activity = getActivity() == null?Client.getInstance().getLastActivityDisplayed():getActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            activity.getWindow().setAttributes(attrs);
        }
        // Clears exactly the two flags that onCreateView set.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
