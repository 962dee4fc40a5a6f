/*
 * Shows a location as plain text produced by an AutocompleteLocation that each instance creates
 * from its own context in init. A TextWatcher copies that view's text into this label after every
 * change. Callers set or resolve locations through getAutocompleteLocation, and the label follows.
 */
package com.nordabex.velvetor.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.velvetor.ui.view.AutocompleteLocation;

/**
 * Read-only label for a location. Locations are resolved by an inner AutocompleteLocation (not
 * shown), whose text - the formatted address or the "with me" label - is mirrored here.
 */
public class XTLocationTextView extends AppCompatTextView {

    /**
     * Set by init from every constructor, so it is not null once the view is built; nothing here
     * adds it to a layout.
     */
    private AutocompleteLocation autocompleteLocation;

    public XTLocationTextView(Context context) {
        super(context);
        init(context);
    }

    public XTLocationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XTLocationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        autocompleteLocation = new AutocompleteLocation(context);
        autocompleteLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // toString drops any spans, so only the characters are mirrored into this label.
                setText(s.toString());
            }
        });
    }

    public AutocompleteLocation getAutocompleteLocation() {
        return autocompleteLocation;
    }
}
