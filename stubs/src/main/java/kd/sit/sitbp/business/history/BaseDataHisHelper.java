// Stand-in of the SIT base module's history-data helper: select lists and the current-version filter.
package kd.sit.sitbp.business.history;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    /** The entity's header properties as a select string. */
    public static String getSelectProperties(String entityName) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (!(property instanceof EntryProp)) {
                names.add(property.getName());
            }
        }
        return String.join(",", names);
    }

    /** Keeps the current versions only. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
    }
}
