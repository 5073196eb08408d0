/*
 * Holds what is needed to generate or check one company headcount declaration record: the record,
 * period, company, rule and display scheme data objects, standard version ids, an operation key
 * and a nested error holder. convertDclRecordDyToDto fills most fields from a loaded record, clone
 * makes a copy that shares no mutable dates, lists, data objects or error holder with the
 * original, and clearUnusedData drops the heavy references once they are no longer needed. ErrMsg
 * collects per-check messages and becomes invalid as soon as any message is set.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;

/**
 * @Description 生成公司人数申报记录的对象
 */
public class DclRecordDTO extends DclRecordCalDTO implements Cloneable, Serializable {
    private static final long serialVersionUID = 8990376042083905938L;
    /**
     * 人数申报记录
     */
    private DynamicObject dclRecordDy;
    /**
     * 期间
     */
    private DynamicObject currPeriodDy;

    /**
     * 公司
     */
    private DynamicObject companyDy;
    /**
     * 社保标准
     */
    private List<Long> standardVIds;

    /**
     * 生成人数申报记录规则
     */
    private DynamicObject dclRecordRuleDy;

    /**
     * 生成人数申报记录规则版本
     */
    private DynamicObject dclRecordRuleVDy;

    /**
     * 显示方案
     */
    private DynamicObject dclDisplayScmDy;

    /**
     * 显示方案版本
     */
    private DynamicObject dclDisplayScmVDy;

    /**
     * 错误对象
     */
    private ErrMsg errMsg;
    /**
     * 错误编号
     */
    private String errCode;

    /**
     * 操作标识
     */
    private String opKey;

    /**
     * 标识文件是否为空文件
     */
    private boolean isFileEmpty = false;


    /**
     * Starts from a shallow copy, then replaces every mutable reference so later changes on the
     * copy do not reach the original.
     */
    @Override
    public DclRecordDTO clone() {
        try {
            // 浅克隆
            DclRecordDTO dclRecordDTO = (DclRecordDTO) super.clone();
            // Dates are mutable, so each non-null date is copied; otherwise setting the time on
            // one DTO's date would change the other's.
            Date periodStartDate = dclRecordDTO.getPeriodStartDate();
            if (periodStartDate != null) {
                dclRecordDTO.setPeriodStartDate((Date) periodStartDate.clone());
            }
            Date periodEndDate = dclRecordDTO.getPeriodEndDate();
            if (periodEndDate != null) {
                dclRecordDTO.setPeriodEndDate((Date) periodEndDate.clone());
            }

            Date lastPeriodEndDate = dclRecordDTO.getLastPeriodEndDate();
            if (lastPeriodEndDate != null) {
                dclRecordDTO.setLastPeriodEndDate((Date) lastPeriodEndDate.clone());
            }


            dclRecordDTO.setStandardBoIds(new ArrayList<>(dclRecordDTO.getStandardBoIds()));
            dclRecordDTO.setInsurTypes(new ArrayList<>(dclRecordDTO.getInsurTypes()));
            // getStandardVIds turns a null field into an empty list, so a clone of a DTO with no
            // standard version ids gets an empty ArrayList rather than null.
            dclRecordDTO.setStandardVIds(new ArrayList<>(dclRecordDTO.getStandardVIds()));

            // 申报记录克隆处理
            dclRecordDTO.setDclRecordDy(initDynamicDy(dclRecordDy));

            // 期间克隆处理
            dclRecordDTO.setCurrPeriodDy(initDynamicDy(currPeriodDy));

            // 公司克隆处理
            dclRecordDTO.setCompanyDy(initDynamicDy(companyDy));

            // 生成人数申报记录规则克隆处理
            dclRecordDTO.setDclRecordRuleDy(initDynamicDy(dclRecordRuleDy));

            // 生成人数申报记录规则版本克隆处理
            dclRecordDTO.setDclRecordRuleVDy(initDynamicDy(dclRecordRuleVDy));

            // 显示方案
            dclRecordDTO.setDclDisplayScmDy(initDynamicDy(dclDisplayScmDy));

            // 显示方案版本
            dclRecordDTO.setDclDisplayScmVDy(initDynamicDy(dclDisplayScmVDy));

            // getErrMsg creates a holder on the copy when the shared one is null, so the copy
            // always ends up with an ErrMsg of its own.
            dclRecordDTO.setErrMsg(dclRecordDTO.getErrMsg().clone());

            return dclRecordDTO;
        } catch (CloneNotSupportedException ex) {
            // Wraps the checked exception in KDBizException with an empty error code and the
            // exception text.
            throw new KDBizException(ex, new ErrorCode("", ex.toString()));
        }
    }

    /**
     * 生成数据对象的拷贝，源对象为空时返回空
     *
     * @param srcDynamicObject 源数据对象
     * @return 拷贝后的数据对象
     */
    private DynamicObject initDynamicDy(DynamicObject srcDynamicObject) {
        // Creates a fresh instance of the same data object type and copies the source into it
        // through HRDynamicObjectUtils; a null source yields null.
        if (srcDynamicObject != null) {
            DynamicObject newDynamicObject = (DynamicObject) srcDynamicObject.getDynamicObjectType()
                    .createInstance();
            HRDynamicObjectUtils.copy(srcDynamicObject, newDynamicObject);
            return newDynamicObject;
        }
        return null;
    }

    /**
     * Per-check error messages for one declaration record. Only the getErrMsg method of the outer
     * class can create it, since the constructor is private.
     */
    public static class ErrMsg implements Serializable, Cloneable {
        private static final long serialVersionUID = -297585968425240165L;

        /**
         * Set to true by every message setter and never set back to false, so one failed check
         * leaves the record invalid.
         */
        private boolean invalid = false;
        /**
         * 期间校验错误描述
         */
        private String periodMsg;

        /**
         * 公司校验错误描述
         */
        private String companyMsg;

        /**
         * 生成人数申报记录规则
         */
        private String dclRuleMsg;

        /**
         * 人数申报记录
         */
        private String dclRecordMsg;

        /**
         * 人数申报记录权限内数据规则
         */
        private String dclRecordAuthorizedMsg;

        /**
         * 社保标准
         */
        private String standardMsg;


        /**
         * 人数申报记录互斥校验
         */
        private String mutexLockMsg;

        /**
         * 人数申报记录编码规则执行错误
         */
        private String codeRuleMsg;

        /**
         * 人数申报记录名称重复校验
         */
        private String nameRepeatedMsg;

        /**
         * 生成人数申报记录错误
         */
        private String generateDclRecordMsg;

        /**
         * 同一期间公司已存在人数申报记录校验
         */
        private String existOtherDclRuleForSamePeriodAndCompanyMsg;

        /**
         * 生成人员申报规则失效校验
         */
        private String dclPersonRuleVIdInvalidMsg;


        private ErrMsg() {

        }

        @Override
        public ErrMsg clone() {
            // A shallow copy is enough because the fields are only Strings and a boolean, none of
            // which can be changed in place.
            try {
                // 浅克隆即可
                return (ErrMsg) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new KDBizException(ex, new ErrorCode("", ex.toString()));
            }
        }

        public String getPeriodMsg() {
            return periodMsg;
        }

        /**
         * Every setter follows this pattern: it marks the holder invalid before storing the text,
         * even when the text is null.
         */
        public void setPeriodMsg(String periodMsg) {
            this.invalid = true;
            this.periodMsg = periodMsg;
        }

        public String getCompanyMsg() {
            return companyMsg;
        }

        public void setCompanyMsg(String companyMsg) {
            this.invalid = true;
            this.companyMsg = companyMsg;
        }

        /**
         * True once any setter has been called.
         */
        public boolean isInvalid() {
            return invalid;
        }


        public String getDclRuleMsg() {
            return dclRuleMsg;
        }

        public void setDclRuleMsg(String dclRuleMsg) {
            this.invalid = true;
            this.dclRuleMsg = dclRuleMsg;
        }

        public String getDclRecordMsg() {
            return dclRecordMsg;
        }

        public void setDclRecordMsg(String dclRecordMsg) {
            this.invalid = true;
            this.dclRecordMsg = dclRecordMsg;
        }

        public String getDclRecordAuthorizedMsg() {
            return dclRecordAuthorizedMsg;
        }

        public void setDclRecordAuthorizedMsg(String dclRecordAuthorizedMsg) {
            this.invalid = true;
            this.dclRecordAuthorizedMsg = dclRecordAuthorizedMsg;
        }

        public String getStandardMsg() {
            return standardMsg;
        }

        public void setStandardMsg(String standardMsg) {
            this.invalid = true;
            this.standardMsg = standardMsg;
        }

        public String getMutexLockMsg() {
            return mutexLockMsg;
        }

        public void setMutexLockMsg(String mutexLockMsg) {
            this.invalid = true;
            this.mutexLockMsg = mutexLockMsg;
        }

        public String getCodeRuleMsg() {
            return codeRuleMsg;
        }

        public void setCodeRuleMsg(String codeRuleMsg) {
            this.invalid = true;
            this.codeRuleMsg = codeRuleMsg;
        }

        public String getNameRepeatedMsg() {
            return nameRepeatedMsg;
        }

        public void setNameRepeatedMsg(String nameRepeatedMsg) {
            this.invalid = true;
            this.nameRepeatedMsg = nameRepeatedMsg;
        }

        public String getGenerateDclRecordMsg() {
            return generateDclRecordMsg;
        }

        public void setGenerateDclRecordMsg(String generateDclRecordMsg) {
            this.invalid = true;
            this.generateDclRecordMsg = generateDclRecordMsg;
        }

        public String getDclPersonRuleVIdInvalidMsg() {
            return dclPersonRuleVIdInvalidMsg;
        }

        public void setDclPersonRuleVIdInvalidMsg(String dclPersonRuleVIdInvalidMsg) {
            this.invalid = true;
            this.dclPersonRuleVIdInvalidMsg = dclPersonRuleVIdInvalidMsg;
        }

        public String getExistOtherDclRuleForSamePeriodAndCompanyMsg() {
            return existOtherDclRuleForSamePeriodAndCompanyMsg;
        }

        public void setExistOtherDclRuleForSamePeriodAndCompanyMsg(String existOtherDclRuleForSamePeriodAndCompanyMsg) {
            this.invalid = true;
            this.existOtherDclRuleForSamePeriodAndCompanyMsg = existOtherDclRuleForSamePeriodAndCompanyMsg;
        }
    }


    /**
     * Created on first access, so this getter never returns null even after clearUnusedData or
     * setErrMsg(null).
     */
    public ErrMsg getErrMsg() {
        if (this.errMsg == null) {
            this.errMsg = new ErrMsg();
        }
        return errMsg;
    }

    public void setErrMsg(ErrMsg errMsg) {
        this.errMsg = errMsg;
    }


    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public DynamicObject getCurrPeriodDy() {
        return currPeriodDy;
    }

    public void setCurrPeriodDy(DynamicObject currPeriodDy) {
        this.currPeriodDy = currPeriodDy;
    }

    public DynamicObject getCompanyDy() {
        return companyDy;
    }

    public void setCompanyDy(DynamicObject companyDy) {
        this.companyDy = companyDy;
    }


    public DynamicObject getDclRecordRuleDy() {
        return dclRecordRuleDy;
    }

    public void setDclRecordRuleDy(DynamicObject dclRecordRuleDy) {
        this.dclRecordRuleDy = dclRecordRuleDy;
    }

    public DynamicObject getDclRecordRuleVDy() {
        return dclRecordRuleVDy;
    }

    public void setDclRecordRuleVDy(DynamicObject dclRecordRuleVDy) {
        this.dclRecordRuleVDy = dclRecordRuleVDy;
    }

    public DynamicObject getDclDisplayScmDy() {
        return dclDisplayScmDy;
    }

    public void setDclDisplayScmDy(DynamicObject dclDisplayScmDy) {
        this.dclDisplayScmDy = dclDisplayScmDy;
    }

    public DynamicObject getDclDisplayScmVDy() {
        return dclDisplayScmVDy;
    }

    public void setDclDisplayScmVDy(DynamicObject dclDisplayScmVDy) {
        this.dclDisplayScmVDy = dclDisplayScmVDy;
    }

    public DynamicObject getDclRecordDy() {
        return dclRecordDy;
    }

    public void setDclRecordDy(DynamicObject dclRecordDy) {
        this.dclRecordDy = dclRecordDy;
    }

    /**
     * Never returns null: a missing list reads as an immutable empty list, which callers must not
     * try to add to.
     */
    public List<Long> getStandardVIds() {
        if (standardVIds == null) {
            return Collections.emptyList();
        }
        return standardVIds;
    }

    public void setStandardVIds(List<Long> standardVIds) {
        this.standardVIds = standardVIds;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public boolean isFileEmpty() {
        return isFileEmpty;
    }

    public void setFileEmpty(boolean fileEmpty) {
        isFileEmpty = fileEmpty;
    }

    /**
     * 清除大对象中的变量
     */
    public void clearUnusedData() {
        this.dclRecordDy = null;
        this.currPeriodDy = null;
        this.companyDy = null;
        this.standardVIds = null;
        this.dclRecordRuleDy = null;
        this.dclRecordRuleVDy = null;
        this.errMsg = null;
    }

    @Override
    public void convertDclRecordDyToDto(DynamicObject dclRecordDy) {
        // The superclass fills its own fields first; this override then stores the same record
        // object, not a copy, so changes through getDclRecordDy affect the caller's object.
        super.convertDclRecordDyToDto(dclRecordDy);
        setDclRecordDy(dclRecordDy);
        setCurrPeriodDy(dclRecordDy.getDynamicObject("period"));
        setCompanyDy(dclRecordDy.getDynamicObject("insuredcompany"));
        // Each row of the mulsinsurstd collection gives one id through fbasedataid.id, in
        // collection order; an empty collection gives an empty list.
        List<Long> stdVIds = dclRecordDy.getDynamicObjectCollection("mulsinsurstd").stream().map(baseDy -> baseDy.getLong("fbasedataid.id")).collect(Collectors.toList());
        setStandardVIds(stdVIds);
        setDclRecordRuleDy(dclRecordDy.getDynamicObject("sinsurdclrule"));
        // The display scheme fields are not filled from the record and keep whatever was set
        // before.
        setDclRecordRuleVDy(dclRecordDy.getDynamicObject("sinsurdclrulev"));
    }
}
