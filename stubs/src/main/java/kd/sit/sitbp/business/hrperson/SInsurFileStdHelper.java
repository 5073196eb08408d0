// Stand-in of the SIT base module's file-standard helper: the standard dimension results referenced
// by standard versions, loaded from the store.
package kd.sit.sitbp.business.hrperson;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class SInsurFileStdHelper {
    /** The dimension results (sitbs_stddimrs) of the standards' insurance-type rows, by id. */
    public static Map<Long, DynamicObject> getStdDimRsInfoFrom(Collection<DynamicObject> stdVDys) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject stdVDy : stdVDys) {
            for (DynamicObject typeDy : stdVDy.getDynamicObjectCollection("stdentryentity")) {
                typeDy.getDynamicObjectCollection("mulstddimrs").forEach(row -> ids.add(row.getLong("fbasedataid_id")));
            }
        }
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject dimRs : Query.load("sitbs_stddimrs", new QFilter[]{new QFilter("id", "in", ids)}, "id")) {
            result.put((Long) dimRs.getPkValue(), dimRs);
        }
        return result;
    }
}
