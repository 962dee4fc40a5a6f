/*
 * Builds monthly totals from a list of trends in the order given: the constructor walks the list
 * once and merges consecutive trends sharing a month into a new Trend with their summed value,
 * leaving the input trends unchanged. isRangeHigherOf measures the span between the first and last
 * trend dates.
 */
package com.nordabex.velvetor.utils;

import com.nordabex.velvetor.model.Trend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ParserTrend {
    private final List<Trend> trends;
    private final List<Trend> monthTrends = new ArrayList<>();

    public ParserTrend(List<Trend> trends) {
        this.trends = trends;
        monthParser();
    }

    public boolean isRangeHigherOf(long moreThanMillis){
        Date start = trends.get(0).date;
        Date end = trends.get(trends.size() - 1).date;
        return (end.getTime() - start.getTime()) > moreThanMillis;
    }

    private void monthParser(){

        Calendar calendar = Calendar.getInstance();
        int prevMonth = -1;
        int monthSum = 0;

        for (int i = 0; i < trends.size(); i++) {
            calendar.setTime(trends.get(i).date);
            int month = calendar.get(Calendar.MONTH);

            // Example: 5 on 3 Jan, 2 on 20 Jan and 4 on 10 Feb give [3 Jan: 7, 10 Feb: 4];
            // reaching February first moves the January entry to 15 Jan, later reset because it is
            // first.
            if (prevMonth == -1) {
                monthTrends.add(new Trend(trends.get(i).date, trends.get(i).value));
                monthSum = trends.get(i).value;
            } else if (month == prevMonth) {
                monthSum += trends.get(i).value;
                monthTrends.get(monthTrends.size() - 1).value = monthSum;
            } else {
                Trend previousMonthTrend = monthTrends.get(monthTrends.size() - 1);
                Date monthTrendDate = previousMonthTrend.date;
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.setTime(monthTrendDate);
                // Interior months are dated on the 15th, keeping the time of day of their first
                // trend.
                newCalendar.set(newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), 15);
                previousMonthTrend.date = newCalendar.getTime();

                monthTrends.add(new Trend(trends.get(i).date, trends.get(i).value));
                monthSum = 0;
                monthSum += trends.get(i).value;
            }
            prevMonth = month;

        }

        // The first and last entries take the exact first and last trend dates; an empty list
        // makes these get(0) calls throw IndexOutOfBoundsException.
        monthTrends.get(0).date = trends.get(0).date;
        monthTrends.get(monthTrends.size() - 1).date = trends.get(trends.size()-1).date;

    }

    public List<Trend> getMonthTrends() {
        return monthTrends;
    }

    public List<Trend> getTrends() {
        return trends;
    }
}
