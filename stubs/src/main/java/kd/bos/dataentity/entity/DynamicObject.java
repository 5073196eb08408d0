// Stand-in of the platform's DynamicObject: values by property name, references kept as ids and
// loaded from the stand-in store when read, entries as collections, dotted paths followed.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Store;
import standin.Values;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DataEntityState dataEntityState;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            Object def = Values.defaultValue(property);
            if (def != null) {
                values.put(property.getName(), def);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    /** The raw id of a reference property, 0 when unset. */
    private long refId(String name) {
        Object value = values.get(name);
        return value instanceof String && !((String) value).matches("-?\\d+") ? 0L : Values.toLong(value);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null && values.containsKey(name)) {
            return values.get(name);
        }
        if (property instanceof BasedataProp) {
            Object value = values.get(name);
            if (!(value instanceof Long)) {
                return value;
            }
            long id = Values.toLong(value);
            if (id == 0L) {
                return null;
            }
            DynamicObject ref = Store.loadById(((BasedataProp) property).getBaseEntityId(this), id);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            return values.computeIfAbsent(name, key -> Values.newCollection(property));
        }
        if (property != null) {
            return values.get(name);
        }
        if ("id".equals(name)) {
            return getPkValue();
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return refId(name.substring(0, name.length() - 3));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            IDataEntityProperty headProp = type.getProperty(head);
            if (headProp instanceof BasedataProp && "id".equals(rest)) {
                return refId(head);
            }
            Object headValue = get(head);
            if (headValue instanceof DynamicObject) {
                return ((DynamicObject) headValue).get(rest);
            }
            if (headValue instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) headValue;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        throw new IllegalArgumentException("No property " + name + " on " + type.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            values.put(name.substring(0, name.length() - 3), value == null ? null : Values.toLong(value));
            return;
        }
        if (property == null && !values.containsKey(name) && !"id".equals(name)) {
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        if (property instanceof BasedataProp) {
            values.put(name, value instanceof Number ? Values.toLong(value) : value);
        } else if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            List<Object> items = value == null ? new ArrayList<>() : new ArrayList<>((java.util.Collection<?>) value);
            rows.clear();
            for (Object item : items) {
                if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == rows.getDynamicObjectType()) {
                    rows.add((DynamicObject) item);
                } else {
                    rows.addNew().set("fbasedataid", item);
                }
            }
        } else {
            values.put(name, Values.convert(property, value));
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public long getLong(String name) {
        return Values.toLong(rawOf(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(rawOf(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The raw value: the id for a reference, so a dangling reference still gives its id. */
    private Object rawOf(String name) {
        if (type.getProperty(name) instanceof BasedataProp) {
            return refId(name);
        }
        return get(name);
    }

    /** Values as kept, references as ids or objects; for the stand-in store. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
