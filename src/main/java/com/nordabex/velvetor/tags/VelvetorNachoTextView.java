/*
 * Chip text field built on NachoTextView that refuses the select all, cut, copy and paste context
 * menu actions and passes every other action to NachoTextView.
 */
package com.nordabex.velvetor.tags;

import android.content.Context;
import android.util.AttributeSet;

import com.hootsuite.nachos.NachoTextView;

public class VelvetorNachoTextView extends NachoTextView {
    public VelvetorNachoTextView(Context context) {
        super(context);
    }

    public VelvetorNachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VelvetorNachoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Blocks select all, cut, copy and paste from the text context menu
    @Override
    public boolean onTextContextMenuItem(int id) {
        // Returning false reports the action as unhandled and skips the super call, so neither the
        // text nor the clipboard changes.
        switch (id) {
            case android.R.id.selectAll:
                return false;

            case android.R.id.cut:
                return false;

            case android.R.id.copy:
                return false;

            case android.R.id.paste:
                return false;
        }
        return super.onTextContextMenuItem(id);
    }
}
