// Stand-in of the HR base layer's HRStringUtils.
package kd.hr.hbp.common.util;

public class HRStringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
