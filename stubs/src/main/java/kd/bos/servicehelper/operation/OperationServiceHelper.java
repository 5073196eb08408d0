// Stand-in of the platform's OperationServiceHelper: runs an operation through the operation service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(operationKey, dataEntities, option);
    }
}
