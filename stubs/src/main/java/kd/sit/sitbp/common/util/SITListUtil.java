// Stand-in of the SIT base module's list utilities.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SITListUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int from = 0; list != null && from < list.size(); from += size) {
            parts.add(new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
        }
        return parts;
    }
}
