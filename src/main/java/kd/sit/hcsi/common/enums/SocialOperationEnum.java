/*
 * The operations of social insurance tasks and their calculation persons: the operation key used
 * for mutex locks and permission items, and the display name used in messages.
 */
package kd.sit.hcsi.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SocialOperationEnum {
    OP_AUDIT("donothing_audit", "审核", "SocialOperationEnum_0"),
    OP_UNAUDIT("donothing_unaudit", "反审核", "SocialOperationEnum_1"),
    OP_CAL_PERSON_RECAL("donothing_recal", "重新计算", "SocialOperationEnum_2"),
    OP_EXPORTDETAIL("donothing_exportdetail", "引出明细", "SocialOperationEnum_3"),
    OP_PUSH("donothing_push", "推送算薪", "SocialOperationEnum_4"),
    OP_UNPUSH("donothing_unpush", "撤销推送算薪", "SocialOperationEnum_5");

    private final String operationKey;
    private final String operationName;
    private final String resourceId;

    SocialOperationEnum(String operationKey, String operationName, String resourceId) {
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.resourceId = resourceId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return ResManager.loadKDString(operationName, resourceId, "sit-hcsi-common");
    }
}
