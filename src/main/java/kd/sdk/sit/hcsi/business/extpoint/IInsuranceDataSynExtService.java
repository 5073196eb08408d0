/*
 * Sync extension points; both methods get one event whose select fields and data rows an
 * implementation may edit or replace.
 */
package kd.sdk.sit.hcsi.business.extpoint;

import kd.sdk.sit.hcsi.common.events.insurancedata.AfterInsuranceDataListEvent;

/**
 * 社保数据推送算薪扩展：补充查询字段，改写推送的数据列表
 */
public interface IInsuranceDataSynExtService {
    void beforeBuildSelectFields(AfterInsuranceDataListEvent event);

    void afterInsuranceDataList(AfterInsuranceDataListEvent event);
}
