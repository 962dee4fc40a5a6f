/*
 * An edit text that keeps the first letter uppercase and, when enabled, lowercases the last
 * character of a multi-character replacement. It also turns off long-click and the text-selection
 * action menu. Each correction calls setText, which re-enters onTextChanged. The cached-character
 * fields carry state across those calls: a letter that became first after a deletion, and was then
 * capitalized, gets its original case back once the user types a new first letter.
 */
package com.nordabex.velvetor.ui.sell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.nordabex.velvetor.application.VelveTorApplication;

public class VelvetorEditText extends androidx.appcompat.widget.AppCompatEditText {
    /**
     * Set when deleting at the start leaves a non-uppercase, non-space first character; cleared
     * once that character has been restored as the second letter.
     */
    private boolean hasCharCached = false;
    /**
     * Enabled through setForceLowercaseWithoutFirstChar; it affects only the branch where the
     * first letter needs no capitalizing.
     */
    private boolean forseLowercase = false;

    private char charChached;

    public VelvetorEditText(Context context) {
        super(context);
        init();
    }

    public VelvetorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VelvetorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Disabling long-click, together with the action-mode callback below, keeps the selection
        // and copy menu from opening.
        setLongClickable(false);
    }


    public void setForceLowercaseWithoutFirstChar(boolean value) {
        forseLowercase = value;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Because cursor moved to the end after editText.setText
        // Chache char in case if the user isn't detele first
        // letter but his cursor in the first position anyway
        if (text.length() > 0 && lengthAfter < lengthBefore) {
            if (start == 0) {
                if (getSelectionStart() == 0) {
                    // Uppercase and space characters are not cached, because capitalizing leaves
                    // them unchanged and there is nothing to restore.
                    if (!Character.isUpperCase(text.charAt(0)) && text.charAt(0) != ' ') {
                        charChached = text.charAt(0);
                        hasCharCached = true;
                    }
                }
            }
        }

        // Susbtitute seccond letter with cached
        if (text.length() > 1) {
            // Example: deleting "A" from "Abc" leaves "bc" and caches 'b', which is then
            // capitalized to "Bc". Typing "x" at the front gives "xBc" with the cursor at 1, and
            // this block rewrites it to "Xbc".
            if (hasCharCached) {
                if (getSelectionStart() == 1) {
                    // The length check ensures substring(2) is valid; for a two-character text it
                    // yields an empty string.
                    setText(text.toString().substring(0, 1).toUpperCase() + charChached + text.toString().substring(2));
                    setSelection(start + 1);

                    hasCharCached = false;
                    // Returning here skips capitalization and the super call, because setText
                    // above already produced the final text.
                    return;
                }
            }
        }

        // Capitalize the first letter
        if (text.length() > 0 && !Character.isUpperCase(text.charAt(0)) && Character.isLetter(text
                .charAt(0))) {

            setText(text.toString().substring(0, 1).equals(" ") ?
                    text.toString()
                            .substring(1) :
                    text.toString()
                            .toUpperCase()
                            .substring(0, 1) + text.toString()
                            .substring
                                    (1));
            // Typing "a" into an empty field gives start 0 and the cursor ends at 1 after "A".
            // While a character is cached, the cursor stays at start so the user can type the
            // replacement first letter.
            setSelection(!hasCharCached ? start + 1 : start);
        } else {
            // Force lowercase unles first letter
            if (forseLowercase && text.length() > 1 && lengthBefore > 0 && lengthAfter > 1) {
                // lengthAfter + start - 1 is the last character of the inserted range. Example: a
                // keyboard replaces "th" at start 5 with "thE" (lengthBefore 2, lengthAfter 3), so
                // index 7, the 'E', is checked.
                if (Character.isUpperCase(text.charAt(lengthAfter + start - 1)) && !Character
                        .isWhitespace(text.charAt
                                (lengthAfter + start - 1))) {
                    // Set a new char
                    StringBuilder sb = new StringBuilder(text);
                    sb.setCharAt(lengthAfter + start - 1,
                            Character.toLowerCase(text.charAt(lengthAfter + start - 1)));
                    // setText re-enters onTextChanged with the lowered text, which then passes
                    // through to the super call.
                    setText(sb);
                    setSelection(start + lengthAfter);
                } else {
                    super.onTextChanged(text, start, lengthBefore, lengthAfter);
                }
            } else {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
            }
        }
    }

    /**
     * A null container is ignored. Otherwise a tap anywhere on the container focuses this field
     * and toggles the soft keyboard, so a second tap can hide it again.
     */
    public void setFocusAtContainer(ViewGroup container) {
        if (container == null) {
            return;
        }

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFocus();
                InputMethodManager imm = (InputMethodManager) VelveTorApplication.getAppContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    /**
     * onCreateActionMode returns false, so the text-selection action mode is never started.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.clear();
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }
    };

    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
        // The argument is ignored and this class's own callback is always installed, so callers
        // cannot replace it.
        super.setCustomSelectionActionModeCallback(this.actionModeCallback);
    }
}
