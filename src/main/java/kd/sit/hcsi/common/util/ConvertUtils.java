/*
 * Value conversions for exported cells.
 */
package kd.sit.hcsi.common.util;

import java.math.BigDecimal;

public class ConvertUtils {
    private ConvertUtils() {
    }

    /**
     * A decimal zero of any scale (0E-10, 0.00) becomes the plain zero, so it is shown as "0";
     * every other value is returned as it is.
     */
    public static Object convertBigDecimalZero(Object value) {
        if (value instanceof BigDecimal && ((BigDecimal) value).signum() == 0) {
            return BigDecimal.ZERO;
        }
        return value;
    }
}
