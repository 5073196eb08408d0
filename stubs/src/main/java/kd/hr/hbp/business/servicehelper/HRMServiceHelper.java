// Stand-in of the HR base layer's micro-service call: answers the salary-parameter service from the
// hsbs_salaryparam rows of the store; other services are not available here.
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class HRMServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("IHSBSSalaryParameterService".equals(serviceName) && "getSalaryParam".equals(methodName)) {
            DynamicObject param = Store.loadById("hsbs_salaryparam", params[0]);
            if (param == null) {
                return null;
            }
            Map<String, Object> values = new HashMap<>(param.getValues());
            values.remove("id");
            return values;
        }
        throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
    }
}
