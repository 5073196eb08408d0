// Stand-in of the platform's algo DataSet: the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row>, AutoCloseable {
    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public void close() {
    }
}
