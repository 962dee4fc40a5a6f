/*
 * Shows payment methods as chips wrapped in a FlexboxLayout between a top and a bottom separator.
 * Constructors inflate the accepted_payments layout and keep the flexbox and separators; setData
 * rebuilds the chips on each call and hides the whole view when the list is empty, and each
 * separator setter toggles one line.
 */
package com.nordabex.velvetor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.PaymentMethod;

import java.util.List;

public class XTPaymentMethodsView extends LinearLayout {

    private static final String TAG = "XTPaymentMethodsView";

    FlexboxLayout flexBox;
    private View topSeparator;
    private View bottomSeparator;

    public XTPaymentMethodsView(Context context) {
        super(context);
        initView(context);
    }

    public XTPaymentMethodsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public XTPaymentMethodsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.accepted_payments, this);
        flexBox = view.findViewById(R.id.accepted_payments_flexbox);
        topSeparator = view.findViewById(R.id.accepted_payments_top_separator);
        bottomSeparator = view.findViewById(R.id.accepted_payments_bottom_separator);
    }

    public void setData(List<PaymentMethod> paymentMethods) {
        // Clearing first means repeated calls replace the chips instead of adding to them.
        flexBox.removeAllViews();
        if (paymentMethods.size() == 0) {
            // GONE removes the view from layout, so an empty list takes no space.
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            for (PaymentMethod paymentMethod : paymentMethods) {
                XTPaymentMethodChip chip = new XTPaymentMethodChip(getContext());
                chip.setData(paymentMethod);
                flexBox.addView(chip);
            }
        }
    }

    public void setTopSeparatorVisibility(int visibility) {
        // Any value other than VISIBLE, including INVISIBLE, becomes GONE, so a hidden separator
        // never reserves space.
        if (visibility == VISIBLE) {
            topSeparator.setVisibility(VISIBLE);
        } else  {
            topSeparator.setVisibility(GONE);
        }
    }

    public void setBottomSeparatorVisibility(int visibility) {
        if (visibility == VISIBLE) {
            bottomSeparator.setVisibility(VISIBLE);
        } else  {
            bottomSeparator.setVisibility(GONE);
        }
    }
}
