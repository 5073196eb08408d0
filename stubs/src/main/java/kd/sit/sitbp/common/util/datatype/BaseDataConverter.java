// Stand-in of the SIT base module's value converter: a request value to the class asked for.
package kd.sit.sitbp.common.util.datatype;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import standin.Values;

public class BaseDataConverter {
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        String text = value instanceof Date ? null : value.toString().trim();
        if (type == Long.class) {
            return text.isEmpty() ? null : Values.toLong(text);
        } else if (type == Integer.class) {
            return text.isEmpty() ? null : (int) Values.toLong(text);
        } else if (type == Boolean.class) {
            return text.isEmpty() ? null : Values.toBoolean(text);
        } else if (type == Date.class) {
            return Values.toDate(value);
        } else if (type == String.class) {
            return value instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd").format((Date) value) : text;
        } else if (type == Map.class) {
            return JSON.parseObject(text);
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
    }
}
