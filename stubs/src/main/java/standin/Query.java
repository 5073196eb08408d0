// The stand-in's query engine: filters (QFilter) and order-by strings evaluated in Java on objects
// loaded from the store, and flat queries that give one row per selected entry row.
package standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Whole objects of an entity that pass every filter, in the given order. */
    public static List<DynamicObject> load(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : Store.loadAll(entityName)) {
            if (matches(object, filters, Collections.emptyMap())) {
                result.add(object);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** Flat rows named as the select string; one row per entry row when an entry field is selected. */
    public static DynamicObjectCollection flat(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = Metadata.get(entityName);
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        String entry = null;
        for (String field : fields) {
            entry = entry != null ? entry : entryOf(type, field);
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String field : fields) {
            rowType.addProperty(new DynamicProperty(field, Object.class));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        // order-by fields that are not selected are read for sorting only, then dropped
        List<String> sortOnly = new ArrayList<>();
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String field = part.trim().split("\\s+")[0];
            if (!field.isEmpty() && !fields.contains(field)) {
                sortOnly.add(field);
            }
        }
        List<String> read = new ArrayList<>(fields);
        read.addAll(sortOnly);
        for (DynamicObject object : Store.loadAll(entityName)) {
            List<DynamicObject> entryRows = entry == null ? Collections.emptyList() : object.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty()) {
                addRow(rows, object, read, filters, Collections.emptyMap());
            }
            for (DynamicObject entryRow : entryRows) {
                addRow(rows, object, read, filters, Collections.singletonMap(entry, entryRow));
            }
        }
        sort(rows, orderBy);
        for (DynamicObject row : rows) {
            row.getValues().keySet().removeAll(sortOnly);
        }
        return rows;
    }

    private static void addRow(DynamicObjectCollection rows, DynamicObject object, List<String> fields, QFilter[] filters, Map<String, DynamicObject> fixed) {
        if (!matches(object, filters, fixed)) {
            return;
        }
        DynamicObject row = rows.addNew();
        for (String field : fields) {
            List<Object> values = values(object, field, fixed);
            row.getValues().put(field, values.isEmpty() ? null : values.get(0));
        }
    }

    /** The entry a path reads from, or null. */
    private static String entryOf(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        if (type.getProperty(head) instanceof EntryProp) {
            return head;
        }
        if (type.getProperty(head) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(head) != null) {
                return property.getName();
            }
        }
        return null;
    }

    public static boolean matches(DynamicObject object, QFilter[] filters, Map<String, DynamicObject> fixed) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !matches(object, filter, fixed)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject object, QFilter filter, Map<String, DynamicObject> fixed) {
        boolean result = single(object, filter, fixed);
        for (int i = 0; i < filter.getNests().size(); i++) {
            boolean next = matches(object, filter.getNests().get(i), fixed);
            result = filter.getNestIsAnd().get(i) ? result && next : result || next;
        }
        return result;
    }

    private static boolean single(DynamicObject object, QFilter filter, Map<String, DynamicObject> fixed) {
        String property = filter.getProperty();
        List<Object> values = property.matches("-?\\d+") ? Collections.singletonList(Long.valueOf(property))
                : values(object, property, fixed);
        String cp = filter.getCP().trim().toLowerCase();
        Object expected = filter.getValue();
        for (Object value : values) {
            if (test(value, cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object value, String cp, Object expected) {
        switch (cp) {
            case "=":
                return equal(value, expected);
            case "!=":
                return value != null && !equal(value, expected);
            case ">":
                return value != null && Values.compare(value, expected) > 0;
            case ">=":
                return value != null && Values.compare(value, expected) >= 0;
            case "<":
                return value != null && Values.compare(value, expected) < 0;
            case "<=":
                return value != null && Values.compare(value, expected) <= 0;
            case "in":
                return value != null && in(value, expected);
            case "not in":
                return value != null && !in(value, expected);
            case "like":
                return value != null && like(value, expected);
            default:
                // Any compare type not listed above throws here, such as "is null" or "is not
                // null", although the platform's QFilter accepts both as compare types.
                throw new IllegalArgumentException("Unknown compare " + cp);
        }
    }

    private static boolean equal(Object value, Object expected) {
        if (value == null || expected == null) {
            return value == expected;
        }
        return Values.compare(value, expected) == 0;
    }

    private static boolean in(Object value, Object expected) {
        for (Object candidate : asList(expected)) {
            if (equal(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    static List<Object> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean like(Object value, Object pattern) {
        String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(value.toString()).matches();
    }

    /** The values at a path: references as ids, one value per entry or multi-reference row. */
    public static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> fixed) {
        List<Object> out = new ArrayList<>();
        collect(object, path, fixed, out);
        return out;
    }

    private static void collect(DynamicObject object, String path, Map<String, DynamicObject> fixed, List<Object> out) {
        if (object == null) {
            out.add(null);
            return;
        }
        DynamicObjectType type = object.getDataEntityType();
        IDataEntityProperty property = type.getProperty(path);
        if (property instanceof MulBasedataProp) {
            collect(object, path + ".fbasedataid", fixed, out);
            return;
        }
        if (property instanceof BasedataProp) {
            out.add(Values.toLong(object.getValues().get(path)));
            return;
        }
        if (property != null || object.getValues().containsKey(path) || "id".equals(path)) {
            out.add(object.get(path));
            return;
        }
        if (path.endsWith("_id") && type.getProperty(path.substring(0, path.length() - 3)) instanceof BasedataProp) {
            collect(object, path.substring(0, path.length() - 3), fixed, out);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        String rest = dot > 0 ? path.substring(dot + 1) : null;
        IDataEntityProperty headProp = type.getProperty(head);
        if (headProp instanceof BasedataProp && rest != null) {
            if ("id".equals(rest)) {
                collect(object, head, fixed, out);
            } else {
                collect(object.getDynamicObject(head), rest, fixed, out);
            }
            return;
        }
        if ((headProp instanceof EntryProp || headProp instanceof MulBasedataProp) && rest != null) {
            List<DynamicObject> rows = fixed.containsKey(head) ? Collections.singletonList(fixed.get(head))
                    : object.getDynamicObjectCollection(head);
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                collect(row, rest, fixed, out);
            }
            return;
        }
        String entry = headProp == null ? entryOf(type, path) : null;
        if (entry != null) {
            collect(object, entry + "." + path, fixed, out);
            return;
        }
        throw new IllegalArgumentException("No property " + path + " on " + type.getName());
    }

    /** Sorts by an order-by string such as "number asc,id desc". */
    public static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> Values.compare(first(a, words[0]), first(b, words[0]));
            next = desc ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        objects.sort(comparator);
    }

    private static Object first(DynamicObject object, String path) {
        List<Object> values = values(object, path, new HashMap<>());
        return values.isEmpty() ? null : values.get(0);
    }

}
