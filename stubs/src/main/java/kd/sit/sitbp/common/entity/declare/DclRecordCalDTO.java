// Stand-in of the SIT base module's declaration-record DTO: the ids and values of one record to
// generate or update, filled by the caller or from a loaded hcsi_dclrecord.
package kd.sit.sitbp.common.entity.declare;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class DclRecordCalDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dclRecordId;
    private String dclRecordName;
    private boolean update;
    private Long currPeriodId;
    private Long companyId;
    private Long dclRuleId;
    private String modifyType;
    private boolean hasInsurType;
    private List<Long> insurTypes = new ArrayList<>();
    private List<Long> standardBoIds = new ArrayList<>();
    private String dclBizName;
    private Date periodStartDate;
    private Date periodEndDate;
    private Date lastPeriodEndDate;

    /** Fills the ids and values from a loaded record; the DTO then updates that record. */
    public void convertDclRecordDyToDto(DynamicObject dclRecordDy) {
        dclRecordId = dclRecordDy.getLong("id");
        dclRecordName = dclRecordDy.getString("name");
        update = true;
        currPeriodId = dclRecordDy.getLong("period");
        companyId = dclRecordDy.getLong("insuredcompany");
        dclRuleId = dclRecordDy.getLong("sinsurdclrule");
        modifyType = dclRecordDy.getString("modifytype");
        hasInsurType = "1".equals(dclRecordDy.getString("haswelfaretype"));
        insurTypes = dclRecordDy.getDynamicObjectCollection("insurtypemul").stream()
                .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
        dclBizName = dclRecordDy.getString("dclbusinessname");
        periodStartDate = dclRecordDy.getDate("period.startdate");
        periodEndDate = dclRecordDy.getDate("period.enddate");
    }

    public Long getDclRecordId() {
        return dclRecordId;
    }

    public void setDclRecordId(Long dclRecordId) {
        this.dclRecordId = dclRecordId;
    }

    public String getDclRecordName() {
        return dclRecordName;
    }

    public void setDclRecordName(String dclRecordName) {
        this.dclRecordName = dclRecordName;
    }

    public boolean getUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getDclRuleId() {
        return dclRuleId;
    }

    public void setDclRuleId(Long dclRuleId) {
        this.dclRuleId = dclRuleId;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public boolean isHasInsurType() {
        return hasInsurType;
    }

    public void setHasInsurType(boolean hasInsurType) {
        this.hasInsurType = hasInsurType;
    }

    public List<Long> getInsurTypes() {
        return insurTypes;
    }

    public void setInsurTypes(List<Long> insurTypes) {
        this.insurTypes = insurTypes;
    }

    public List<Long> getStandardBoIds() {
        return standardBoIds;
    }

    public void setStandardBoIds(List<Long> standardBoIds) {
        this.standardBoIds = standardBoIds;
    }

    public String getDclBizName() {
        return dclBizName;
    }

    public void setDclBizName(String dclBizName) {
        this.dclBizName = dclBizName;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public Date getLastPeriodEndDate() {
        return lastPeriodEndDate;
    }

    public void setLastPeriodEndDate(Date lastPeriodEndDate) {
        this.lastPeriodEndDate = lastPeriodEndDate;
    }
}
