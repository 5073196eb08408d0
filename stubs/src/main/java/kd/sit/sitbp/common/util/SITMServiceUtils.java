// Stand-in of the SIT base module's micro-service caller: answers the hrpi person-relation
// service from the hrpi entities in the store.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SITMServiceUtils {
    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        String key = appId + "." + serviceName + "." + methodName;
        if ("hrpi.IHRPIDepempService.listPersonAllEmpOrgRel".equals(key)) {
            return listPersonAllEmpOrgRel((String) params[0], (List<Long>) params[1]);
        }
        throw new UnsupportedOperationException("The stand-in host does not serve " + key);
    }

    /** The positions of the given employees (or persons): {"data": {ownerId: [relation]}}. */
    private static Map<String, Object> listPersonAllEmpOrgRel(String personType, List<Long> ids) {
        String owner = "employee".equals(personType) ? "employee" : "employee.person";
        Map<Long, List<Map<String, Object>>> data = new HashMap<>(ids.size());
        for (DynamicObject depEmp : HRBaseServiceHelper.create("hrpi_depemp").query("id", new QFilter(owner, "in", ids).toArray(), "id asc")) {
            Map<String, Object> relation = new HashMap<>(16);
            relation.put("depemp", depEmp.getLong("id"));
            relation.put("employee", depEmp.getLong("employee"));
            relation.put("adminorg_id", depEmp.getLong("adminorg"));
            relation.put("startdate", depEmp.getDate("startdate"));
            relation.put("enddate", depEmp.getDate("enddate"));
            relation.put("isprimary", depEmp.getString("isprimary"));
            relation.put("businessstatus", depEmp.getString("businessstatus"));
            relation.put("createtime", depEmp.getDate("createtime"));
            long ownerId = "employee".equals(personType) ? depEmp.getLong("employee") : depEmp.getLong("employee.person.id");
            data.computeIfAbsent(ownerId, k -> new ArrayList<>()).add(relation);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
