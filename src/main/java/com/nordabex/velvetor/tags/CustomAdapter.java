/*
 * Array adapter that shows each XTTag's value in the TextView with id textView, inside a row
 * layout inflated fresh for every position.
 */
package com.nordabex.velvetor.tags;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTTag;

import java.util.List;

public class CustomAdapter extends ArrayAdapter<XTTag> {
    private Context mContext;
    /**
     * The same list handed to ArrayAdapter; getCustomView reads it directly by position.
     */
    private List<XTTag> mObjects;
    private int mTextViewResourceId;

    public CustomAdapter(Context context, int textViewResourceId, List<XTTag> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.mTextViewResourceId = textViewResourceId;
        this.mObjects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getDropDownView is not overridden, so drop-down rows keep ArrayAdapter's own handling.
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        View linearLayout;
        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // convertView is never reused, so every call inflates a new row, and the layout's root
            // must be a LinearLayout for the cast to succeed.
            linearLayout = (LinearLayout) inflater.inflate(this.mTextViewResourceId, parent, false);
            ((TextView) linearLayout.findViewById(R.id.textView)).setText(this.mObjects.get(position).value);
        } else {
            // With no inflater service the row is null.
            linearLayout = null;
        }
        return linearLayout;
    }
}
