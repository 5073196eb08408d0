// Stand-in of the SIT base module's MutexLockInfo: the operation that holds a mutex lock.
package kd.sit.sitbp.common.model;

public class MutexLockInfo {
    private final String operationKey;

    public MutexLockInfo(String entityNumber, String dataId, String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOpKey() {
        return operationKey;
    }
}
