/*
 * Input filter that caps total length by trimming each inserted text to the room left, dropping
 * nothing else.
 */
package com.nordabex.velvetor.ui.sell;

import android.text.InputFilter;
import android.text.Spanned;

import androidx.annotation.Nullable;

/**
 * Length filter that does not split a surrogate pair at the cut point.
 */
public class VelvetorMaxCharactersInputFilter implements InputFilter {
    private int max_characters = 0;

    public VelvetorMaxCharactersInputFilter(int max) {
        max_characters = max;
    }

    @Nullable
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Room left excludes the replaced range: with max 10, dest length 8, and 2 characters
        // being replaced, keep is 4.
        int
                keep = max_characters - (dest.length() - (dend - dstart));
        if (keep <= 0) {
            return "";
        } else if (keep >= end - start) {
            return null; // keep original
        } else {
            keep += start;
            // If the cut would end right after a high surrogate, that character is dropped too; if
            // nothing is then left, the insertion is rejected.
            if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                --keep;
                if (keep == start) {
                    return "";
                }
            }
            return source.subSequence(start, keep);
        }
    }
}
