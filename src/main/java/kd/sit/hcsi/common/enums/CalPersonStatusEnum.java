/*
 * The calculation status of a calculation person (hcsi_calperson.calstatus): its code and the
 * description shown in grids.
 */
package kd.sit.hcsi.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum CalPersonStatusEnum {
    CALCULATED("0", "已计算", "CalPersonStatusEnum_0"),
    CAL_FAILED("1", "计算失败", "CalPersonStatusEnum_1"),
    AUDITED("2", "已审核", "CalPersonStatusEnum_2");

    private final String code;
    private final String desc;
    private final String resourceId;

    CalPersonStatusEnum(String code, String desc, String resourceId) {
        this.code = code;
        this.desc = desc;
        this.resourceId = resourceId;
    }

    /** The description of a status code, or null for an unknown code. */
    public static String getDescByCode(String code) {
        for (CalPersonStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return ResManager.loadKDString(status.desc, status.resourceId, "sit-hcsi-common");
            }
        }
        return null;
    }
}
