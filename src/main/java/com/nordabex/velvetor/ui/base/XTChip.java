/*
 * A small label view. Each constructor inflates the chip layout into this RelativeLayout and keeps
 * its text view, so setText works right after construction. setMargin later swaps in new
 * wrap-content layout params, with the margins given in dp.
 */
package com.nordabex.velvetor.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordabex.velvetor.R;

public class XTChip extends RelativeLayout
{
    private TextView text;


    public XTChip(Context context) {
        super(context);
        init(context);
    }

    public XTChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XTChip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        // View.inflate with this view as the root attaches the chip layout's views to this view.
        View v = this.inflate(context, R.layout.chip, this);
        text = v.findViewById(R.id.filter_view_text);
        this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String chipText) { text.setText(chipText); }

    public void setMargin(int left, int top, int right, int bottom)
    {
        LayoutParams layoutParams;
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Each margin is converted from dp to pixels and then truncated: at density 1.5, a margin
        // of 5 dp gives 7.5 and becomes 7 px.
        layoutParams.setMargins(
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, left, this.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, top, this.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, right, this.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, bottom, this.getResources().getDisplayMetrics())
        );
        // The new params replace any set before, including the ones set in init.
        this.setLayoutParams(layoutParams);

    }
}
