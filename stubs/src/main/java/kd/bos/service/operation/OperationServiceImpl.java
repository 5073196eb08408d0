// Stand-in of the platform's operation service: save and submit store the objects, audit sets
// status C and stores, delete deletes, any other operation key succeeds with no change.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject object : dataEntities) {
            switch (operationKey) {
                case "save":
                case "saveafteraudit":
                case "submit":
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
