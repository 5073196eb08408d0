// Stand-in of the HR base layer's date utilities.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.Values;

public class HRDateTimeUtils {
    public static Date parseDate(String text) throws ParseException {
        return Values.toDate(text);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
