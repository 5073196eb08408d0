/*
 * Loads the sum items that apply to an org: rows whose areatype is 1 or whose country is 1000001,
 * narrowed to what the org may use when an org is given, and kept only if audited, enabled and the
 * current version.
 */
package kd.sit.hcsi.business.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public class SumItemHelper {
    private SumItemHelper() {
    }

    public static DynamicObject[] getSumItemList(Long orgId) {
        PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_sumitem", new String[]{"number", "name", "boid"});
        QFilter filter = new QFilter("areatype", "=", "1");
        filter.or("country", "=", 1000001L);
        // A null orgId skips the base-data usage filter, so items of every org can be returned.
        if (orgId != null) {
            QFilter useOrgFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_sumitem", orgId);
            filter.and(useOrgFilter);
        }
        QFilter validFilter = new QFilter("status", "=", "C");
        validFilter.and("enable", "=", "1");
        validFilter.and("iscurrentversion", "=", Boolean.TRUE);
        // Both filters passed in the array must hold for a row to be returned.
        DynamicObject[] sumItemObjs = SitDataServiceHelper.commonQuery(info, new QFilter[]{filter, validFilter});
        // Callers always get an array, empty when the query returns null.
        if (sumItemObjs == null) {
            sumItemObjs = new DynamicObject[]{};
        }
        return sumItemObjs;
    }
}
