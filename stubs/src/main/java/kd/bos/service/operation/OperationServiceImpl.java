// Stand-in of the platform's operation service: save and submit store the objects (with the option's
// status; a versioned row with its boid, current flag and, where empty, data status 1), audit sets
// status C and stores, delete deletes, any other operation key succeeds with no change.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.common.util.HRStringUtils;
import standin.Store;
import standin.Values;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject object : dataEntities) {
            switch (operationKey) {
                case "save":
                case "saveafteraudit":
                case "submit":
                    String status = option == null ? null : option.getVariableValue("status", null);
                    if (status != null) {
                        object.set("status", status);
                    }
                    if (object.getDataEntityType().getProperty("boid") != null) {
                        if (Values.toLong(object.getPkValue()) == 0L) {
                            object.set("id", Store.genId());
                        }
                        if (object.getLong("boid") == 0L) {
                            object.set("boid", object.getPkValue());
                        }
                        object.set("iscurrentversion", object.getLong("boid") == Values.toLong(object.getPkValue()));
                        if (HRStringUtils.isEmpty(object.getString("datastatus"))) {
                            object.set("datastatus", "1");
                        }
                    }
                    Store.save(object);
                    break;
                case "audit":
                    object.set("status", "C");
                    Store.save(object);
                    break;
                case "delete":
                    Store.delete(object.getDataEntityType().getName(), object.getPkValue());
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }
}
