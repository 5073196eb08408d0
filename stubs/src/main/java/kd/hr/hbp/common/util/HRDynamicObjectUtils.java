// Stand-in of the HR base layer's DynamicObject utilities: copy values between objects, values as a map.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class HRDynamicObjectUtils {
    /** Copies the values of the properties both types have, except the ignored ones; references as ids. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (ignoreKeys.contains(name) || "id".equals(name) || target.getDataEntityType().getProperty(name) == null) {
                continue;
            }
            Object value = property instanceof BasedataProp ? (Object) source.getLong(name) : source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = rows.addNew();
                    copy(row, copy, ignoreKeys);
                }
            } else {
                target.set(name, value);
            }
        }
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, java.util.Collections.emptySet());
    }

    /** The values by property name: references as their ids, entries as lists of maps. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = property instanceof BasedataProp ? (Object) object.getLong(name) : object.get(name);
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(convertDynamicObjectToMap(row)));
                value = rows;
            }
            map.put(name, value);
        }
        return map;
    }
}
