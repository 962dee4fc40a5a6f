/*
 * Formats and parses dates, durations, distances and currency through a lazily created singleton.
 * It holds fixed SimpleDateFormat instances shared by every caller. Server strings are parsed with
 * "yyyy-MM-dd HH:mm:ss", then "yyyy-MM-dd", then the English Date.toString layout. Display methods
 * use the fixed dd/MM patterns only for the Italian default locales, and otherwise use the
 * locale's short formats. UTC shifting adds or subtracts the default time zone's offset, and
 * timezoneCalculation changes the time zone of the format it is given, including mPrettyFormat.
 */
package com.nordabex.velvetor;

import android.content.Context;
import android.location.Location;
import android.os.Environment;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.XTCurrency;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatUtils {

    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String PRETTY_DATE_FORMAT = "dd/MM/yyyy hh:mm a";
    private static final String PRETTY_DATE_SECONDARY_FORMAT_NO_HOURS = "dd/MM/yyyy";
    private static final String PRETTY_SERVER_DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_WITHOUT_YEAR = "dd/MM";
    private static final String DATE_ONLY_HOURS = "hh:mm a";
    private static final String SERVER_TIME_ZONE = "UTC";
    private static final float KM_TO_MILES = 0.621371f; // 1 km = 0.621371 miles

    /**
     * The server date-time pattern, parsed in the default time zone rather than in UTC.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault());
    private final SimpleDateFormat mPrettyFormat = new SimpleDateFormat(PRETTY_DATE_FORMAT, Locale.getDefault());
    private final SimpleDateFormat mPrettySecondaryFormatNoHours = new SimpleDateFormat(PRETTY_DATE_SECONDARY_FORMAT_NO_HOURS, Locale.getDefault());
    private final SimpleDateFormat mBirthDateFormat = new SimpleDateFormat(PRETTY_SERVER_DATE_FORMAT, Locale.getDefault());
    private final SimpleDateFormat timeStampFormatDayMonth = new SimpleDateFormat(DATE_WITHOUT_YEAR, Locale.getDefault());
    private final SimpleDateFormat timeStampFormatHourMinute = new SimpleDateFormat(DATE_ONLY_HOURS, Locale.getDefault());

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private volatile static FormatUtils mInstance = null;

    private FormatUtils() {

    }

    /**
     * The outer check avoids locking once the instance exists, and the inner check stops two
     * threads from each creating one.
     */
    public static FormatUtils getInstance() {
        if (mInstance == null) {
            synchronized (FormatUtils.class) {
                if (mInstance == null) {
                    mInstance = new FormatUtils();
                }
            }
        }
        return mInstance;
    }

    /**
     * Uses the same pattern as stringFromDateYYYYMMDD but without its null check.
     */
    public String birthFormatForServer(final Date date) {
        return mBirthDateFormat.format(date);
    }

    public String getPrettyDateSecondaryFormatNoHours(final Date date){
        return getDateFormat(date, mPrettySecondaryFormatNoHours, DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()));
    }

    /**
     * Shifts the date by the local offset and falls back to the unshifted date if the reparse
     * fails.
     */
    public String prettyStringFromDateWithTimeZone(final Date date) {
        Date tmpDate = timezoneCalculation(mPrettyFormat, date);
        tmpDate = tmpDate == null ? date : tmpDate;
        return getDateFormat(tmpDate, mPrettyFormat, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()));
    }

    public String prettyStringFromDateWithoutTimeZone(final Date date) {
        return getDateFormat(date, mPrettyFormat, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()));
    }

    /**
     * Compares by toString, so only "it_IT" and "it" use the fixed pattern. Any other locale, such
     * as "it_CH" or "en_US", uses its own short format.
     */
    private String getDateFormat(Date dateToFormat, SimpleDateFormat prettyFormat, DateFormat currentLocaleDateFormat){
        if (!Locale.getDefault().toString().equals(Locale.ITALY.toString()) && !Locale.getDefault().toString().equals(Locale.ITALIAN.toString())) {
            return currentLocaleDateFormat.format(dateToFormat);
        }
        return prettyFormat.format(dateToFormat);
    }

    public String stringFromDate(final Date date) {
        if (date == null) {
            return null;
        }
        return mSimpleDateFormat.format(date);
    }

    public String stringFromDateYYYYMMDD(final Date date){
        if (date == null) {
            return null;
        }
        return mBirthDateFormat.format(date);
    }

    public String dateWithoutYearFormatReceived(final Date date){
        SimpleDateFormat adjustForMonthFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // The regex removes year letters together with at most one neighbouring separator on each
        // side, so "dd/MM/yy" becomes "dd/MM" and "M/d/yy" becomes "M/d".
        adjustForMonthFormat.applyPattern(adjustForMonthFormat.toPattern().replaceAll("\\W?[Yy]+\\W?", ""));
        // The local offset is added before formatting, matching the other received-date helpers.
        final Date tmpDate = timezoneFromDate(date);
        return adjustForMonthFormat.format(tmpDate);
    }


    public String dateOnlyHoursFormatReceived(final Date date, boolean calculateTimezone){
        Date tmpDate = null;
        if(calculateTimezone){
            tmpDate = timezoneCalculation(mPrettyFormat, date);
        }
        tmpDate = tmpDate == null ? date : tmpDate;
        return getDateFormat(tmpDate, timeStampFormatHourMinute, DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()));
    }

    public String getDaysRemaining(Context context, Date date){
        Date todayDate = Calendar.getInstance().getTime();
        long diff = date.getTime() - todayDate.getTime();
        // The millisecond difference is split into whole days, hours mod 24 and minutes mod 60.
        // For example, 90,060,000 ms gives 1, 1 and 1, printed as "1 <day> 1 <hour> 1 <minute>"
        // using the plural resources.
        long days =  diff / (24 * 60 * 60 * 1000);
        long hours = diff / (60 * 60 * 1000) % 24;
        long minutes = diff / (60 * 1000) % 60;

        // A null context falls back to the application context.
        context = context == null ? VelveTorApplication.getAppContext() : context;

        // All three parts are zero whenever fewer than 60 seconds remain.
        if(days == 0 && hours ==0 && minutes == 0){
            return context.getString(R.string.less_than_a_minute);
        }
        String daysFormatted = context.getResources().getQuantityString(R.plurals.days, (int) days);
        String hoursFormatted = context.getResources().getQuantityString(R.plurals.hours, (int) hours);
        String minutesFormatted = context.getResources().getQuantityString(R.plurals.minutes, (int) minutes);
        String result  = "";

        // Days and hours appear only when positive, while minutes are always appended after a
        // leading space.
        if(days > 0){
            result = result.concat(days + " " + daysFormatted +  " ");
        }
        if(hours > 0){
            result = result.concat(hours + " " + hoursFormatted);
        }

        result = result.concat(" " + minutes + " " + minutesFormatted);
        return result;
    }

    public String getHoursRemaining(Date date){
        Date todayDate = Calendar.getInstance().getTime();
        long diff = date.getTime() - todayDate.getTime();
        // Hours are taken mod 24, so whole days are dropped. For example, 25 h 5 min prints as "1
        // <hour> <and> 5 <minute>".
        long hours = diff / (60 * 60 * 1000) % 24;
        long minutes = diff / (60 * 1000) % 60;

        if(hours ==0 && minutes == 0){
            return VelveTorApplication.getAppContext().getString(R.string.less_than_a_minute);
        }
        String hoursFormatted = VelveTorApplication.getAppContext().getResources().getQuantityString(R.plurals.hours, (int) hours);
        String minutesFormatted = VelveTorApplication.getAppContext().getResources().getQuantityString(R.plurals.minutes, (int) minutes);
        String result  = "";

        if(hours > 0){
            result = result.concat(hours + " " + hoursFormatted + " " + VelveTorApplication.getAppContext().getResources().getString(R.string.and) + " ");
        }

        result = result.concat(minutes + " " + minutesFormatted);
        return result;
    }

    public Date dateFromString(final String dateInString) {
        // Null, empty or the literal "null" gives null; other input tries the server pattern and
        // then the fallbacks in dateFromStringBirthDay.
        if (dateInString == null || dateInString.isEmpty() || dateInString.equalsIgnoreCase("null")) {
            return null;
        }
        Date date = null;
        try {
            date = mSimpleDateFormat.parse(dateInString);
        } catch (ParseException e) {
            date = dateFromStringBirthDay(dateInString);
        }
        return date;
    }

    public Date getUTCDateFromString(final String dateInString) throws NullPointerException {
        if (dateInString == null || dateInString.isEmpty() || dateInString.equalsIgnoreCase("null")) {
            return null;
        }
        Date date = dateFromString(dateInString);
        // Shifts the parsed date through a pattern with seconds. If parsing gave null, the format
        // call inside timezoneCalculation throws NullPointerException, which the signature
        // declares.
        date = timezoneCalculation(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"), date);
        return date;
    }

    private Date dateFromStringBirthDay(final String dateInString) {
        if (dateInString == null || dateInString.isEmpty() || dateInString.equalsIgnoreCase("null")) {
            return null;
        }
        Date date = null;
        try {
            date = mBirthDateFormat.parse(dateInString);
        } catch (final ParseException e1) {
            e1.printStackTrace();
            // The second fallback matches the English layout that Date.toString produces.
            final SimpleDateFormat newDateForNoAuth = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
            try {
                date = newDateForNoAuth.parse(dateInString);
            } catch (final ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public Date dateFromPrettyStringWithoutTime(final String dateInString) {
        Date date = null;
        try {
            // Uses the full "dd/MM/yyyy hh:mm a" pattern, so the input must include a time. A
            // parse failure returns null.
            date = mPrettyFormat.parse(dateInString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public String validatePassword(Context context, String password){
        // Only length is checked: null or fewer than 8 characters returns the message, and a null
        // result means the password is accepted.
        if(password == null || password.length() < 8){
            return context.getResources().getString(R.string.short_password);
        }
        return null;

    }

    //date passed is in UTC; returns it shifted to the local timezone
    private Date timezoneCalculation(final SimpleDateFormat formatType, final Date date) throws NullPointerException {
        try {
            // Formatting in UTC and parsing back truncates to the pattern's precision; with
            // mPrettyFormat, seconds are lost. Adding the default zone's offset then moves the
            // instant, so with a +1 h zone a time shown as 10:00 UTC becomes one shown as 11:00
            // UTC. The format is left in the default zone afterwards.
            formatType.setTimeZone(TimeZone.getTimeZone(SERVER_TIME_ZONE));
            final String tmpTime = formatType.format(date);
            Date tmpDate = formatType.parse(tmpTime);
            final TimeZone tz = TimeZone.getDefault();
            int offset = tz.getOffset(tmpDate.getTime());
            formatType.setTimeZone(TimeZone.getDefault());
            long result = tmpDate.getTime() + offset;
            return new Date(result);
        } catch (final ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Passed date is in GMT and it is calculated based on the local timezone
    public Date timezoneFromDate(final Date date) {

        final TimeZone tz = TimeZone.getDefault();
        // getOffset uses the date's own instant, so daylight saving is included.
        int offset = tz.getOffset(date.getTime());
        long result = date.getTime() + offset;
        return new Date(result);

    }

    public Date getUTCDate(final Date date) {
        Date tmpDate = date;
        try {
            final SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getDefault());
            // The round trip through the Date.toString layout drops milliseconds. Subtracting the
            // offset is the reverse of timezoneFromDate: with a +2 h zone the result is 2 hours
            // earlier.
            tmpDate = format.parse(format.format(tmpDate));
            final TimeZone tz = TimeZone.getDefault();
            int offset = tz.getOffset(tmpDate.getTime());
            long result = tmpDate.getTime() - offset;
            return new Date(result);
        } catch (final ParseException e1) {
            e1.printStackTrace();
            return null;
        }
    }

    public String currencyFormatAlwaysTwoDecimal(double price, XTCurrency localCurrency) {
        //always two decimal numbers after the comma
        final NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.FRANCE);
        formatter.setCurrency(Currency.getInstance(localCurrency.toString()));
        return formatter.format(price);
    }


    private boolean useImperialUnits(){
        String country = Locale.getDefault().getCountry();
        // Only these three country codes switch the output to feet and miles.
        switch (country){
            case "US":
            case "LR":
            case "MM":
                return true;
            default:
                return false;
        }
    }

    public String distanceFormatWithoutCalculation(float distance) {
        // For example, 1.5 km becomes 1500 m, which the metric path shows as "1.5 km" or "1,5 km"
        // depending on the locale.
        distance *= 1000; //before is in Km, but the method works with meters
        if (useImperialUnits()) {
            return formatDistanceToMile(distance);
        } else {
            return formatDistanceToMetric(distance);
        }
    }

    public String distanceFormat(final Context context, double distanceLatitude, double distanceLongitude) {
        final Location mLastKnownPosition = VelvetorLocationManager.getInstance().getLastKnownLocation();
        // Returns null until a last known location exists; otherwise the distance is in metres
        // from Location.distanceBetween.
        if (mLastKnownPosition == null) {
            return null;
        }

        float[] distance = new float[1];
        Location.distanceBetween(mLastKnownPosition.getLatitude(), mLastKnownPosition.getLongitude(), distanceLatitude, distanceLongitude, distance);

        return getDistanceByLocalUnit(distance[0]);
    }

    public String getDistanceByLocalUnit(Float distance){
        if(useImperialUnits()){
            return formatDistanceToMile(distance);
        }
        else {
            return formatDistanceToMetric(distance);
        }
    }

    private String formatDistanceToMile(float distance){
        double feetPerMeter = 3.2808; // 1 m = 3.2808 ft
        double milesPerFoot = 0.00018939; // 1 mi = 5280 ft

        double feets = distance * feetPerMeter;
        double miles = feets * milesPerFoot;


        // 528 ft is 0.1 mile, below which whole feet are shown. Below 12.4274 mi (20 km) one
        // decimal is used, and above it whole miles. For example, 1000 m gives 3280.8 ft, about
        // 0.62 mi, shown as "0.6 mi".
        if(feets < 528){
            return String.format(Locale.getDefault(), "%.0f ft", feets);
        }

        if(miles < 12.4274){
            return String.format(Locale.getDefault(), "%.1f mi", miles);
        }
        else {
            return String.format(Locale.getDefault(), "%.0f mi", miles);
        }
    }

    private String formatDistanceToMetric(float distance){
        // Below 1000 m whole metres are shown, below 20 km one decimal, and whole kilometres
        // otherwise. For example, 25,400 m gives "25 km".
        if(distance < 1000){
            return String.format(Locale.getDefault(), "%.0f m", distance);
        }

        float kms = distance / 1000;
        if (kms < 20) {
            return String.format(Locale.getDefault(), "%.1f km", kms);
        } else {
            return String.format(Locale.getDefault(), "%.0f km", kms);
        }
    }

    public File tmpCameraFile(final Context context) throws IOException {
        final File dir = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES);
        // The fixed name means every call returns the same file. It is created empty only if
        // absent, so earlier content stays.
        final File tmp = new File(dir, "__tmp.jpg");
        if (!tmp.exists()) {
            tmp.createNewFile();
        }
        return tmp;
    }

}
