/*
 * Lists the error and prompt texts of the social insurance module outside the calculation API:
 * audit and unaudit of tasks, pushes to payroll, declaration records, exports and common errors.
 * Shaped like CalApiResultErrInfoEnum: each constant holds its code as a Long and an SITI18NParam
 * with default Chinese text, a resource key and the resource group "sit-hcsi-business"; the
 * getters load the text and fill {0}-style placeholders when given arguments.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * Each constant's code is 2000000 plus its position in this list, and its resource key ends in the
 * same offset. For example, CAL_TASK_NOT_EXIST is code 2000010 with key "HCSIErrInfoEnum_10", and
 * the last constant is 2000031 with key "HCSIErrInfoEnum_31"; a new constant keeps the pattern by
 * taking the next code and key.
 */
public enum HCSIErrInfoEnum {

    /**
     * {0} is filled with the name of the operation that was refused.
     */
    ALL_CAL_TASK_IS_EMPTY(2000000L, new SITI18NParam("选中的社保任务下均没有社保明细，不能进行{0}操作。", "HCSIErrInfoEnum_0", "sit-hcsi-business")),
    AUDIT_FAILED_FOR_PERSON(2000001L, new SITI18NParam("{0}：审核失败，只有计算状态为已计算的社保明细才能审核。", "HCSIErrInfoEnum_1", "sit-hcsi-business")),
    /**
     * The task variants take two values joined by "&" before the colon, where the person variants
     * above take one.
     */
    AUDIT_FAILED_FOR_TASK(2000002L, new SITI18NParam("{0}&{1}：审核失败，只有计算状态为已计算的社保明细才能审核。", "HCSIErrInfoEnum_2", "sit-hcsi-business")),
    UNAUDIT_FAILED_FOR_PERSON(2000003L, new SITI18NParam("{0}：反审核失败，只有计算状态为已审核且未推送算薪的社保明细才能反审核。", "HCSIErrInfoEnum_3", "sit-hcsi-business")),
    UNAUDIT_FAILED_FOR_TASK(2000004L, new SITI18NParam("{0}&{1}：反审核失败，只有计算状态为已审核且未推送算薪的社保明细才能反审核。", "HCSIErrInfoEnum_4", "sit-hcsi-business")),
    /**
     * Here {0} names the task that was refused; the next two constants use it the same way.
     */
    CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT(2000005L, new SITI18NParam("{0}：社保任务正在计算中，不能进行审核或反审核操作。", "HCSIErrInfoEnum_5", "sit-hcsi-business")),
    CLOSED_TASK_WHEN_AUDIT_AND_UNAUDIT(2000006L, new SITI18NParam("{0}：社保任务已关闭，不能进行审核或反审核操作。", "HCSIErrInfoEnum_6", "sit-hcsi-business")),
    UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT(2000007L, new SITI18NParam("{0}：没有该社保任务或其社保明细的数据权限。", "HCSIErrInfoEnum_7", "sit-hcsi-business")),
    CAL_PERSON_IS_EMPTY_WHEN_AUDIT_AND_UNAUDIT(2000008L, new SITI18NParam("选中的社保任务下没有可进行{0}操作的社保明细。", "HCSIErrInfoEnum_8", "sit-hcsi-business")),
    /**
     * Two placeholders: {0} names the task and {1} the operation, as in ALL_CAL_TASK_IS_EMPTY.
     */
    CAL_TASK_IS_EMPTY(2000009L, new SITI18NParam("{0}：社保任务下没有社保明细，不能进行{1}操作。", "HCSIErrInfoEnum_9", "sit-hcsi-business")),
    CAL_TASK_NOT_EXIST(2000010L, new SITI18NParam("{0}：社保任务不存在。", "HCSIErrInfoEnum_10", "sit-hcsi-business")),
    CAL_TASK_OTHER_OPERATION(2000011L, new SITI18NParam("{0}：社保任务正在执行其他操作，请稍后再试。", "HCSIErrInfoEnum_11", "sit-hcsi-business")),
    COMMON_REPEAT_FAILED(2000012L, new SITI18NParam("{0}：数据重复。", "HCSIErrInfoEnum_12", "sit-hcsi-business")),
    COMMON_CODE_RULE_ERROR(2000013L, new SITI18NParam("编码规则生成编码失败。", "HCSIErrInfoEnum_13", "sit-hcsi-business")),
    COMMON_SYS_ERROR(2000014L, new SITI18NParam("系统异常，请联系管理员。", "HCSIErrInfoEnum_14", "sit-hcsi-business")),
    COMMON_EXPORT_PROGRESS_TITLE(2000015L, new SITI18NParam("引出进度", "HCSIErrInfoEnum_15", "sit-hcsi-business")),
    CAL_PERSON_EXPORT_FILE_NAME(2000016L, new SITI18NParam("社保明细_{0}", "HCSIErrInfoEnum_16", "sit-hcsi-business")),
    CAL_PERSON_FLOATING_BALL_NAME(2000017L, new SITI18NParam("社保计算", "HCSIErrInfoEnum_17", "sit-hcsi-business")),
    CAL_PERSON_COULD_PUSH_SALARY_CONDITION(2000018L, new SITI18NParam("{0}：只有已审核且未推送算薪的社保明细才能推送算薪。", "HCSIErrInfoEnum_18", "sit-hcsi-business")),
    CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION(2000019L, new SITI18NParam("{0}：只有已推送算薪的社保明细才能撤销推送。", "HCSIErrInfoEnum_19", "sit-hcsi-business")),
    NO_PERM_DATA_TO_PUSH(2000020L, new SITI18NParam("{0}：没有推送算薪的数据权限。", "HCSIErrInfoEnum_20", "sit-hcsi-business")),
    NO_PERM_DATA_TO_UNPUSH(2000021L, new SITI18NParam("{0}：没有撤销推送算薪的数据权限。", "HCSIErrInfoEnum_21", "sit-hcsi-business")),
    /**
     * Argument order matters: {0} is the operation already running and {1} the one that was
     * refused.
     */
    DCL_PERSON_LOCKED(2000022L, new SITI18NParam("申报人员正在执行{0}操作，不能进行{1}操作。", "HCSIErrInfoEnum_22", "sit-hcsi-business")),
    /**
     * {0} names the record, {1} the running operation and {2} the refused one.
     */
    DCL_RECORD_LOCKED(2000023L, new SITI18NParam("{0}：申报记录正在执行{1}操作，不能进行{2}操作。", "HCSIErrInfoEnum_23", "sit-hcsi-business")),
    DCL_PERSON_PROGRESS_TITLE(2000024L, new SITI18NParam("更新申报人员进度", "HCSIErrInfoEnum_24", "sit-hcsi-business")),
    DCL_RECORD_PROGRESS_TITLE(2000025L, new SITI18NParam("更新申报记录进度", "HCSIErrInfoEnum_25", "sit-hcsi-business")),
    DCL_PERSON_UPDATE_ERROR(2000026L, new SITI18NParam("更新申报人员失败。", "HCSIErrInfoEnum_26", "sit-hcsi-business")),
    DCL_RECORD_UPDATE_ERROR(2000027L, new SITI18NParam("更新申报记录失败。", "HCSIErrInfoEnum_27", "sit-hcsi-business")),
    DCL_RECORD_ADD_ERROR(2000028L, new SITI18NParam("生成申报记录失败。", "HCSIErrInfoEnum_28", "sit-hcsi-business")),
    /**
     * {0} is the total number of companies and {1} the number that failed. For example,
     * getErrInfo(5, 2) fills the text to say that two of five companies failed.
     */
    DCL_RECORD_COMPANY_SUM_ERROR(2000029L, new SITI18NParam("共{0}个参保单位，其中{1}个生成申报记录失败。", "HCSIErrInfoEnum_29", "sit-hcsi-business")),
    /**
     * Three values in order: the company, what could not be generated, and the reason text.
     */
    DCL_RECORD_HAS_NO_ADD_DCL_RECORD_PREM(2000030L, new SITI18NParam("参保单位{0}的{1}无法生成申报记录：{2}", "HCSIErrInfoEnum_30", "sit-hcsi-business")),
    DCL_RECORD_HAS_NO_UPDATE_DCL_RECORD_PREM(2000031L, new SITI18NParam("{0}无法更新申报记录：{1}", "HCSIErrInfoEnum_31", "sit-hcsi-business")),
    /**
     * The lone semicolon closes the constant list so the fields and methods below can follow.
     */
    ;

    /**
     * Stored as a Long, but getErrCode hands it out as a String.
     */
    private final Long errCode;
    private final SITI18NParam errInfo;

    HCSIErrInfoEnum(Long errCode, SITI18NParam errInfo) {
        this.errCode = errCode;
        this.errInfo = errInfo;
    }

    /**
     * The text as written, placeholders left in place for the caller to fill.
     */
    public String getErrInfo() {
        // Loads the text in the current language with no arguments, so callers see the raw "{0}"
        // markers.
        return errInfo.loadKDString();
    }

    public String getErrInfo(Object... params) {
        // The values fill {0}, {1} and so on by their position in params.
        return errInfo.loadKDString(params);
    }

    /**
     * Same as getErrInfo(Object...), for callers that build prompt text rather than errors.
     */
    public String getInfo(Object... params) {
        return getErrInfo(params);
    }

    public String getErrCode() {
        // Every constant passes a literal code, so this gives decimal digits such as "2000014",
        // never "null".
        return String.valueOf(errCode);
    }
}
