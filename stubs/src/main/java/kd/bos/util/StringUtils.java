// Stand-in of the platform's StringUtils.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
