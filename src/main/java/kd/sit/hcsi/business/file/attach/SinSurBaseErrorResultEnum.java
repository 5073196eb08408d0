/*
 * Defines a fixed catalogue of social-insurance base errors. Each entry pairs a numeric error code
 * with a localizable message parameter built from a default Chinese text, a resource key and the
 * "sit-hcsi-business" project. Callers pick a constant and read both parts through the two
 * getters, and nothing is computed at run time. Codes are not unique across constants and do not
 * follow declaration order, so only the constant itself identifies an entry reliably, not its
 * number or ordinal.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sit.sitbp.common.model.SITI18NParam;

public enum SinSurBaseErrorResultEnum {

    /**
     * Resource key suffixes are not tied to codes or to order. This entry uses suffix 0 while
     * WELFARE_TYPE_NOT_SAME uses 44, so a new entry needs an unused key rather than the next
     * number.
     */
    SIN_SUR_STD_NOT_EXISTS(202, new SITI18NParam("未查询到参保标准", "SinSurBaseErrorResultEnum_0", "sit-hcsi-business")),

    REPEAT_WELFARE_TYPE(203, new SITI18NParam("险种不能重复", "SinSurBaseErrorResultEnum_1", "sit-hcsi-business")),

    SAME_BSED(204, new SITI18NParam("险种的生效日期要与档案关联参保标准的生效日期相同", "SinSurBaseErrorResultEnum_2", "sit-hcsi-business")),

    DESCRIPTION_OVER_SIZE(205, new SITI18NParam("备注字段超出长度(100)限制", "SinSurBaseErrorResultEnum_3", "sit-hcsi-business")),

    WELFARE_TYPE_NOT_SAME(206, new SITI18NParam("与参保标准中的险种不一致", "SinSurBaseErrorResultEnum_44", "sit-hcsi-business")),

    /**
     * Messages with {0} and {1} placeholders expect positional arguments when the error is
     * reported. Here {0} is the file number and {1} a second value, and the text lists two likely
     * causes when no single insurance standard matches.
     */
    NOT_UNIQUENESS(208, new SITI18NParam("档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值 2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。", "SinSurBaseErrorResultEnum_4", "sit-hcsi-business")),

    INSURANCE_PROP_VALUE_OVER_SIZE(211, new SITI18NParam("{0}的{1}超出系统限制最大长度11位，输入失败。", "SinSurBaseErrorResultEnum_5", "sit-hcsi-business")),

    REPEAT_INSURED(212, new SITI18NParam("档案编号{0}：同时间段内，{1}在人员社保档案：{2}中已参保，不可重复参保。", "SinSurBaseErrorResultEnum_6", "sit-hcsi-business")),

    INSURANCE_PROP_MUST_INPUT(213, new SITI18NParam("{0}参保时，{1}为必填。", "SinSurBaseErrorResultEnum_7", "sit-hcsi-business")),

    DATA_EXCEPTION(214, new SITI18NParam("档案编号{0}：更新时数据丢失", "SinSurBaseErrorResultEnum_8", "sit-hcsi-business")),

    EXISTS_VERSION(215, new SITI18NParam("档案编号{0}：该档案在{1}已存在引用参保标准{2}的版本。", "SinSurBaseErrorResultEnum_9", "sit-hcsi-business")),

    PARAM_REPEAT_INSURED(216, new SITI18NParam("档案编号{0}：{1}在社保档案{2}同时间段内已传入参保信息，不可重复参保", "SinSurBaseErrorResultEnum_10", "sit-hcsi-business")),

    MIS_MATCH_SIN_SUR_STD(217, new SITI18NParam("此生效日期对应的参保标准与参保单位关联参保标准中的不一致", "SinSurBaseErrorResultEnum_11", "sit-hcsi-business")),

    SIN_SUR_FILE_NO_STATUS(218, new SITI18NParam("未匹配到档案，可能的原因是：档案不存在或档案非已审核状态", "SinSurBaseErrorResultEnum_12", "sit-hcsi-business")),

    WELFARE_TYPE_NOT_EXISTS(219, new SITI18NParam("未查询到险种", "SinSurBaseErrorResultEnum_13", "sit-hcsi-business")),

    BSED_EXCEED(220, new SITI18NParam("生效日期超出限制2999-12-31", "SinSurBaseErrorResultEnum_14", "sit-hcsi-business")),

    BSED_BEFORE_FIRST_BSED(221, new SITI18NParam("填入的生效日期不能早于档案可参保该险种的最早生效日期{0}", "SinSurBaseErrorResultEnum_15", "sit-hcsi-business")),

    SIN_SUR_STD_NO_MATCH_WELFARE(222, new SITI18NParam("档案编号{0}：在填入的生效时间点使用的参保标准中无{1}，不能进行更新险种基数操作。", "SinSurBaseErrorResultEnum_16", "sit-hcsi-business")),

    SIN_SUR_FILE_BASE_NOT_EXISTS(223, new SITI18NParam("险种不在生效日期匹配到的参保标准中", "SinSurBaseErrorResultEnum_17", "sit-hcsi-business")),

    HIS_SIN_SUR_FILE_BASE_NOT_EXISTS(224, new SITI18NParam("变更险种基数设置时数据不存在", "SinSurBaseErrorResultEnum_18", "sit-hcsi-business")),

    SIN_SUR_FILE_STD(227, new SITI18NParam("请填写档案关联参保标准信息", "SinSurBaseErrorResultEnum_19", "sit-hcsi-business")),

    SIN_SUR_FILE_ID(228, new SITI18NParam("请填写社保档案ID字段", "SinSurBaseErrorResultEnum_20", "sit-hcsi-business")),

    SIN_SUR_STD_ID(229, new SITI18NParam("请填写参保标准ID字段", "SinSurBaseErrorResultEnum_21", "sit-hcsi-business")),

    /**
     * Shares code 229 with SIN_SUR_STD_ID, so the number alone does not say which field was
     * missing.
     */
    BSED(229, new SITI18NParam("请填写生效日期字段", "SinSurBaseErrorResultEnum_22", "sit-hcsi-business")),

    SIN_SUR_FILE_BASES(231, new SITI18NParam("请填写社保基数设置信息", "SinSurBaseErrorResultEnum_23", "sit-hcsi-business")),

    WELFARE_TYPE_ID(232, new SITI18NParam("请填写险种字段", "SinSurBaseErrorResultEnum_24", "sit-hcsi-business")),

    INSURED(233, new SITI18NParam("请填写是否参保字段", "SinSurBaseErrorResultEnum_25", "sit-hcsi-business")),

    INSURANCE_ITEM(234, new SITI18NParam("请填写险种项目信息字段", "SinSurBaseErrorResultEnum_26", "sit-hcsi-business")),

    IN_SUR_ANCE_PROP_ID(235, new SITI18NParam("请填写险种属性ID字段", "SinSurBaseErrorResultEnum_27", "sit-hcsi-business")),

    NOT_CONTAINS_WELFARE_TYPE(236, new SITI18NParam("不能传递参保标准中不存在的险种", "SinSurBaseErrorResultEnum_28", "sit-hcsi-business")),

    PARAMS_DEFICIENCY(240, new SITI18NParam("险种属性未传递完整", "SinSurBaseErrorResultEnum_29", "sit-hcsi-business")),

    REPEAT_SIN_SUR_FILE(241, new SITI18NParam("本次已导入过当前档案，不能重复导入。", "SinSurBaseErrorResultEnum_36", "sit-hcsi-business")),

    FILE_REPEAT_WELFARE_TYPE(242, new SITI18NParam("档案下的险种不能重复", "SinSurBaseErrorResultEnum_30", "sit-hcsi-business")),

    NUMBER_FORMAT_EXCEPTION(245, new SITI18NParam("无效的数值", "SinSurBaseErrorResultEnum_31", "sit-hcsi-business")),

    /**
     * Declared ahead of codes 246 to 250 and shares 251 with AUDIT_FILE_SAVE, so ordinal order
     * does not match code order.
     */
    NUMBER_LARGE_ZERO(251, new SITI18NParam("基数的数值必须大于等于0。", "SinSurBaseErrorResultEnum_41", "sit-hcsi-business")),

    SIN_SUR_FILE_NUMBER_EMPTY(246, new SITI18NParam("档案编号为空", "SinSurBaseErrorResultEnum_32", "sit-hcsi-business")),

    SIN_SUR_FILE_NOT_EXISTS(247, new SITI18NParam("未查询到档案", "SinSurBaseErrorResultEnum_33", "sit-hcsi-business")),

    SIN_SUR_FILE_NO_SAVE(248, new SITI18NParam("档案不存在或不为暂存状态", "SinSurBaseErrorResultEnum_34", "sit-hcsi-business")),

    MUST_INPUT(249, new SITI18NParam("档案编号{0}：{1}为空", "SinSurBaseErrorResultEnum_35", "sit-hcsi-business")),

    DATA_NOT_EXISTS_EXCEPTION(250, new SITI18NParam("当前档案不存在社保基数设置无法变更", "SinSurBaseErrorResultEnum_40", "sit-hcsi-business")),

    AUDIT_FILE_SAVE(251, new SITI18NParam("档案编号{0}：已存在有效的基数数据历史版本。可使用“社保基数设置变更”接口进行版本变更。", "SinSurBaseErrorResultEnum_43", "sit-hcsi-business")),

    AUDIT_FILE_HIS(252, new SITI18NParam("档案编号{0}：不存在有效的基数数据历史版本。可使用“社保基数设置新增/修改”接口进行数据新增。", "SinSurBaseErrorResultEnum_45", "sit-hcsi-business")),

    SUBMIT_FILE(253, new SITI18NParam("档案编号{0}：已提交状态的档案无法新增/修改社保基数设置。", "SinSurBaseErrorResultEnum_46", "sit-hcsi-business")),

    /**
     * Takes three arguments: the file number, then the start and end dates of the allowed range
     * shown in brackets.
     */
    BSED_EXCEED_BUSINESS(300, new SITI18NParam("档案编号{0}：填入的生效日期必须在选择的参保单位关联参保标准的生失效日期之间【{1},{2}】", "SinSurBaseErrorResultEnum_37", "sit-hcsi-business")),

    /**
     * Places an arbitrary message as {1} after the file number and shares code 301 with the next
     * constant.
     */
    EXT_PARAMS_EXCEPTION(301, new SITI18NParam("档案编号{0}：{1}", "SinSurBaseErrorResultEnum_38", "sit-hcsi-business")),

    SIN_SUR_STR_NOT_EXISTS_WELFARE_TYPE(301, new SITI18NParam("该时间段内档案使用的参保标准不存在此险种。", "SinSurBaseErrorResultEnum_39", "sit-hcsi-business")),

    BASE_CAL_MUTEX(303, new SITI18NParam("该人员正在进行基数计算或修改基数，请稍后再试。", "SinSurBaseErrorResultEnum_42", "sit-hcsi-business")),

    /**
     * Code 500 is the only entry outside the 2xx and 3xx ranges used by the others.
     */
    EXCEPTION(500, new SITI18NParam("", "", "sit-hcsi-business")),

    ;

    /**
     * Set once in the constructor and never reassigned in the code here, so each constant's code
     * stays fixed.
     */
    private int errorCode;

    private SITI18NParam errorMessage;

    SinSurBaseErrorResultEnum(int errorCode, SITI18NParam errorMessage){
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the raw number, which several constants may share, as the entries above show.
     */
    public int getErrorCode(){
        return errorCode;
    }
    public SITI18NParam getErrorMessage(){
        return errorMessage;
    }
}
