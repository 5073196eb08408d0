// Stand-in of the HR base layer's field date formatting: dates as yyyy-MM-dd.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRInteDateTimeUtil {
    public static String formatDate(String entityName, String fieldName, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
