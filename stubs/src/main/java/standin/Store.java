// The stand-in's store: one in-memory H2 database behind the platform's ORM and SQL calls. Tables
// come from the entity metadata; objects are saved with their entries and loaded whole.
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {
    private static final AtomicLong IDS = new AtomicLong(100000000L);
    private static final Set<String> TABLES = new HashSet<>();
    private static int databases;
    private static Connection connection;
    private static int txDepth;
    private static boolean rollback;

    private Store() {
    }

    /** A fresh empty database with a table for every entity of the metadata. */
    public static synchronized void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:standin" + (++databases) + ";DB_CLOSE_DELAY=-1");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        TABLES.clear();
        IDS.set(100000000L);
        txDepth = 0;
        rollback = false;
        for (MainEntityType type : Metadata.all()) {
            ensureTables(type);
        }
    }

    static synchronized Connection connection() {
        if (connection == null) {
            reset();
        }
        return connection;
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    // ---- tables ----

    static void ensureTables(DynamicObjectType type) {
        boolean main = type instanceof MainEntityType;
        if (!TABLES.add(type.getAlias().toLowerCase())) {
            return;
        }
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (");
        ddl.append(main ? "fid BIGINT PRIMARY KEY" : "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT");
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                ensureTables(((EntryProp) property).getDynamicCollectionItemPropertyType());
            } else if (property instanceof MulBasedataProp) {
                String table = ((MulBasedataProp) property).getAlias();
                if (TABLES.add(table.toLowerCase())) {
                    execute("CREATE TABLE IF NOT EXISTS " + table + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)", null);
                }
            } else if (!isKey(property)) {
                ddl.append(", ").append(column(property)).append(' ').append(sqlType(property));
            }
        }
        execute(ddl.append(')').toString(), null);
    }

    private static boolean isKey(IDataEntityProperty property) {
        return "id".equals(property.getName()) || "seq".equals(property.getName());
    }

    private static String column(IDataEntityProperty property) {
        return ((DynamicProperty) property).getAlias();
    }

    private static String sqlType(IDataEntityProperty property) {
        if (property instanceof BasedataProp || property instanceof LongProp) {
            return "BIGINT";
        } else if (property instanceof IntegerProp) {
            return "INT";
        } else if (property instanceof DecimalProp) {
            return "DECIMAL(31,10)";
        } else if (property instanceof BooleanProp) {
            return "BOOLEAN";
        } else if (property instanceof DateProp || property instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    // ---- objects ----

    public static synchronized List<DynamicObject> loadAll(String entityName) {
        MainEntityType type = Metadata.get(entityName);
        ensureTables(type);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : query("SELECT * FROM " + type.getAlias() + " ORDER BY fid", null)) {
            result.add(read(type, row));
        }
        return result;
    }

    public static synchronized DynamicObject loadById(String entityName, Object id) {
        MainEntityType type = Metadata.get(entityName);
        ensureTables(type);
        List<Map<String, Object>> rows = query("SELECT * FROM " + type.getAlias() + " WHERE fid = ?", new Object[]{Values.toLong(id)});
        return rows.isEmpty() ? null : read(type, rows.get(0));
    }

    private static DynamicObject read(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        long id = Values.toLong(row.get(type instanceof MainEntityType ? "fid" : "fentryid"));
        object.getValues().put("id", id);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Map<String, Object> entryRow : query("SELECT * FROM " + itemType.getAlias() + " WHERE fid = ? ORDER BY fseq, fentryid", new Object[]{id})) {
                    rows.add(read(itemType, entryRow));
                }
            } else if (property instanceof MulBasedataProp) {
                DynamicObjectType itemType = ((MulBasedataProp) property).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Map<String, Object> mulRow : query("SELECT * FROM " + itemType.getAlias() + " WHERE fid = ? ORDER BY fpkid", new Object[]{id})) {
                    DynamicObject item = new DynamicObject(itemType);
                    item.getValues().put("id", Values.toLong(mulRow.get("fpkid")));
                    item.getValues().put("fbasedataid", Values.toLong(mulRow.get("fbasedataid")));
                    rows.add(item);
                }
            } else if ("seq".equals(name)) {
                object.getValues().put(name, (int) Values.toLong(row.get("fseq")));
            } else if (!"id".equals(name)) {
                Object value = row.get(column(property));
                if (value instanceof BigDecimal) {
                    BigDecimal decimal = ((BigDecimal) value).stripTrailingZeros();
                    value = decimal.scale() < 0 ? decimal.setScale(0) : decimal;
                }
                object.getValues().put(name, property instanceof BasedataProp ? value : value == null
                        ? Values.defaultValue(property) : Values.convert(property, value));
            }
        }
        return object;
    }

    public static synchronized void save(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        ensureTables(type);
        long id = Values.toLong(object.getPkValue());
        if (id == 0L) {
            id = genId();
            object.set("id", id);
        }
        delete(type, id);
        write(type, object, id, 0L, 0);
    }

    private static void write(DynamicObjectType type, DynamicObject object, long id, long parentId, int seq) {
        boolean main = type instanceof MainEntityType;
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        columns.add(main ? "fid" : "fentryid");
        params.add(id);
        if (!main) {
            columns.add("fid");
            params.add(parentId);
            columns.add("fseq");
            params.add(seq);
            object.getValues().put("seq", seq);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (Metadata.isColumn(property) && !isKey(property)) {
                Object value = object.getValues().get(property.getName());
                columns.add(column(property));
                params.add(property instanceof BasedataProp ? (value == null ? null : Values.toLong(value)) : value);
            }
        }
        execute("INSERT INTO " + type.getAlias() + " (" + String.join(",", columns) + ") VALUES ("
                + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")", params.toArray());
        for (IDataEntityProperty property : type.getProperties()) {
            if (Metadata.isColumn(property)) {
                continue;
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
            DynamicObjectType itemType = rows.getDynamicObjectType();
            int index = 0;
            for (DynamicObject row : rows) {
                long rowId = Values.toLong(row.getPkValue());
                if (rowId == 0L) {
                    rowId = genId();
                    row.getValues().put("id", rowId);
                }
                if (property instanceof EntryProp) {
                    write(itemType, row, rowId, id, ++index);
                } else {
                    execute("INSERT INTO " + itemType.getAlias() + " (fpkid, fid, fbasedataid) VALUES (?,?,?)",
                            new Object[]{rowId, id, Values.toLong(row.getValues().get("fbasedataid"))});
                }
            }
        }
    }

    public static synchronized void delete(String entityName, Object id) {
        delete(Metadata.get(entityName), Values.toLong(id));
    }

    private static void delete(DynamicObjectType type, long id) {
        boolean main = type instanceof MainEntityType;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                for (Map<String, Object> row : query("SELECT fentryid FROM " + itemType.getAlias() + " WHERE fid = ?", new Object[]{id})) {
                    delete(itemType, Values.toLong(row.get("fentryid")));
                }
            } else if (property instanceof MulBasedataProp) {
                execute("DELETE FROM " + ((MulBasedataProp) property).getAlias() + " WHERE fid = ?", new Object[]{id});
            }
        }
        execute("DELETE FROM " + type.getAlias() + " WHERE " + (main ? "fid" : "fentryid") + " = ?", new Object[]{id});
    }

    // ---- SQL ----

    /** Rows of a query, each a map whose keys ignore case. */
    public static synchronized List<Map<String, Object>> query(String sql, Object[] params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = resultSet.getObject(i);
                        row.put(meta.getColumnLabel(i), value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            } else if (value instanceof LocaleString) {
                value = value.toString();
            }
            statement.setObject(i + 1, value);
        }
    }

    // ---- transactions ----

    public static synchronized void begin() {
        try {
            if (txDepth++ == 0) {
                rollback = false;
                connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void markRollback() {
        rollback = true;
    }

    public static synchronized void end() {
        try {
            if (--txDepth == 0) {
                if (rollback) {
                    connection().rollback();
                } else {
                    connection().commit();
                }
                connection().setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

}
