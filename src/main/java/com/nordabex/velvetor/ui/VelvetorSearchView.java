/*
 * Reports search queries to a QueryListener: the keyboard search action submits the trimmed text,
 * and emptying the field submits an empty string. The clear button is shown while the field has
 * text and hidden otherwise. setQueryChangeListener adds a further watcher that forwards every
 * edit unfiltered, next to the submit listener.
 */
package com.nordabex.velvetor.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.utils.XTImageView;

/**
 * Search field with a clear button. Child views come from velvetor_searchview and are only looked up
 * in onFinishInflate, so the other methods depend on that having run.
 */
public class VelvetorSearchView extends RelativeLayout {

    private AppCompatEditText editText;

    private XTImageView clearButton;

    /**
     * Called without a null check both when the field becomes empty and on the search action, so
     * setQuerySubmitListener must run before either happens.
     */
    private QueryListener queryListener;

    public VelvetorSearchView(final @NonNull Context context, final @Nullable AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public VelvetorSearchView(final @NonNull Context context, final @Nullable AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    public VelvetorSearchView(final @NonNull Context context, final @Nullable AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize(context);
    }

    public VelvetorSearchView(final @NonNull Context context) {
        super(context);

        initialize(context);
    }

    private void initialize(final @NonNull Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);

        // Passing this as root attaches the inflated layout's views to this view.
        inflater.inflate(R.layout.velvetor_searchview, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onFinishInflate runs only when this view is inflated from XML; a view created with new
        // leaves these fields null.
        editText = findViewById(R.id.velvetor_searchview_edittext);

        clearButton = findViewById(R.id.velvetor_searchview_clear);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                if (editText.getText().length() > 0) {
                    clearButton.setVisibility(VISIBLE);
                } else {
                    clearButton.setVisibility(GONE);
                    // Fires on every edit that leaves the field empty, including the clear button,
                    // clearText and setQuery("").
                    queryListener.onQuerySubmit("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Example: "  cat " submits "cat", while "   " submits nothing but the action
                    // is still consumed.
                    if (editText.getText().toString().length() > 0) {

                        if (!editText.getText().toString().trim().equals("")) {
                            queryListener.onQuerySubmit(editText.getText().toString().trim());
                        }
                    }
                    // The search action returns true whatever the text; other actions return false
                    // and get default handling.
                    handled = true;
                }
                return handled;
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing also triggers the watcher above, which hides the button and submits "".
                editText.getText().clear();
                clearButton.setVisibility(GONE);
                editText.clearFocus();
            }
        });
    }

    public void setQuery(String query) {
        // A non-empty query shows the clear button without submitting; an empty one submits "".
        editText.setText(query);
    }

    public void setQuerySubmitListener(final QueryListener queryListener) {
        this.queryListener = queryListener;
    }

    public void setQueryChangeListener(final QueryListener listener) {

        // Each call adds another watcher and none is removed, so repeated calls deliver each
        // change several times.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if (editText.getText() != null) {
                    // Passes the raw, untrimmed text on every change, empty text included.
                    listener.onQuerySubmit(editText.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void clearText(){
         // Like the clear button, this also triggers an empty submit through the watcher.
         editText.getText().clear();
         clearButton.setVisibility(GONE);
    }

    public View getClearButton(){
        return clearButton;
    }

    public interface QueryListener {
        void onQuerySubmit(String query);
    }
}
