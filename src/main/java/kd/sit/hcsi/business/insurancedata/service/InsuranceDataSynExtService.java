/*
 * The default of the push-data extension point: adds no query field and leaves the data list as
 * built.
 */
package kd.sit.hcsi.business.insurancedata.service;

import kd.sdk.sit.hcsi.business.extpoint.IInsuranceDataSynExtService;
import kd.sdk.sit.hcsi.common.events.insurancedata.AfterInsuranceDataListEvent;

public class InsuranceDataSynExtService implements IInsuranceDataSynExtService {
    @Override
    public void beforeBuildSelectFields(AfterInsuranceDataListEvent event) {
    }

    @Override
    public void afterInsuranceDataList(AfterInsuranceDataListEvent event) {
    }
}
