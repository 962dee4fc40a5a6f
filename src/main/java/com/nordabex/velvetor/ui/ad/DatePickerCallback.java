/*
 * Receives a picked date and time; month uses DatePicker's zero-based numbering.
 */
package com.nordabex.velvetor.ui.ad;

public interface DatePickerCallback {
    void setDate(int dayOfMonth, int month, int year, int hour, int minute);
}
