/*
 * What the declaration-person page keeps of its record: names and ids of the record, its company,
 * period, rule (current version and the version the record was made with), display scheme
 * version and insurance items. Built by InsuranceStandardService.getDclPersonCacheDTO.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A plain mutable bean: the long ids hold 0 until their setters run, while the Strings and the
 * list stay null.
 */
public class DclPersonCacheDTO implements Serializable {
    /**
     * A fixed serialVersionUID lets a stored instance be read back even after compatible changes
     * to the fields.
     */
    private static final long serialVersionUID = 1L;
    private String dclRecordName;
    private long dclRecordId;
    /**
     * Status of the record as a raw string, stored as given with no check.
     */
    private String dclStatus;
    private String insuredCompanyName;
    private long insuredCompanyId;
    private String periodName;
    private long periodId;
    private String modifyType;
    /**
     * Id of the display scheme version, not of the scheme itself.
     */
    private long dclDisplayScmVId;
    /**
     * To serialize, the list passed to the setter must itself be Serializable, as ArrayList is.
     */
    private List<Long> insuranceItemIds;
    private String dclBizName;
    private long dclRuleId;
    /**
     * Current rule version, kept apart from dclRuleVIdInRecord, which holds the version the record
     * was made with.
     */
    private long dclRuleVId;
    private long dclRuleVIdInRecord;

    public String getDclRecordName() {
        return dclRecordName;
    }

    public void setDclRecordName(String dclRecordName) {
        this.dclRecordName = dclRecordName;
    }

    public long getDclRecordId() {
        return dclRecordId;
    }

    public void setDclRecordId(long dclRecordId) {
        this.dclRecordId = dclRecordId;
    }

    public String getDclStatus() {
        return dclStatus;
    }

    public void setDclStatus(String dclStatus) {
        this.dclStatus = dclStatus;
    }

    public String getInsuredCompanyName() {
        return insuredCompanyName;
    }

    public void setInsuredCompanyName(String insuredCompanyName) {
        this.insuredCompanyName = insuredCompanyName;
    }

    public long getInsuredCompanyId() {
        return insuredCompanyId;
    }

    public void setInsuredCompanyId(long insuredCompanyId) {
        this.insuredCompanyId = insuredCompanyId;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public long getDclDisplayScmVId() {
        return dclDisplayScmVId;
    }

    public void setDclDisplayScmVId(long dclDisplayScmVId) {
        this.dclDisplayScmVId = dclDisplayScmVId;
    }

    public List<Long> getInsuranceItemIds() {
        // Returns the list held by the DTO, so a caller that changes it changes the DTO.
        return insuranceItemIds;
    }

    public void setInsuranceItemIds(List<Long> insuranceItemIds) {
        // Stores the given reference without copying; later changes the caller makes to that list
        // show here.
        this.insuranceItemIds = insuranceItemIds;
    }

    public String getDclBizName() {
        return dclBizName;
    }

    public void setDclBizName(String dclBizName) {
        this.dclBizName = dclBizName;
    }

    public long getDclRuleId() {
        return dclRuleId;
    }

    public void setDclRuleId(long dclRuleId) {
        this.dclRuleId = dclRuleId;
    }

    public long getDclRuleVId() {
        return dclRuleVId;
    }

    public void setDclRuleVId(long dclRuleVId) {
        this.dclRuleVId = dclRuleVId;
    }

    public long getDclRuleVIdInRecord() {
        return dclRuleVIdInRecord;
    }

    public void setDclRuleVIdInRecord(long dclRuleVIdInRecord) {
        this.dclRuleVIdInRecord = dclRuleVIdInRecord;
    }
}
