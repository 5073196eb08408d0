/*
 * Holds one detail row of an insurance base: the insurance property id and its value, the
 * truncation code, the resolved insurance item record, and the id that links the row to a stored
 * entry. Instances are plain mutable carriers that the base and service classes fill in.
 */
package kd.sit.hcsi.business.file.attach;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 参保台账明细：险种属性、属性值、截位码、保险项目
 */
public class InsuranceItemEntry {
    private Long insurancePropId;
    private String insurancePropValue;
    private String truncationCode;
    private DynamicObject insuranceItem;
    /**
     * Stays null until the row is matched by property id to an entry of a stored current base; it
     * then holds that entry's entryboid.
     */
    private Long entryBoId;

    public Long getInsurancePropId() {
        return insurancePropId;
    }

    public void setInsurancePropId(Long insurancePropId) {
        this.insurancePropId = insurancePropId;
    }

    public String getInsurancePropValue() {
        return insurancePropValue;
    }

    public void setInsurancePropValue(String insurancePropValue) {
        this.insurancePropValue = insurancePropValue;
    }

    public String getTruncationCode() {
        return truncationCode;
    }

    public void setTruncationCode(String truncationCode) {
        this.truncationCode = truncationCode;
    }

    public DynamicObject getInsuranceItem() {
        return insuranceItem;
    }

    public void setInsuranceItem(DynamicObject insuranceItem) {
        this.insuranceItem = insuranceItem;
    }

    public Long getEntryBoId() {
        return entryBoId;
    }

    public void setEntryBoId(Long entryBoId) {
        this.entryBoId = entryBoId;
    }
}
