// Stand-in of the platform's mutex helper: releases a data mutex of the host's lock table.
package kd.bos.form.operate;

import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

public class MutexHelper {
    public static boolean release(String entityNumber, String operationKey, String dataId) {
        return MutexServiceHelper.release(entityNumber, dataId, operationKey).isSuccess();
    }
}
