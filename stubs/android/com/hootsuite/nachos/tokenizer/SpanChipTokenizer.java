// Stand-in for Nachos, which cannot be had here; written from the app's callers only.
package com.hootsuite.nachos.tokenizer;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import com.hootsuite.nachos.ChipConfiguration;
import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.chip.ChipCreator;
import java.util.Arrays;
import java.util.List;

/** Keeps a chip as a span over its text between two U+001F marks, followed by a space. */
public class SpanChipTokenizer<C extends Chip> implements ChipTokenizer {
    private static final char MARK = '\u001F';
    private final Context context;
    private final ChipCreator<C> creator;
    private final Class<C> chipClass;
    private ChipConfiguration configuration;

    public SpanChipTokenizer(Context context, ChipCreator<C> creator, Class<C> chipClass) {
        this.context = context;
        this.creator = creator;
        this.chipClass = chipClass;
    }

    private static boolean isEdge(char c) { return c == ' ' || c == '\n' || c == MARK; }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        while (cursor > 0 && !isEdge(text.charAt(cursor - 1))) cursor--;
        return cursor;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        while (cursor < text.length() && !isEdge(text.charAt(cursor))) cursor++;
        return cursor;
    }

    @Override public void applyConfiguration(ChipConfiguration configuration) { this.configuration = configuration; }
    @Override public CharSequence terminateToken(CharSequence text) { return terminateToken(text, null); }

    @Override
    public CharSequence terminateToken(CharSequence text, Object data) {
        String value = text.toString().trim();
        C chip = creator.createChip(context, value, data);
        if (configuration != null) creator.configureChip(chip, configuration);
        SpannableString out = new SpannableString(MARK + value + MARK + " ");
        out.setSpan(chip, 0, value.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    @Override
    public List<Chip> findAllChips(int start, int end, Spanned text) {
        C[] chips = text.getSpans(start, end, chipClass);
        Arrays.sort(chips, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        return Arrays.asList(chips);
    }

    @Override
    public void deleteChip(Chip chip, Editable text) {
        int start = text.getSpanStart(chip), end = text.getSpanEnd(chip);
        if (start < 0) return;
        text.removeSpan(chip);
        text.delete(start, end < text.length() && text.charAt(end) == ' ' ? end + 1 : end);
    }

    @Override
    public void deleteBrokenChips(Editable text) {
        for (Chip chip : findAllChips(0, text.length(), text)) {
            int start = text.getSpanStart(chip), end = text.getSpanEnd(chip);
            if (!text.subSequence(start, end).toString().equals(MARK + chip.getText().toString() + MARK)) {
                text.removeSpan(chip);
                text.delete(start, end);
            }
        }
    }
}
