// Stand-in of the platform's operation service: save-like keys store the objects, audit sets
// status C and stores, delete deletes, any other key succeeds with no change.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                case "save":
                case "saveafteraudit":
                case "submit":
                    Store.save(dataEntity);
                    break;
                case "audit":
                    dataEntity.set("status", "C");
                    Store.save(dataEntity);
                    break;
                case "delete":
                    Store.delete(dataEntity.getDataEntityType().getName(), dataEntity.getPkValue());
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(dataEntity.getPkValue());
            result.getSuccessObjects().add(dataEntity);
        }
        return result;
    }
}
