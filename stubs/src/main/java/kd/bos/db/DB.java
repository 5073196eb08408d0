// Stand-in of the platform's DB: raw SQL and ids, run on the stand-in store's H2 database.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import standin.Store;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * algoKey and route are ignored here, unlike the platform, which runs the SQL on the database
     * the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Store.query(sql, params));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.execute(sql, paramsList.get(i));
        }
        return counts;
    }

    public static long genGlobalLongId() {
        return Store.genId();
    }

    public static long genLongId(String tableName) {
        return Store.genId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }
}
