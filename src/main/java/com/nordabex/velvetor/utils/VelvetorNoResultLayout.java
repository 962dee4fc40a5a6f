/*
 * Shows an empty-result placeholder: an image and a message inflated from a layout resource into
 * this layout. Each constructor runs init, which reads the image and message resources from XML
 * attributes when they are given and otherwise uses defaults. Afterwards setMessage swaps the text
 * and setIcon the image.
 */
package com.nordabex.velvetor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.network.Client;

public class VelvetorNoResultLayout extends LinearLayoutCompat {

    AppCompatTextView textView;
    XTAppCompatImageView image;

    public VelvetorNoResultLayout(Context context) {
        super(context);

        init(null);
    }

    public VelvetorNoResultLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public VelvetorNoResultLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        int imgResourceId = R.drawable.ic_default_no_result;
        int messageResourceId = R.string.no_result;

        if(attrs != null) {
            // Index 0 of the styleable holds the image resource and index 1 the message; a missing
            // one keeps its default. recycle releases the array once both are read.
            final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.VelvetorNoResultLayout, 0, 0);
            imgResourceId = styledAttributes.getResourceId(0, R.drawable.ic_default_no_result);
            messageResourceId = styledAttributes.getResourceId(1, R.string.no_result);
            styledAttributes.recycle();
        }

        LinearLayoutCompat layoutCompat = (LinearLayoutCompat) inflate(getContext(), R.layout.list_no_result, this);
        image = layoutCompat.findViewById(R.id.no_result_image);
        image.setCustomImage(imgResourceId);
        textView = layoutCompat.findViewById(R.id.no_result_message);
        textView.setText(messageResourceId);
    }

    public void setMessage(String message) {
        // The text change is posted to the UI thread of Client's last displayed activity, so this
        // can be called from a background thread.
        Client.getInstance().getLastActivityDisplayed().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(message);
            }
        });
    }

    public void setIcon(Drawable drawable) {
        // Unlike setMessage, this runs on the calling thread.
        image.setImageDrawable(drawable);
    }
}
