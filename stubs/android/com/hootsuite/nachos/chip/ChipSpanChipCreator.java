// Stand-in for Nachos, which cannot be had here; written from the app's callers only.
package com.hootsuite.nachos.chip;

import android.content.Context;
import com.hootsuite.nachos.ChipConfiguration;

public class ChipSpanChipCreator implements ChipCreator<ChipSpan> {
    @Override
    public ChipSpan createChip(Context context, CharSequence text, Object data) { return new ChipSpan(context, text, null, data); }

    @Override
    public void configureChip(ChipSpan chip, ChipConfiguration configuration) {
        chip.setTextColor(configuration.textColor);
        chip.setTextSize(configuration.textSize);
    }
}
