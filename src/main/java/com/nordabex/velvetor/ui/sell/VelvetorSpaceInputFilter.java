/*
 * Input filter that rejects a typed single space at the very start or next to an existing space;
 * all other input passes unchanged.
 */
package com.nordabex.velvetor.ui.sell;

import android.text.InputFilter;
import android.text.Spanned;

import androidx.annotation.Nullable;

public class VelvetorSpaceInputFilter implements InputFilter {
    @Nullable
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (!source.equals(" ")) {
            return null;
        } else {
            // A lone space inserted at position 0 without replacing anything is blocked, so the
            // text cannot begin with a space.
            if (end == 1 && dstart == 0 && dend == 0) { // if first char it is space return empty
                return "";
            }

            // These two checks block a space directly after, or directly before, an existing
            // space, so spaces never double up.
            if (dstart > 0 && dest.charAt(dstart - 1) == ' ') return "";

            if ((dest.length() > dend && dest.charAt(dend) == ' ')) return "";

            return null;
        }
    }
}
