// Stand-in of the platform's algo Row: one row of a DataSet, columns by name in any case.
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

import standin.Values;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : Values.toLong(value);
    }

    public Date getDate(String field) {
        return Values.toDate(values.get(field));
    }
}
