package com.nordabex.velvetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Indeterminate loader shown in the main toolbar while the chat is connecting or loading.
 */
public class ChatProgressBar extends ProgressBar {

    public ChatProgressBar(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public ChatProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public ChatProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
