// Stand-in of the SIT base module's permission helper: the current user holds every permission and
// every org, and data rules add no restriction.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SITPermissionServiceHelper {
    public static HasPermOrgResult getPermOrgs(String appId, String entityName, String permItemId) {
        return new HasPermOrgResult(true, Collections.emptyList());
    }

    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entityName, String opKey) {
        return new ArrayList<>();
    }

    public static QFilter getDataRuleForBdProp(Long userId, String appId, String entityName, String fieldKey, String permItemId) {
        return null;
    }

    /** Every employee group of the store. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject group : HRBaseServiceHelper.create("sitbs_empgroup").query("id", new QFilter[0])) {
            ids.add(group.getLong("id"));
        }
        return ids;
    }
}
