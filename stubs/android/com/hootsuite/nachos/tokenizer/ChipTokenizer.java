// Stand-in for Nachos, which cannot be had here; written from the app's callers only.
package com.hootsuite.nachos.tokenizer;

import android.text.Editable;
import android.text.Spanned;
import android.widget.MultiAutoCompleteTextView;
import com.hootsuite.nachos.ChipConfiguration;
import com.hootsuite.nachos.chip.Chip;
import java.util.List;

/** Finds the token being typed, turns text into a chip, and finds or deletes chips. */
public interface ChipTokenizer extends MultiAutoCompleteTextView.Tokenizer {
    void applyConfiguration(ChipConfiguration configuration);
    CharSequence terminateToken(CharSequence text, Object data);
    List<Chip> findAllChips(int start, int end, Spanned text);
    void deleteChip(Chip chip, Editable text);
    /** Deletes what is left of chips whose text was partly deleted (e.g. by backspace). */
    void deleteBrokenChips(Editable text);
}
