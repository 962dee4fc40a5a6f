/*
 * Date helpers built on a shared Calendar that dateIsAfterPrevWeek moves back one week and then
 * resets to the current time.
 */
package com.nordabex.velvetor.chat.utils;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    Calendar calendar = Calendar.getInstance(Locale.getDefault());

    /**
     * Null gives false. With the calendar at now, a date six days back returns true and one eight
     * days back returns false.
     */
    public boolean dateIsAfterPrevWeek(Date date) {
        if (date == null)
            return false;
        calendar.add(Calendar.WEEK_OF_MONTH, -1);

        Date dateStartWeek = calendar.getTime();

        calendar.setTime(date);
        Date dateInput = calendar.getTime();

        boolean response = dateInput.after(dateStartWeek);

        setCalendarAtToday();

        return response;
    }

    public String getDayNameOfDate(Date date) {

        return DateFormat.format("EEEE", date).toString();
    }


    private void setCalendarAtToday() {
        Date now = new Date();
        calendar.setTime(now);
    }

    /**
     * modifier is a Calendar field, so addTimeAtDate(d, Calendar.DAY_OF_MONTH, -2) gives two days
     * earlier without touching the shared calendar.
     */
    public Date addTimeAtDate(Date date, int modifier, int time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(modifier, time);
        return cal.getTime();
    }
}
