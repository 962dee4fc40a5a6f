/*
 * A chip view showing one payment method's name and bitmap. Each constructor inflates the
 * payment_method_chip layout into this view and looks up its text and image children, so setData
 * works right after construction.
 */
package com.nordabex.velvetor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.PaymentMethod;

public class XTPaymentMethodChip extends LinearLayout {

    private static final String TAG = "XTPaymentMethodChip";

    private AppCompatTextView text;
    private ImageView image;

    public XTPaymentMethodChip(Context context) {
        super(context);
        initView(context);
    }

    public XTPaymentMethodChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public XTPaymentMethodChip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // With this as root, inflate attaches the layout here and returns this view, so the
        // lookups search the inflated children.
        View view = inflate(context, R.layout.payment_method_chip, this);
        text = view.findViewById(R.id.payment_method_chip_text);
        image = view.findViewById(R.id.payment_method_chip_image);
    }

    public void setData(PaymentMethod paymentMethod) {
        text.setText(paymentMethod.getName());
        image.setImageBitmap(paymentMethod.getImage());
    }
}
