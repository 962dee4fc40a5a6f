/*
 * Full-screen dialog where the seller enters a discount percentage and an optional expiry date.
 * onCreate reads the previous percentage and expiry from the arguments, and onViewCreated prefills
 * the field when the previous percentage is from 1 to 99 and shows any previous expiry. The date
 * row opens a DatePickerFragment, and the picked day becomes an expiry at 23:59:59 of that day.
 * Confirming parses the text, with empty text counting as 0, checks the range and that the expiry
 * is not before today, then hands both values to the callback and closes.
 */
package com.nordabex.velvetor.ui.sell;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.FormatUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.ui.PercentageTextWatcher;
import com.nordabex.velvetor.ui.ad.DatePickerFragment;
import com.nordabex.velvetor.ui.view.XTMaskEditText;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DiscountWizardPercentageDialog extends DialogFragment {
    /**
     * Argument keys for the previous values passed to newInstance, which onCreate reads back.
     */
    private static final String PREV_PERCENTAGE_KEY = "__prev_percentage";
    private static final String PREV_PERCENTAGE_DATE_EXPIRY_KEY = "__prev_percentage_date_expiry";
    /**
     * Values from the arguments. They prefill the form and choose the picker's start date.
     */
    private int mPrevPercentage;
    private Date mPrevPercentageDateExpiry;

    /**
     * Parsed from the field only when the add button is pressed.
     */
    private int percentage;
    /**
     * The expiry to report. It stays null until onViewCreated copies the previous one or a date is
     * picked, and a null expiry passes validation.
     */
    private Date percentageDateExpiry;

    private XTMaskEditText inputPercentage;
    private AppCompatTextView dateExpiry;
    /**
     * Set to midnight of the current day in onCreateView. It serves as both the earliest valid
     * expiry and the picker's default start date. A previous expiry that is not in the past is
     * used as the picker's start date instead, without changing this reference day.
     */
    private final Calendar today = new GregorianCalendar();
    /**
     * Starts in the hint colour and switches to the text colour when a previous value fills the
     * field. After that, PercentageTextWatcher receives it together with the field.
     */
    private AppCompatTextView percentageSymbol;

    /**
     * Set by newInstance. It cannot go into the arguments, so a dialog the system re-creates has
     * none and closes itself.
     */
    private OnWizardResult mCallback;

    public interface OnWizardResult {
        void onResult(int percentage, Date dateExpiry);
    }

    /**
     * The previous values go into the arguments, while the callback is kept only as a field.
     */
    public static DiscountWizardPercentageDialog newInstance(final int prevPercentage, final Date prevPercentageDateExpiry, final OnWizardResult p_callback) {

        DiscountWizardPercentageDialog dialog = new DiscountWizardPercentageDialog();
        Bundle args = new Bundle();
        args.putInt(PREV_PERCENTAGE_KEY, prevPercentage);
        args.putSerializable(PREV_PERCENTAGE_DATE_EXPIRY_KEY, prevPercentageDateExpiry);
        dialog.setArguments(args);
        dialog.mCallback = p_callback;

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrevPercentage = requireArguments().getInt(PREV_PERCENTAGE_KEY);
        mPrevPercentageDateExpiry = (Date) requireArguments().getSerializable(PREV_PERCENTAGE_DATE_EXPIRY_KEY);
        if (mCallback == null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.percentage_wizard_fragment, container, false);

        // Midnight is set again on each view creation, so the checks against today compare by day.
        // An expiry at any time during the current day is not before today.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        inputPercentage = view.findViewById(R.id.percentage);
        dateExpiry = view.findViewById(R.id.percentage_date_expiry);
        percentageSymbol = view.findViewById(R.id.percentage_symbol);

        view.findViewById(R.id.close_button).setOnClickListener(v -> {
            hideKeyboard();
            dismiss();
        });

        view.findViewById(R.id.percentage_date_expiry_container).setOnClickListener(v -> {
            hideKeyboard();
            long startMillis = today.getTimeInMillis();
            if (mPrevPercentageDateExpiry != null && !mPrevPercentageDateExpiry.before(today.getTime())) {
                startMillis = mPrevPercentageDateExpiry.getTime();
            }
            // The start date is today, or the previous expiry when that is not in the past.
            DatePickerFragment datefragment = DatePickerFragment.newInstance(false, startMillis, 0, (int day, int month, int year, int hour, int minutes) -> {
                // The hour and minute from the picker are ignored. The picked day is set to
                // 23:59:59.000 in the default time zone, so the discount covers the whole of that
                // day.
                Calendar selCalendar = Calendar.getInstance();
                selCalendar.set(Calendar.YEAR, year);
                selCalendar.set(Calendar.MONTH, month);
                selCalendar.set(Calendar.DAY_OF_MONTH, day);
                selCalendar.set(Calendar.HOUR_OF_DAY, 23);
                selCalendar.set(Calendar.MINUTE, 59);
                selCalendar.set(Calendar.SECOND, 59);
                selCalendar.set(Calendar.MILLISECOND, 0);
                percentageDateExpiry = selCalendar.getTime();
                dateExpiry.setText(FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(percentageDateExpiry));
            });
            datefragment.show(getChildFragmentManager(), "DatePickerFragment");
        });

        // A tap on the container makes the field focusable in touch mode and, if it gets focus,
        // asks for the soft keyboard.
        view.findViewById(R.id.percentage_container).setOnClickListener(v -> {
            inputPercentage.setFocusableInTouchMode(true);
            if (inputPercentage.requestFocus(inputPercentage.length())) {
                InputMethodManager imm = (InputMethodManager) VelveTorApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputPercentage, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        view.findViewById(R.id.button_add).setOnClickListener(v -> {
            hideKeyboard();
            String perc = inputPercentage.getText().toString();
            // For example, empty text becomes 0 and is rejected, while "15" becomes 15 and is
            // accepted if the expiry also passes.
            percentage = Integer.parseInt(perc.equals("") ? "0" : perc);
            if (!validation(percentage, percentageDateExpiry))
                return;
            mCallback.onResult(percentage, percentageDateExpiry);
            dismiss();
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The colours are read before any text is set, so the symbol takes the hint colour unless
        // a previous value is filled in.
        int textColorHint = inputPercentage.getCurrentHintTextColor();
        int textColor = inputPercentage.getCurrentTextColor();

        percentageSymbol.setTextColor(textColorHint);
        // Only 1 to 99 is prefilled, the same range that validation accepts. A value of 0 or 100
        // leaves the field empty.
        if (mPrevPercentage > 0 && mPrevPercentage <= 99) {
            inputPercentage.setText(String.valueOf(mPrevPercentage));
            percentageSymbol.setTextColor(textColor);
        }
        if (mPrevPercentageDateExpiry != null) {
            percentageDateExpiry = mPrevPercentageDateExpiry;
            dateExpiry.setText(FormatUtils.getInstance().getPrettyDateSecondaryFormatNoHours(mPrevPercentageDateExpiry));
        }

        // The watcher is added after the prefill, so setting the previous value does not trigger
        // it.
        inputPercentage.addTextChangedListener(new PercentageTextWatcher(inputPercentage, percentageSymbol));
    }

    /**
     * The range is checked first, so at most one toast appears. A null expiry is allowed, and only
     * an expiry before today's midnight is rejected, which a date picked here cannot be.
     */
    private boolean validation(int percentage, Date dateExpiry) {

        if (percentage < 1 || percentage > 99) {
            Toast.makeText(getActivity(), getString(R.string.discount_percentage_illegal_value_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (dateExpiry != null && dateExpiry.before(today.getTime())) {
            Toast.makeText(getActivity(), getString(R.string.discount_percentage_date_expiry_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Clears focus first, then hides the soft input using the field's window token and the
     * application context.
     */
    private void hideKeyboard() {
        if (inputPercentage.hasFocus()) {
            inputPercentage.clearFocus();
        }
        InputMethodManager imm = (InputMethodManager) VelveTorApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputPercentage.getWindowToken(), 0);
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }
}
