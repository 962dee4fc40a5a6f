/*
 * Keeps an amount in a currency field as a whole number of hundredths, with the text colour
 * showing whether the amount is zero. Amounts come in through setValueWithDoubleDecimal, which
 * turns a double into hundredths. They go out through getValue or getPrice. The connection from
 * onCreateInputConnection makes each deletion strip the text back to its last digit and drops key
 * presses once the raw value has ten characters. onSelectionChanged keeps the caret at the end, so
 * all editing happens on the tail of the text.
 */
package com.nordabex.velvetor.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.blackcat.currencyedittext.CurrencyEditText;
import com.nordabex.velvetor.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class VelvetorCurrencyEditText extends CurrencyEditText {

    /**
     * Two fractional digits are always printed, so 12.5 formats as "12.50"; removing the dot then
     * gives the count of hundredths.
     */
    private final String PATTERN_DECIMAL = "#.00";
    private final char DECIMAL_SEPARATOR = '.';


    public VelvetorCurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Two decimal digits match the factor of 100 that getValue and setValueWithDoubleDecimal
        // use between raw value and amount.
        setDecimalDigits(2);
    }

    @Override
    protected void setRawValue(long rawValue) {
        super.setRawValue(rawValue);

        // A non-zero raw value is drawn in dark gray and zero in light gray.
        this.setTextColor((rawValue != 0) ? getContext().getResources().getColor(R.color.VelvetorAdDetailDarkGray) : getContext().getResources().getColor(R.color.VelvetorAdDetailLightGray));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    public long getRawValue() {
        return super.getRawValue();
    }

    public double getValue() {
        double decimalPlace = Math.pow(10, 2);

        if (getRawValue() > 9999999.99) {
            Log.d("dsds", "getValue: ");
        }

        // 0.01 * raw turns hundredths into units, and the round trip through 100 keeps two
        // decimals: raw 12345 gives 123.45.
        return Math.round(0.01 * getRawValue() * decimalPlace) / decimalPlace;
    }

    public void setValueWithDoubleDecimal(Double value) {
        // Null, zero and NaN all store a raw value of 0.
        if (value == null || value == 0 || Double.isNaN(value)) {
            setValue(0);
        } else {
            DecimalFormat decimalFormat = new DecimalFormat(PATTERN_DECIMAL);
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            // Forcing '.' as the separator keeps the replace below working where the default
            // locale formats decimals with a comma.
            otherSymbols.setDecimalSeparator(DECIMAL_SEPARATOR);
            decimalFormat.setDecimalFormatSymbols(otherSymbols);

            String decimalNumber = decimalFormat.format(value);

            // Whole amounts skip the string path, so 7.0 becomes 700 directly; 12.5 instead
            // formats to "12.50" and loses the dot to give 1250.
            boolean isWholeNumber = (value % 1 == 0);

            long priceWithoutDecimalSeperator = isWholeNumber ? value.longValue() * 100L : Long.valueOf(decimalNumber.replace(".", ""));
            setValue(priceWithoutDecimalSeperator);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Every selection change moves the caret back to the end, so typing and the deletions
        // handled below always act on the last characters.
        setSelection(length());
    }

    /**
     * Sets the locale matching the given currency code.
     */
    public void setPriceLocale(String currency) {
        // Codes not listed leave the current locale unchanged; EUR and CHF are mapped to
        // Italian-language locales.
        switch (currency) {
            case "USD":
                setMainPriceWithLocale(Locale.US);
                break;
            case "GBP":
                setMainPriceWithLocale(Locale.UK);
                break;
            case "AUD":
                setMainPriceWithLocale(new Locale("en", "AU"));
                break;
            case "EUR":
                setMainPriceWithLocale(new Locale("it", "IT"));
                break;
            case "CAD":
                setMainPriceWithLocale(Locale.CANADA);
                break;
            case "CHF":
                setMainPriceWithLocale(new Locale("it", "CH"));
                break;
        }
    }

    private void setMainPriceWithLocale(Locale locale) {
        setLocale(locale);
    }

    public String getPrice() {
        // Keeps only digits, '.' and ',' in their order, so "$1,234.50" yields "1,234.50"; empty
        // text yields an empty string.
        char[] priceChar = this.getText().toString().toCharArray();
        String cleanPrice = "";

        for (char character : priceChar) {
            if ((character == '0' || character == '1' || character == '2' || character == '3' || character == '4' || character == '5' || character == '6' || character == '7' || character == '8' || character == '9' || character == '.' || character == ',')) {
                cleanPrice = cleanPrice + character;
            }
        }
        return cleanPrice;
    }

    /**
     * Wraps the editor's input connection to replace its deletion and key handling for this field.
     */
    private class XTInputConnection extends InputConnectionWrapper {

        XTInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        /**
         * Walks back from the end, counting characters up to and including the nearest digit, then
         * cuts them all: "12.50 €" loses " €" and "0" to give "12.5". Text with no digit is
         * cleared; empty text stays empty.
         */
        private void deleteLastDigit() {
            String currentEdiText = getText().toString();
            char[] curEditTextToChar = currentEdiText.toCharArray();
            int index = curEditTextToChar.length - 1;
            int stringCorrection = 0;

            if (index >= 0) {
                while (index >= 0) {
                    char currentCharacter = curEditTextToChar[index];

                    if (isANumber(currentCharacter)) {
                        stringCorrection++;
                        break;
                    } else {
                        stringCorrection++;
                        index--;
                    }
                }
            }

            setText(currentEdiText.substring(0, currentEdiText.length() - stringCorrection));
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Any deletion removes the last digit
            deleteLastDigit();
            // The lengths asked for by the keyboard are ignored; one call removes one digit and
            // reports false.
            return false;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Backspace key events remove the last digit; other keys are blocked once the raw value has 10 digits
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                // The backspace press is consumed here and never reaches the wrapped connection.
                deleteLastDigit();
                return false;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() != KeyEvent.KEYCODE_DEL) {

                // Ten characters means a raw value such as 1234567890, which is 12345678.90 with
                // two decimals; further key presses are dropped.
                int rawDigitCount = String.valueOf(getRawValue()).length();

                if (rawDigitCount == 10) {
                    return false;
                } else {
                    return super.sendKeyEvent(event);
                }

            }
            // Key releases, including the backspace release, pass through unchanged.
            return super.sendKeyEvent(event);
        }

        private boolean isANumber(char character) {
            return (character == '0' || character == '1' || character == '2' || character == '3' || character == '4' || character == '5' || character == '6' || character == '7' || character == '8' || character == '9');
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every editor connection is wrapped, so the rules above apply to soft keyboards too.
        return new XTInputConnection(super.onCreateInputConnection(outAttrs), true);
    }
}
