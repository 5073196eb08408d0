// The stand-in's value conversions: how the store and DynamicObject coerce values to a property's type.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Values {
    private Values() {
    }

    public static Object defaultValue(IDataEntityProperty property) {
        if (property instanceof LongProp) {
            return 0L;
        } else if (property instanceof IntegerProp) {
            return 0;
        } else if (property instanceof DecimalProp) {
            return BigDecimal.ZERO;
        } else if (property instanceof BooleanProp) {
            return Boolean.FALSE;
        } else if (property != null && property.getPropertyType() == String.class) {
            return "";
        }
        return null;
    }

    public static Object convert(IDataEntityProperty property, Object value) {
        if (property instanceof LongProp) {
            return toLong(value);
        } else if (property instanceof IntegerProp) {
            return (int) toLong(value);
        } else if (property instanceof DecimalProp) {
            return toDecimal(value);
        } else if (property instanceof BooleanProp) {
            return toBoolean(value);
        } else if (property instanceof DateProp || property instanceof DateTimeProp) {
            return toDate(value);
        } else if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        } else if (property != null && property.getPropertyType() == String.class && value != null) {
            return value.toString();
        }
        return value;
    }

    public static DynamicObjectCollection newCollection(IDataEntityProperty property) {
        if (property instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType());
        }
        return new DynamicObjectCollection(((MulBasedataProp) property).getDynamicCollectionItemPropertyType());
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        } else if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date && !(value instanceof java.sql.Timestamp || value instanceof java.sql.Date)) {
            return (Date) value;
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        } else if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /** Orders two values as the database would: numbers, dates and texts; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Date || right instanceof Date) {
            return toDate(left).compareTo(toDate(right));
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBoolean(left), toBoolean(right));
        }
        if (left instanceof Number || right instanceof Number) {
            try {
                return toDecimal(left).compareTo(toDecimal(right));
            } catch (NumberFormatException e) {
                return left.toString().compareTo(right.toString());
            }
        }
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().compareTo(right.toString());
    }
}
