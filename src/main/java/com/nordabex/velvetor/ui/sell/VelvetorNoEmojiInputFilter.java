package com.nordabex.velvetor.ui.sell;

import android.text.InputFilter;
import android.text.Spanned;

import androidx.annotation.Nullable;

/**
 * Drops emoji and other pictographic symbols from typed or pasted text.
 */
public class VelvetorNoEmojiInputFilter implements InputFilter {
    @Nullable
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder filtered = null;
        int i = start;
        while (i < end) {
            int codePoint = Character.codePointAt(source, i);
            int charCount = Character.charCount(codePoint);
            if (isEmoji(codePoint)) {
                if (filtered == null) {
                    filtered = new StringBuilder(source.subSequence(start, i));
                }
            } else if (filtered != null) {
                filtered.appendCodePoint(codePoint);
            }
            i += charCount;
        }
        // null keeps the source as it is.
        return filtered == null ? null : filtered.toString();
    }

    private static boolean isEmoji(int codePoint) {
        int type = Character.getType(codePoint);
        return type == Character.SURROGATE
                // symbols from the arrows block on (dingbats, pictographs); keeps ©, ®, °
                || (type == Character.OTHER_SYMBOL && codePoint >= 0x2190)
                || codePoint == 0x200D    // zero width joiner
                || codePoint == 0xFE0F    // emoji presentation selector
                || (codePoint >= 0x1F3FB && codePoint <= 0x1F3FF); // skin tone modifiers
    }
}
