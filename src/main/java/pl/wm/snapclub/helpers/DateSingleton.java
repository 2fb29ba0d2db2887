/*
 * Turns date strings in the API's "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" form into display strings,
 * and turns a Date back into the full API form. One lazily created instance holds the reusable
 * formatters, all in the device's default locale, so month names follow it. Display methods fall
 * back from the full timestamp to the date-only form and give an empty string when neither parses.
 */
package pl.wm.snapclub.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateSingleton {
    private static DateSingleton instance;

    private SimpleDateFormat dateFormatWithDots;
    private SimpleDateFormat dateFormatWithDotsAndTime;
    private SimpleDateFormat apiFullDateFormat;
    private SimpleDateFormat apiDate;
    private SimpleDateFormat timeFormatDots;

    private final static String ERROR = "";

    /**
     * Creates the instance on first use without any locking.
     */
    public static DateSingleton get(){
        if(instance == null) instance = new DateSingleton();
        return instance;
    }

    private DateSingleton() {
        dateFormatWithDots = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        dateFormatWithDotsAndTime = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        apiFullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        apiDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        timeFormatDots = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /**
     * Unlike the display methods, this and getApiDate pass ParseException to the caller instead of
     * returning a fallback.
     */
    public Date getApiFullDateFormat(String date) throws ParseException {
        return apiFullDateFormat.parse(date);
    }

    public String getDateFormatWithDots(String date) {
        return parse(dateFormatWithDots, date);
    }

    public String getTimeFormatWithDots(String date) {
        return parse(timeFormatDots, date);
    }

    public String getDateFormatWithDotsAndTime(String date) {
        return parse(dateFormatWithDotsAndTime, date);
    }

    public Date getApiDate(String date) throws ParseException {
        return apiDate.parse(date);
    }

    /**
     * Builds a new formatter on each call; an invalid pattern makes the SimpleDateFormat
     * constructor throw IllegalArgumentException.
     */
    public String getCustomDayFormat(String format, String date) {
        return parse(new SimpleDateFormat(format, Locale.getDefault()), date);
    }

    public String getDateInString(Date date) {
        return apiFullDateFormat.format(date);
    }

    /**
     * A date-only input fails the full pattern and is retried by parseOnlyDate; that parse leaves
     * the time at midnight, so a pattern like "HH:mm" then shows "00:00".
     */
    private String parse(SimpleDateFormat simpleDateFormat, String date) {
        try {
            return simpleDateFormat.format(getApiFullDateFormat(date));
        } catch (ParseException e) {
            return parseOnlyDate(simpleDateFormat, date);
        }
    }

    private String parseOnlyDate(SimpleDateFormat simpleDateFormat, String date) {
        try {
            return simpleDateFormat.format(getApiDate(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return ERROR;
        }
    }
}
