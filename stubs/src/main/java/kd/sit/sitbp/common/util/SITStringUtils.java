// Stand-in of the SIT base module's string utilities.
package kd.sit.sitbp.common.util;

public class SITStringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
