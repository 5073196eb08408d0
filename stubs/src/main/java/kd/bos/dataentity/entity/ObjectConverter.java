// Stand-in of the platform's ObjectConverter: converts a value to the class asked for.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.util.TypeUtils;

public class ObjectConverter {
    public static <T> T convert(Object value, Class<T> type, boolean allowNull) {
        return TypeUtils.castToJavaBean(value, type);
    }
}
