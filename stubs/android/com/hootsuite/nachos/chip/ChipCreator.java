// Stand-in for Nachos, which cannot be had here; written from the app's callers only.
package com.hootsuite.nachos.chip;

import android.content.Context;
import com.hootsuite.nachos.ChipConfiguration;

public interface ChipCreator<C extends Chip> {
    C createChip(Context context, CharSequence text, Object data);
    void configureChip(C chip, ChipConfiguration chipConfiguration);
}
