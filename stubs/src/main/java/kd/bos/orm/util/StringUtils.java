// Stand-in of the platform's ORM string utilities.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
