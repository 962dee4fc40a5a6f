package com.nordabex.velvetor.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

// TextWatcher keeping a percentage input between 1 and 100
public class PercentageTextWatcher implements TextWatcher {
    // External view references
    private final EditText editor;
    private final TextView symbol;
    private String textCache;

    public PercentageTextWatcher(EditText editText, TextView button) {
        editor = editText;
        symbol = button;
    }

    @Override // unused
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override // The state of the text before the change is saved
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Snapshot of the text before the edit, restored if the new value is rejected.
        textCache = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            int perc = Integer.parseInt(s.toString());
            // Values outside 1..100, for example "0" or "101", revert to the previous text.
            if (perc < 1 || perc > 100)
                forceInputText(textCache, editor);
        } catch (NumberFormatException ex) {
            // Empty input is allowed and stays empty. Other non-numbers, such as "-" or a value
            // beyond int range, revert.
            forceInputText(s.length() == 0 ? "" : textCache, editor);
        }

        // Updating the symbol color for the current value
        setSymbolColor(editor, symbol);
        // Keeps the cursor at the end, including after a reverted text.
        editor.setSelection(editor.length());
    }

    // Handles styling concerning the percentage symbol
    private void setSymbolColor(EditText editor, TextView symbol) {
        // Set the color of the symbol accordingly to the typed value
        if (editor.length() > 0)
            symbol.setTextColor(editor.getCurrentTextColor());
        else
            symbol.setTextColor(editor.getCurrentHintTextColor());
    }

    // Inputs the text using a temporary TextWatcher disable, enable pair, to avoid loop bug
    private void forceInputText(String value, EditText editText) {
        editText.removeTextChangedListener(this);
        editText.setText(value);
        editText.addTextChangedListener(this);
    }
}
