/*
 * Fixes calType to "1", which makes the inherited checkDataForBase run the certificate check, and
 * sets the launch operation key.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.Map;
import java.util.Set;

/**
 * 通过接口调用，进行计算的实现类
 */
public class CalServiceImplForRpcAdd extends AbsCalServiceForRpc {

    public CalServiceImplForRpcAdd(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        super(pageId, periodIdSet, insuredCompanyIdSet, extendParams);
        this.calType = "1";
        this.opKey = "donothing_launchcal";
    }
}
