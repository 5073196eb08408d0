// Stand-in of the platform's BusinessDataServiceHelper: whole objects from the stand-in store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Query.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** One page of the ordered objects; pageIndex starts at 0, a negative index gives no rows. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        java.util.List<DynamicObject> all = Query.load(entityName, filters, orderBy);
        int from = pageIndex < 0 ? all.size() : Math.min(all.size(), pageIndex * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }
}
