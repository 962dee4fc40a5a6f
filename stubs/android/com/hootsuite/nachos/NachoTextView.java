// Stand-in for Nachos, which cannot be had here; written from the app's callers only.
package com.hootsuite.nachos;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.tokenizer.ChipTokenizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A MultiAutoCompleteTextView whose tags are chips: a typed terminator turns text into chips, a
 * picked suggestion becomes a chip carrying the item as data, and a tapped chip is reported.
 */
public class NachoTextView extends MultiAutoCompleteTextView implements AdapterView.OnItemClickListener {
    public interface OnChipClickListener { void onChipClick(Chip chip, MotionEvent event); }

    /** Terminator behaviours: chipify all text, the token around it, or the token up to it. */
    public static final int BEHAVIOR_CHIPIFY_ALL = 0, BEHAVIOR_CHIPIFY_CURRENT_TOKEN = 1, BEHAVIOR_CHIPIFY_TO_TERMINATOR = 2;

    private final Map<Character, Integer> terminators = new HashMap<>();
    private ChipTokenizer tokenizer;
    private OnChipClickListener chipClickListener;
    private boolean editing;
    private int changeStart, changeEnd;

    public NachoTextView(Context context) { super(context); init(); }
    public NachoTextView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public NachoTextView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        super.setOnItemClickListener(this);
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeStart = start;
                changeEnd = start + count;
            }

            @Override
            public void afterTextChanged(Editable e) {
                if (!editing && tokenizer != null) edit(() -> onEdited(e));
            }
        });
    }

    private void onEdited(Editable e) {
        tokenizer.deleteBrokenChips(e);
        for (int i = changeStart; i < Math.min(changeEnd, e.length()); i++) {
            Integer behavior = terminators.get(e.charAt(i));
            if (behavior == null) continue;
            e.delete(i, i + 1);
            if (behavior == BEHAVIOR_CHIPIFY_ALL) chipify(e, 0, e.length());
            else chipify(e, tokenizer.findTokenStart(e, i), behavior == BEHAVIOR_CHIPIFY_CURRENT_TOKEN ? tokenizer.findTokenEnd(e, i) : i);
            return;
        }
    }

    /** Changes the text itself: without the input filters and without re-entering the watcher. */
    private void edit(Runnable change) {
        InputFilter[] filters = getFilters();
        editing = true;
        setFilters(new InputFilter[0]);
        try {
            change.run();
        } finally {
            setFilters(filters);
            editing = false;
        }
    }

    /** Turns every word in [from, to) that is not a chip yet into a chip. */
    private void chipify(Editable e, int from, int to) {
        for (int end = Math.min(to, e.length()), start; end > from; end = start) {
            while (end > from && Character.isWhitespace(e.charAt(end - 1))) end--;
            for (start = end; start > from && !Character.isWhitespace(e.charAt(start - 1)); ) start--;
            if (start < end && e.getSpans(start, end, Chip.class).length == 0) {
                CharSequence chip = tokenizer.terminateToken(e.subSequence(start, end), null);
                e.replace(start, end < e.length() && e.charAt(end) == ' ' ? end + 1 : end, chip);
            }
        }
    }

    public void addChipTerminator(char character, int behavior) { terminators.put(character, behavior); }
    public void setOnChipClickListener(OnChipClickListener listener) { chipClickListener = listener; }
    public ChipTokenizer getChipTokenizer() { return tokenizer; }

    public void setChipTokenizer(ChipTokenizer chipTokenizer) {
        tokenizer = chipTokenizer;
        if (tokenizer != null) tokenizer.applyConfiguration(new ChipConfiguration(getCurrentTextColor(), getTextSize()));
        setTokenizer(chipTokenizer);
    }

    public List<Chip> getAllChips() {
        return tokenizer == null ? new ArrayList<>() : tokenizer.findAllChips(0, getText().length(), getText());
    }

    /** Replaces the text with one chip per value. */
    public void setText(List<String> chipValues) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (String value : chipValues) text.append(tokenizer == null ? value + " " : tokenizer.terminateToken(value, null));
        edit(() -> setText(text));
        setSelection(length());
    }

    /** A picked suggestion becomes a chip in onItemClick instead, with the item as its data. */
    @Override
    protected void replaceText(CharSequence text) { }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (tokenizer == null) return;
        Object item = parent.getItemAtPosition(position);
        Editable e = getText();
        int start = tokenizer.findTokenStart(e, getSelectionEnd()), end = tokenizer.findTokenEnd(e, getSelectionEnd());
        edit(() -> e.replace(start, end, tokenizer.terminateToken(convertSelectionToString(item), item)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (chipClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            for (Chip chip : getAllChips()) {
                if (offset >= getText().getSpanStart(chip) && offset <= getText().getSpanEnd(chip)) {
                    chipClickListener.onChipClick(chip, event);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
