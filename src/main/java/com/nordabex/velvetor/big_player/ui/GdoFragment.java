/*
 * Base fragment for the big-player screens that slides in when entering and slides out when
 * leaving.
 */
package com.nordabex.velvetor.big_player.ui;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.nordabex.velvetor.R;

public class GdoFragment extends Fragment {

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The transit and nextAnim values are ignored, and the host activity supplies the context.
        return AnimationUtils.loadAnimation(getActivity(),
                enter ? R.anim.slide_x_in : R.anim.slide_x_out);
    }
}
