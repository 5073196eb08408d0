// Stand-in of the SIT base module's common prompt texts, filled with {0}-style arguments.
package kd.sit.sitbp.common.enums;

import kd.sit.sitbp.common.model.SITI18NParam;

public enum SInsuranceInfoEnum {
    COMMON_DATA_NOT_HAS_DATA_RIGHT(new SITI18NParam("无“{1}”的“{0}”数据权限，不能{2}。", "SInsuranceInfoEnum_0", "sit-sitbp-common")),
    COMMON_YES(new SITI18NParam("是", "SInsuranceInfoEnum_1", "sit-sitbp-common")),
    COMMON_NO(new SITI18NParam("否", "SInsuranceInfoEnum_2", "sit-sitbp-common"));

    private final SITI18NParam info;

    SInsuranceInfoEnum(SITI18NParam info) {
        this.info = info;
    }

    public String getInfo(Object... params) {
        return info.loadKDString(params);
    }

    public String getErrInfo(Object... params) {
        return info.loadKDString(params);
    }
}
