// Stand-in for CurrencyEditText, which cannot be had here; written from the app's callers only.
package com.blackcat.currencyedittext;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * An EditText holding a raw long in the smallest unit (hundredths with two decimal digits). Text
 * typed or set is read back from its digits, and shown formatted with the locale's currency.
 */
public class CurrencyEditText extends EditText {
    private Locale locale = Locale.getDefault();
    private int decimalDigits = 2;
    private long rawValue;
    private boolean formatting;

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) return;
                String digits = s.toString().replaceAll("[^0-9]", "");
                if (digits.isEmpty()) setRawValue(0);
                else setValue(Long.parseLong(digits.substring(0, Math.min(18, digits.length()))));
            }
        });
    }

    public long getRawValue() { return rawValue; }

    protected void setRawValue(long rawValue) { this.rawValue = rawValue; }

    /** Sets the raw value and shows it formatted. */
    public void setValue(long value) {
        setRawValue(value);
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setMinimumFractionDigits(decimalDigits);
        format.setMaximumFractionDigits(decimalDigits);
        formatting = true;
        setText(format.format(BigDecimal.valueOf(value, decimalDigits)));
        setSelection(length());
        formatting = false;
    }

    public void setDecimalDigits(int digits) {
        decimalDigits = Math.max(0, digits);
        if (length() > 0) setValue(rawValue);
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        if (length() > 0) setValue(rawValue);
    }
}
