// Stand-in of the platform's OperationResult: success flag, success ids, message and the saved objects.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationResult {
    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<DynamicObject> successObjects = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<DynamicObject> getSuccessObjects() {
        return successObjects;
    }
}
