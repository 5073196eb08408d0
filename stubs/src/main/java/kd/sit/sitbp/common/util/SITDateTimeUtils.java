// Stand-in of the SIT base module's date utilities.
package kd.sit.sitbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SITDateTimeUtils {
    public static Date addDay(Date date, long days) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /** The date as text of the pattern; null for no date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
