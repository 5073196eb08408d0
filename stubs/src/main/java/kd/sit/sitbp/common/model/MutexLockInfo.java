// Stand-in of the SIT base module's MutexLockInfo: the entity, data id and operation of a mutex lock.
package kd.sit.sitbp.common.model;

public class MutexLockInfo {
    private final String entityNumber;
    private final String dataId;
    private final String operationKey;

    public MutexLockInfo(String entityNumber, String dataId, String operationKey) {
        this.entityNumber = entityNumber;
        this.dataId = dataId;
        this.operationKey = operationKey;
    }

    public String getOpKey() {
        return operationKey;
    }
}
