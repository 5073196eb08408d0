// Stand-in of the HR base layer's HRDBUtil: raw SQL on the stand-in store.
package kd.hr.hbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class HRDBUtil {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
