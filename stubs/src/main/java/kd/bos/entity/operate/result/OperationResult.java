// Stand-in of the platform's OperationResult: the ids an operation succeeded on and its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    /** Successful when no object got an error or failed validation. */
    public boolean isSuccess() {
        return allErrorOrValidateInfo.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }
}
