// Stand-in of the SIT base module's mutex service: locks per entity and data id in the host's lock
// table; a second require of a held lock is refused until it is released.
package kd.sit.sitbp.business.servicehelper;

import java.text.MessageFormat;

import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import standin.HostState;

public class MutexServiceHelper {
    public static BaseResult<MutexLockInfo> require(String entityNumber, String dataId, String operationKey) {
        MutexLockInfo info = new MutexLockInfo(entityNumber, dataId, operationKey);
        String holder = HostState.LOCKS.putIfAbsent(key(entityNumber, dataId), String.valueOf(operationKey));
        if (holder != null) {
            return new BaseResult<>(false, MessageFormat.format("数据{0}正在执行{1}操作，请稍后再试。", dataId, holder), info);
        }
        return new BaseResult<>(true, null, info);
    }

    public static BaseResult<MutexLockInfo> release(String entityNumber, String dataId, String operationKey) {
        boolean released = HostState.LOCKS.remove(key(entityNumber, dataId), String.valueOf(operationKey));
        return new BaseResult<>(released, null, new MutexLockInfo(entityNumber, dataId, operationKey));
    }

    private static String key(String entityNumber, String dataId) {
        return "mutex:" + entityNumber + ":" + dataId;
    }
}
