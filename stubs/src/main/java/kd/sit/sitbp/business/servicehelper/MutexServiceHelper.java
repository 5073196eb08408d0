// Stand-in of the SIT base module's mutex service: locks per entity and data id in the host's lock
// table; a second require of a held lock is refused until it is released.
package kd.sit.sitbp.business.servicehelper;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;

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

    /** Success when the data is locked; the data names the operation that holds it. */
    public static BaseResult<MutexLockInfo> getMutexLockInfo(String entityNumber, String dataId, String operationKey) {
        String holder = HostState.LOCKS.get(key(entityNumber, dataId));
        return new BaseResult<>(holder != null, null, new MutexLockInfo(entityNumber, dataId, holder));
    }

    /** The operation's name from the entity metadata, else its key. */
    public static String getOperateName(String entityNumber, String operationKey) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getOperations().getOrDefault(operationKey, operationKey);
    }

    /** The operations of the entity under network control: those its metadata lists. */
    public static Set<String> getDataEntityNetCtrlOperate(String entityNumber) {
        return new HashSet<>(EntityMetadataCache.getDataEntityType(entityNumber).getOperations().keySet());
    }

    private static String key(String entityNumber, String dataId) {
        return "mutex:" + entityNumber + ":" + dataId;
    }
}
