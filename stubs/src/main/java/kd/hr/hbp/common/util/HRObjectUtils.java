// Stand-in of the HR base layer's object utilities: null, or an object with no values, is empty.
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HRObjectUtils {
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getValues().isEmpty();
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value instanceof CharSequence && ((CharSequence) value).length() == 0;
    }
}
